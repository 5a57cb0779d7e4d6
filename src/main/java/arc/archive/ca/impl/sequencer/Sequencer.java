package arc.archive.ca.impl.sequencer;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.ConsumerErrorListener;
import arc.archive.ca.impl.Producer;
import arc.utils.AbortCheck;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sequencer is responsible for ensuring that chunk consumption occurs
 * incrementally.
 * 
 * 
 */
public class Sequencer implements Consumer, Producer, ConsumerErrorListener {

  /**
   * ChunkKey provides indexing for chunks
   * 
   * 
   */
  private static class ChunkKey implements Comparable<ChunkKey> {

    private long _eid;
    private long _cid;

    /**
     * constructor
     */
    public ChunkKey(long eid, long cid) {
      _eid = eid;
      _cid = cid;
    }

    /**
     * return entry id
     */
    public long entryId() {
      return _eid;
    }

    /**
     * return chunk id
     */
    public long chunkId() {
      return _cid;
    }

    /**
     * Comparable methods
     */
    public int compareTo(ChunkKey ok) {
      // Orders by entry id first, then chunk id, so the TreeMap cache iterates chunks in stream
      // order.
      if (entryId() < ok.entryId()) {
        return -1;
      } else if (entryId() > ok.entryId()) {
        return 1;
      } else if (chunkId() < ok.chunkId()) {
        return -1;
      } else if (chunkId() > ok.chunkId()) {
        return 1;
      } else {
        return 0;
      }
    }

    /**
     * check if a given chunk matches this key
     */
    public boolean matches(Chunk c) {
      if (entryId() != c.entry().id()) {
        return false;
      }
      // A chunk id of -1 matches any key of the same entry; it acts as an entry-wide wildcard.
      if (c.id() == -1) {
        return true;
      }
      return chunkId() == c.id();
    }

    /**
     * a readable form of this key
     */
    public String toString() {
      return "[E=" + entryId() + ", C=" + chunkId() + "]";
    }
  }

  // key of the next chunk expected
  private ChunkKey                _active;

  // active sequence identifier; used to detect when a new sequence needs to
  // start
  private long                    _activeSeq;

  // number of resets in a single archive
  private long                    _nbResets;

  // cached chunks
  private Map<ChunkKey, Chunk> _cached;

  // max sequence length
  private int          _maxLength;

  // number of blocked threads
  private int          _blocked;

  // set if done
  private boolean      _terminated;

  // error? (we report this on every push...
  private Throwable    _error;

  // underlying consumer
  private Consumer     _c;

  /**
   * constructor
   */
  public Sequencer(int maxLength) {
    // Sequencing expects entry 1, chunk 0 first.
    _active = new ChunkKey(1, 0);
    _cached = new TreeMap<ChunkKey, Chunk>();
    _maxLength = maxLength;
    _blocked = 0;
    _terminated = false;
  }

  /**
   * set a new maxLength
   */
  public synchronized void setMaxLength(int max) {
    _maxLength = max;
  }

  /**
   * Producer methods
   */
  public void setConsumer(Consumer c) {
    _c = c;
    _c.add(this);
  }

  /**
   * check if a given chunk is within the current active window
   */
  private boolean inWindow(Chunk c) {
    if (_active == null) {
      return true;
    }
    // A chunk may proceed only if it belongs to the expected entry and lies less than maxLength
    // chunks ahead. With active chunk 5 and maxLength 4, chunks 5 to 8 are admitted.
    if (_active.entryId() != c.entry().id()) {
      return false;
    }
    if (c.id() >= (_active.chunkId() + _maxLength)) {
      return false;
    }
    return true;
  }

  /**
   * release everyone that is blocked
   */
  public synchronized void terminate() {
    _terminated = true;
    notifyAll();
  }

  /**
   * Consumer methods
   */

  /**
   * set the id and size of the last chunk for the last entry in the stream
   */
  public void setLastChunkId(long eid, long cid) {
    // not used by the sequencer
  }

  /**
   * consume a specific chunk
   */
  public synchronized void consume(Chunk c, AbortCheck ac) throws Throwable {
    if (ac != null && ac.hasBeenAborted()) {
      return;
    }

    // check if we're already done
    if (_terminated) return;
    if (_error != null) {
      throw _error;
    }

    // can we consume now; ie. is it in the active range?
    if (consumeNow(c, ac)) {
      return;
    }

    // how about waiting for others to consume... and come back
    while (!inWindow(c)) {
      // The reset count is captured so a sequence restart during the wait can be detected; after a
      // reset the waiting chunk is dropped instead of being consumed.
      long nbr = _nbResets;
      _blocked++;
      try {
        // Any exception from wait, including interruption, is swallowed and the loop simply
        // rechecks its conditions.
        wait();
      } catch (Throwable t) {
      } finally {
        _blocked--;
      }

      // check if we're finished
      if (_terminated) return;
      if (_error != null) {
        throw _error;
      }
      if (nbr != _nbResets) {
        return;
      }
    }

    // we're in; can we consume now?
    boolean addToCache = true;
    // The window may have advanced while waiting, so an in-order chunk is consumed directly
    // instead of cached.
    if (consumeNow(c, ac)) {
      addToCache = false;
    }

    // cache this chunk and exit
    if (addToCache) {
      ChunkKey ck = new ChunkKey(c.entry().id(), c.id());
      _cached.put(ck, c);
    }
  }

