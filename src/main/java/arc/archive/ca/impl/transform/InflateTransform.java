package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.zip.Inflater;

/**
 * InflateTransform inflates chunk content using deflate (RFC1951)
 * 
 * 
 */
public class InflateTransform extends Transform {

  /**
   * Transform type for inflate transforms
   */
  public static final int         TYPE     = 3;

  // pooled inflaters
  private static Stack<Inflater> _inflaters = new Stack<Inflater>();

  /**
   * constructor
   */
  public InflateTransform(Consumer c) {
    super(c);
  }

  /**
   * the transform type
   */
  public int type() {
    return TYPE;
  }

  /**
   * borrow a decompressor
   */
  private static Inflater get() {
    // All inflaters share one pool because Inflater has no per-level setting.
    synchronized (_inflaters) {
      if (!_inflaters.isEmpty()) {
        return _inflaters.pop();
      }
    }
    return new Inflater();
  }

  /**
   * return a borrowed decompressor
   */
  private static void put(Inflater i) {
    // Reset before pooling so leftover state from a previous stream never leaks into the next one.
    i.reset();
    synchronized (_inflaters) {
      _inflaters.push(i);
    }
  }

  /**
   * inflate the chunk content
   */
  protected Chunk doTransform(Chunk c) throws Throwable {
    Inflater i = get();
    try {
      List<byte[]> cbs = c.data();
      int ci = 0;
      List<byte[]> dbs = new LinkedList<byte[]>();
      int remain = c.length();
      int total = 0;
      while (!i.finished()) {
        if (i.needsInput()) {
          // Input ran out before the stream ended; the loop stops and returns whatever was
          // inflated so far.
          if (remain == 0) break;
          byte[] cb = cbs.get(ci++);
          int bsize = remain;
          if (bsize > cb.length) {
            bsize = cb.length;
          }
          remain -= bsize;
          i.setInput(cb, 0, bsize);
        }
        // Every pass inflates into a fresh buffer of half the compressed length; only the
        // filled bytes are kept, and total carries the real byte count.
        byte[] bb = new byte[c.length() / 2];
        int nb = i.inflate(bb, 0, bb.length);
        total += nb;
        if (nb < bb.length) {
          bb = Arrays.copyOf(bb, nb);
        }
        dbs.add(bb);
      }

      Chunk cc = c.clone();
      cc.setData(TYPE, dbs, total);
      return cc;
    } finally {
      // The inflater is returned to the pool whether inflation succeeds or fails.
      put(i);
    }
  }
}
