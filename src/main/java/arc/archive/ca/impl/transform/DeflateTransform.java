/*
 * Compresses chunk data with java.util.zip.Deflater at a fixed level and passes the compressed
 * copy on through Transform.consume. Deflaters are pooled per level in a shared static map of
 * stacks: doTransform borrows one and returns it reset in a finally block. Chunks shorter than 16
 * bytes are reported as not worth compressing.
 */
package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.Deflater;

/**
 * DeflateTransform deflates chunk content using deflate (RFC1951)
 * 
 * 
 */
public class DeflateTransform extends Transform {

  /**
   * Transform type for deflate transforms
   */
  public static final int TYPE = 2;

  // the deflater level
  private int             _level;

  // pooled deflaters per level
  private static Map<Integer, Stack<Deflater>> _deflaters = new HashMap<Integer, Stack<Deflater>>();

  /**
   * constructor
   */
  public DeflateTransform(Consumer c, int level) {
    super(c);
    _level = level;
  }

  /**
   * borrow a compressor
   */
  private static Deflater get(int level) {
    synchronized (_deflaters) {
      Stack<Deflater> ds = _deflaters.get(level);
      if (ds != null && !ds.isEmpty()) {
        return ds.pop();
      }
    }
    // Created outside the lock when no pooled deflater exists for this level.
    return new Deflater(level);
  }

  /**
   * return a borrowed compressor
   */
  private static void put(int level, Deflater d) {
    // Reset before pooling so the next borrower starts a fresh stream; done outside the lock.
    d.reset();
    synchronized (_deflaters) {
      Stack<Deflater> ds = _deflaters.get(level);
      if (ds == null) {
        ds = new Stack<Deflater>();
        _deflaters.put(level, ds);
      }
      ds.push(d);
    }
  }

  /**
   * return true if this transform is sensible for the chunk
   */
  public boolean sensibleFor(Chunk c) {
    if (c.length() < 16) {
      return false;
    }
    return true;
  }

  /**
   * deflate the chunk content
   */
  protected Chunk doTransform(Chunk c) throws Throwable {
    Deflater d = get(_level);
    try {
      int remain = c.length();
      List<byte[]> cbs = c.data();
      int ci = 0;
      List<byte[]> dbs = new LinkedList<byte[]>();

      int total = 0;
      byte[] bb = null;
      int bi = 0;
      while (!d.finished()) {
        // Input is fed only when the deflater asks for it; at most remain bytes are taken, so a
        // partly filled last array adds no extra bytes, and finish() is called once all length
        // bytes are in.
        if (d.needsInput() && ci < cbs.size()) {
          byte[] cb = cbs.get(ci++);
          int bsize = remain;
          if (bsize > cb.length) {
            bsize = cb.length;
          }
          remain -= bsize;
          d.setInput(cb, 0, bsize);
          if (remain == 0) {
            d.finish();
          }
        }
        if (bb == null || bi == bb.length) {
          // Output buffers are half the input length, at least 16; e.g. 100 bytes gives 50-byte
          // buffers.
          int len = c.length() / 2;
          if (len < 16) {
            len = 16;
          }
          bb = new byte[len];
          dbs.add(bb);
          bi = 0;
        }
        int nb = d.deflate(bb, bi, bb.length - bi);
        // total counts bytes actually written, so the last buffer may be partly filled.
        total += nb;
        bi += nb;
      }
      Chunk cc = c.clone();
      // Recording TYPE lets TransformRegistry find the inverse transform later.
      cc.setData(TYPE, dbs, total);
      return cc;
    } finally {
      put(_level, d);
    }
  }

  /**
   * the transform type
   */
  public int type() {
    return TYPE;
  }

}
