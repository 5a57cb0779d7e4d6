/*
 * receive runs a loop that pulls offsets from an inner producer and publishes them one at a time
 * to callers of nextDataOffset. The fields it shares with those callers are guarded by this
 * object's monitor. After publishing an offset, the loop waits until the piece read through
 * nextData is discarded, which clears the offset and lets it fetch the next. Producer errors are
 * parked in _ioe until a waiting caller takes them, and the loop ends when the producer reports a
 * disconnect.
 */
package arc.io.reliable;

import arc.utils.BufferPool;

import java.io.IOException;

public class TransportReceiver
  implements Producer, DataDiscardListener {
  private Producer    _p;
  private Log         _log;
  /**
   * Null means no offset is waiting; the fetch loop sets it and discarded clears it.
   */
  private Long        _nextOffset;
  private IOException _ioe;

  public void receive(
  ) {
    Long no;

    for (boolean done=false;!done;) {
      waitForProducer();
      try {
        no = _p.nextDataOffset(_log,true);
        // The disconnect code ends the loop and is not published to callers.
        if (no == Transport.OFFSET_DISCONNECT) {
          done = true;
        } else {
          setNextOffset(no);
          waitForNoOffset();
        }
      } catch (IOException e) {
        // Handed to the next caller waiting for an offset.
        setError(e);
      }
    }
  }

  private synchronized void setError(
    IOException e
  ) {
    _ioe = e;
    notifyAll();
    // Waits until a caller has taken the error before fetching again.
    while (_ioe != null) {
      try {
        wait();
      } catch (Throwable t) {
      }
    }
  }

  private synchronized void waitForProducer(
  ) {
    // Waits, releasing the lock, until a producer is available.
    while (_p == null) {
      try {
        wait();
      } catch (Throwable t) {
      }
    }
  }

  private synchronized void setNextOffset(
    Long no
  ) {
    _nextOffset = no;
    notifyAll();
  }

  private synchronized void waitForNoOffset(
  ) {
    while (_nextOffset != null) {
      try {
        wait();
      } catch (Throwable t) {
      }
    }
  }

  private synchronized long waitForNextOffset(
  ) throws IOException {
    try {
      while (_nextOffset == null) {
        // An error is thrown only while no offset is waiting.
        if (_ioe != null) throw _ioe;
        try {
          wait();
        } catch (Throwable t) {
        }
      }
      return _nextOffset;
    } finally {
      // This runs on both return and throw, clearing any stored error and waking setError so the
      // fetch loop resumes.
      _ioe = null;
      notifyAll();
    }
  }

  public void reset(
    Log log
  ) throws IOException {
    _p.reset(log);
  }

  public synchronized long nextDataOffset(
    Log     log,
    boolean block
  ) throws IOException {
    // A non-blocking caller gets OFFSET_NONE when nothing is waiting.
    if (_nextOffset != null) return _nextOffset;
    if (!block) return Transport.OFFSET_NONE;
    return waitForNextOffset();
  }

  public synchronized long messageId(
  ) throws IOException {
    return _p.messageId();
  }

  public synchronized int dataLength(
  ) throws IOException {
    return _p.dataLength();
  }

  public Data nextData(
    Log                 log,
    int                 length,
    BufferPool          bp,
    DataDiscardListener dl
  ) throws IOException {
    // Passes itself as the listener, so discarding the piece clears the offset; the caller's dl is
    // not passed on.
    return _p.nextData(log,length,bp,this);
  }

  public synchronized void discarded(
    Data d
  ) {
    // Clears the published offset and wakes the fetch loop waiting in waitForNoOffset.
    _nextOffset = null;
    notifyAll();
  }

  public void setBufferPool(
    BufferPool bp
  ) {
    _p.setBufferPool(bp);
  }

  public long waitForACK(
    Log  log,
    long channel,
    long message
  ) throws IOException {
	  return 0;
  }

}
