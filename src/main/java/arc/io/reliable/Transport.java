/*
 * A complete transport that combines the sending and receiving halves and adds an id and a
 * monitor. The negative offsets below are returned by nextDataOffset instead of a real offset and
 * are separate from Data.OFFSET_EOD.
 */
package arc.io.reliable;

public interface Transport
  extends Consumer,
          Producer
{
  long OFFSET_EOD        = -1l;
  long OFFSET_DISCONNECT = -2l;
  long OFFSET_NONE       = -3l;
  long OFFSET_ACK_EOD    = -4l;

  int DEFAULT_BUFFER_SIZE = 65536;
  int DEFAULT_MAX_NB_BUFFERS = Integer.MAX_VALUE;

  int id(
  );

  void setTransportMonitor(
    TransportMonitor tm
  );

}