  /**
   * consume a specific chunk without checking if its in bounds
   */
  private boolean consumeNow(Chunk c, AbortCheck ac) throws Throwable {
    // A null active key (after end or discardAll) or a chunk id of -1 starts a new sequence: the
    // window restarts at chunk 0 of this chunk's entry and all cached chunks are dropped.
    if (_active == null || c.id() == -1) {
      _active = new ChunkKey(c.entry().id(), 0);
      _activeSeq = c.sequence();
      _nbResets++;
      if (_cached.size() > 0) {
        _cached.clear();
      }
      if (_blocked > 0) {
        notifyAll();
      }
      if (c.id() == -1) {
        // A chunk with id -1 only marks the reset and is never passed on.
        return true;
      }
    }
    // Chunks from an older sequence are reported as handled and silently dropped.
    if (c.sequence() != _activeSeq) {
      return true;
    }

    if (_active.matches(c)) {
      _c.consume(c, ac);
      ChunkKey ck = null;
      // After a last chunk the next expected key moves to chunk 0 of the following entry id, so
      // entry ids must be consecutive.
      if (!c.last() && !c.firstAndLast()) {
        ck = new ChunkKey(c.entry().id(), c.id() + 1);
      } else {
        ck = new ChunkKey(c.entry().id() + 1, 0);
      }
      Chunk nc = _cached.get(ck);
      // Drains every cached chunk that now follows in order, so out-of-order arrivals are emitted
      // as soon as the gap fills.
      while (nc != null) {
        _cached.remove(ck);
        _c.consume(nc, ac);
        if (!nc.last() && !nc.firstAndLast()) {
          ck = new ChunkKey(ck.entryId(), ck.chunkId() + 1);
        } else {
          ck = new ChunkKey(ck.entryId() + 1, 0);
        }
        nc = _cached.get(ck);
      }
      _active = ck;
      if (_blocked > 0) {
        notifyAll();
      }
      return true;
    }
    return false;
  }

  /**
   * discard this chunk and all chunks associated with its entry
   */
  public synchronized void discardAll(Chunk c) {
    // remove any stored active
    if (_active != null && _active.matches(c)) {
      // Clearing the active key makes the next consumed chunk start a fresh sequence.
      _cached.remove(_active);
      _active = null;
      notifyAll();
    }

    // remove and cached remaining that match this entry
    boolean removed = false;
    Iterator<ChunkKey> it = _cached.keySet().iterator();
    while (it.hasNext()) {
      ChunkKey ck = it.next();
      if (ck.matches(c)) {
        it.remove();
        removed = true;
      }
    }
    if (removed && _blocked > 0) {
      notifyAll();
    }
  }

  /**
   * consume the cached active chunk, if any, and clear the cache
   */
  public synchronized void flush() throws Throwable {
    // Only the single chunk at the active key is emitted, and any other cached
    // chunks are discarded.
    if (_active != null) {
      Chunk c = _cached.get(_active);
      if (c != null) {
        consumeNow(c, null);
      }
    }
    _cached.clear();
  }

  /**
   * Consumer methods handles begin
   */
  public void begin() throws Throwable {
    // pass on begin
    _c.begin();
  }

  /**
   * Consumer method handles end
   */
  public synchronized void end() throws Throwable {
    flush();
    // Clearing the active key makes the next chunk after end start a new sequence.
    _active = null;
  }

  /**
   * Debug method
   */
  private void dump() {
    System.out.println("Sequence: ");
    Iterator<ChunkKey> it = _cached.keySet().iterator();
    while (it.hasNext()) {
      ChunkKey ck = it.next();
      System.out.println(" C: " + ck);
    }
    System.out.println(" W: E=" + _active.entryId() + " [" + _active.chunkId() + ".." + (_active.chunkId() + _maxLength - 1) + "] " + _maxLength);
  }

  public synchronized void notifyOfConsumerError(Consumer c, Throwable t) {
    // The error is stored and rethrown to every current and later consume call.
    _error = t;
    notifyAll();
  }

  public void add(ConsumerErrorListener el) {
    // do nothing
  }

  public void remove(ConsumerErrorListener el) {
    // do nothing
  }
}
