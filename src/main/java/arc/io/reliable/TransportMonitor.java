/*
 * Receives per-channel amounts, as deltas, for data sent, acknowledged and received.
 */
package arc.io.reliable;

public interface TransportMonitor {

  void sent(
    long channel,
    int  delta
  );

  void acknowledged(
    long channel,
    int  delta
  );

  void received(
    long channel,
    int  delta
  );

}
