/*
 * Told that the piece at a channel, message and offset, of a given length, was acknowledged.
 */
package arc.io.reliable;

public interface DataAcknowledgeHandler {

  void acknowledge(
    long channel,
    long message,
    long offset,
    int  length
  );

}
