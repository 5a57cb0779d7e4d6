/*
 * Receiving half of a transport. nextDataOffset gives the offset of the next incoming piece or one
 * of the negative Transport codes. messageId and dataLength describe that piece, and nextData
 * reads it into a Data that reports its discard to the given listener.
 */
package arc.io.reliable;

import arc.utils.BufferPool;

import java.io.IOException;

public interface Producer {

  void setBufferPool(
    BufferPool bp
  );

  void reset(
    Log log
  ) throws IOException;

  long nextDataOffset(
    Log     log,
    boolean block
  ) throws IOException;

  long messageId(
  ) throws IOException;

  int dataLength(
  ) throws IOException;

  Data nextData(
    Log             log,
    int             length,
    BufferPool      bp,
    DataDiscardListener dl
  ) throws IOException;

  long waitForACK(
    Log  log,
    long channel,
    long message
  ) throws IOException;

}
