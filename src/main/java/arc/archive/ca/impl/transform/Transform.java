package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.ConsumerErrorListener;
import arc.archive.ca.impl.Producer;
import arc.utils.AbortCheck;

/**
 * Transform transforms the content of chunks. These may perform operations such
 * as compression.
 * 
 * 
 */
public abstract class Transform implements Consumer, Producer {

  // the consumer for the tranformed chunks
  private Consumer _c;

  /**
   * constructor
   */
  protected Transform(Consumer c) {
    super();
    _c = c;
  }

  /**
   * Producer APIs
   */
  public void setConsumer(Consumer c) {
    // Replaces the consumer given to the constructor.
    _c = c;
  }

  /**
   * begin does nothing by default
   */
  public void begin() throws Throwable {
    // do nothing
  }

  /**
   * the type of this transformation
   */
  public abstract int type();

  /**
   * return true if this transform is sensible for the chunk. By default all
   * transforms are implicitly sensible.
   */
  public boolean sensibleFor(Chunk c) {
    return true;
  }

  /**
   * consume a chunk, transform it and pass it on to the consumer
   */
  public final void consume(Chunk c, AbortCheck ac) throws Throwable {
    // An aborted run drops the chunk without transforming or forwarding it.
    if (ac != null && ac.hasBeenAborted()) {
      return;
    }
    // The transform runs on the calling thread and its result goes straight to the consumer, so
    // exceptions propagate to the caller.
    Chunk tc = doTransform(c);
    _c.consume(tc, ac);
  }

  /**
   * Consumer APIs
   */

  /**
   * end does nothing by default
   */
  public void end() throws Throwable {
    // do nothing
  }

  /**
   * add a consumer error listener (ignored)
   */
  public void add(ConsumerErrorListener el) {
    // do nothing
  }

  /**
   * remove a consumer error listener (ignored)
   */
  public void remove(ConsumerErrorListener el) {
    // do nothing
  }

  /**
   * discard all chunks associated with the given chunks entry id
   */
  public void discardAll(Chunk c) {
    // Discards are forwarded unchanged, since the transform holds no chunks of its own.
    _c.discardAll(c);
  }

  /**
   * perform the transformation
   */
  protected abstract Chunk doTransform(Chunk c) throws Throwable;
}
