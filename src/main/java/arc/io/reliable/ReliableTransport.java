/*
 * Wraps an inner transport and records each sent piece until it is acknowledged, so callers can
 * see or wait for what is still outstanding. send records the piece before forwarding it and
 * removes it if the inner send returns false or throws. acknowledge removes the matching entry and
 * then forwards the call to the outer handler. When the list exceeds its limit, send blocks by
 * reading incoming offsets, and any non-negative offset clears the list. disconnect drops the
 * inner transport, after which calls that check for it throw.
 */
package arc.io.reliable;

import arc.utils.BufferPool;
import arc.utils.ListUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReliableTransport
  implements Transport,
             DataAcknowledgeHandler {
  public static final int DEFAULT_MAX_OUTSTANDING_ACKS = Integer.MAX_VALUE;

  private Transport           _t;
  private int                 _id;
  private DataAcknowledgeHandler        _ack;
  /**
   * Null when tracking is off (a limit of 0 or less), in which case nothing is recorded.
   */
  private LinkedList<Data>    _sent = null;
  private int                 _maxOutstandingACKs;

  public ReliableTransport(
    int       id,
    Transport t
  ) {
    this(id,t,Integer.MAX_VALUE);
  }

  public ReliableTransport(
    int       id,
    Transport t,
    int       maxOutstandingACKs
  ) {
    _id = id;
    _t  = t;
    // Registering itself makes the inner transport's acknowledgements pass through acknowledge
    // below.
    _t.setDataAcknowledgeHandler(this);
    // The two-argument constructor passes Integer.MAX_VALUE, so tracking is on with a limit that
    // is practically never reached.
    if (maxOutstandingACKs > 0) {
      _maxOutstandingACKs = maxOutstandingACKs;
      _sent = new LinkedList<Data>();
    }
  }

  public synchronized boolean connected(
  ) {
    if (_t == null) return false;
    return true;
  }

  public int id(
  ) {
    return _id;
  }

  public void setDataAcknowledgeHandler(
    DataAcknowledgeHandler ah
  ) {
    _ack = ah;
  }

  public void setTransportMonitor(
    TransportMonitor tm
  ) {
    _t.setTransportMonitor(tm);
  }

  public long maxSentOffset(
    long m
  ) {
    if (_t == null) return -1;
    return _t.maxSentOffset(m);
  }

  public synchronized boolean send(
    Log  l,
    Data d
  ) throws IOException {
    checkForTransport();
    // The piece is recorded before forwarding; each failure path below undoes the record.
    sent(l,d);
    try {
      if (_t.send(l,d)) return true;
      unsent(d);
      return false;
    } catch (IOException e) {
      unsent(d);
      throw e;
    }
  }

  private synchronized void sent(
    Log  log,
    Data d
  ) throws IOException {
    if (_sent == null) return;
    for (Data dd:_sent) {
      // A piece already outstanding with the same channel, message and offset, such as a resend,
      // is not recorded twice.
      if (dd.equals(d)) return;
    }
    // The test is strictly greater, so with a limit of 2 the list reaches 3 entries before a send
    // waits. The loop calls this class's nextDataOffset, which empties the list on any
    // non-negative offset and so ends the wait.
    while (_sent.size() > _maxOutstandingACKs) {
      // We are blocking here, so make sure we can unblock if the transport
      // is destroyed.
      long off = nextDataOffset(log,true);
      if (off == Transport.OFFSET_DISCONNECT) {
        throw new IOException("Transport has been disconnected");
      }
    }
    _sent.add(d);
  }

  private void unsent(
    Data d
  ) {
    if (_sent == null) return;
    _sent.remove(d);
  }

  private void checkForTransport(
  ) throws IOException {
    if (_t == null) {
      throw new IOException("Transport has been disconnected");
    }
  }

  public synchronized void flush(
  ) throws IOException {
    checkForTransport();
    _t.flush();
  }

  public synchronized void disconnect(
    Log log
  ) throws IOException {
    // A second disconnect does nothing because _t is already null.
    if (_t != null) {
      if (log != null) {
        log.println("["+"transport="+_id+"]"+": DISCONNECT");
      }
      _t.disconnect(log);
      _t = null;
    }
  }

  public synchronized void reset(
    Log log
  ) throws IOException {
    if (_t != null) _t.reset(log);
  }

  public synchronized long nextDataOffset(
    Log     log,
    boolean block
  ) throws IOException {
    checkForTransport();
    long off = _t.nextDataOffset(log,block);
    // Only a non-negative offset clears the list; negative codes such as OFFSET_NONE leave it
    // unchanged.
    if (off >= 0 && !ListUtil.isEmpty(_sent)) {
      _t.messageId();
      boolean found = false;
      for (Data d:_sent) {
        if (d.offset() == Data.OFFSET_EOD) found = true;
      }
      _sent.clear();
    }
    return off;
  }

  public synchronized long messageId(
  ) throws IOException {
    checkForTransport();
    return _t.messageId();
  }

  public synchronized int dataLength(
  ) throws IOException {
    checkForTransport();
    return _t.dataLength();
  }

  public synchronized Data nextData(
    Log                 log,
    int                 length,
    BufferPool          bp,
    DataDiscardListener dl
  ) throws IOException {
    checkForTransport();
    Data d = _t.nextData(log,length,bp,dl);
    // The piece is tagged with this wrapper rather than the inner transport.
    d.setTransport(this);
    return d;
  }

  public synchronized void acknowledge(
    long channel,
    long message,
    long offset,
    int  length
  ) {
    // Only the first entry matching channel, message and offset is removed; an acknowledgement
    // that matches nothing is still forwarded.
    if (_maxOutstandingACKs > 0) {
      // Remove outstanding ACKs.
      Data d;
      for (Iterator<Data> it=_sent.iterator();it.hasNext();) {
        d = it.next();
        if (d.channel() == channel
            &&
            d.message() == message
            &&
            d.offset() == offset) {
          it.remove();
          break;
        }
      }
    }
    if (_ack != null) {
      _ack.acknowledge(channel,message,offset,length);
    }
  }

  public synchronized int numberOutstanding(
  ) {
    if (_sent == null) return 0;
    return _sent.size();
  }

  public synchronized List<Data> outstanding(
  ) {
    // Returns null, not an empty list, when nothing is outstanding; otherwise it returns a copy
    // taken under the lock.
    if (ListUtil.isEmpty(_sent)) return null;
    return new ArrayList<Data>(_sent);
  }

  public synchronized void writeError(
    Throwable t
  ) {
    if (_t != null) _t.writeError(t);
  }

  public void setBufferPool(
    BufferPool bp
  ) {
    _t.setBufferPool(bp);
  }

  public String toString(
  ) {
    return String.valueOf(_id);
  }

  /**
   * Not synchronized, so acknowledgements can arrive while waiting; _sent is only read under the lock.
   */
  public void waitToDrain(
    Log  log,
    long c,
    long m,
    long o
  ) throws IOException{
    List<Data> pending = outstanding();
    if (pending != null) {
    if (log != null) {
      String outs = "";
      // Builds one indented line per outstanding piece from Data.toString.
      for (Data dd:pending) {
        outs += "\n    ";
        outs += dd;
      }
      log.println(
        "["+
        "channel="+c+", transport="+_id+"]"+": EOD WAIT TO DRAIN for"+
        " messsage "+m+
        ": outstanding:"+
        outs
      );
    }
      // Repeats until the count reaches zero, waiting on the inner transport between checks.
      while (numberOutstanding() > 0) {
        _t.waitForACK(log,c,m);
      }
    }
  }

  public void writeEndOfData(
    Log  log,
    long channel,
    long message,
    long offset
  ) throws IOException{
    _t.writeEndOfData(log,channel,message,offset);
  }

  public long waitForACK(
    Log  log,
    long channel,
    long message
  ) throws IOException {
    return _t.waitForACK(log,channel,message);
  }

}
