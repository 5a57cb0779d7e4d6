/*
 * A Data piece whose bytes are read from an input stream on demand instead of held in an array;
 * the position counts bytes taken from the stream. When that count reaches the piece's length,
 * reachedEndOfData writes an acknowledgement through the transport stream. copyTo and discard
 * consume whatever is left of the piece, leaving the stream at the next piece.
 */
package arc.io.reliable;

import arc.utils.BufferPool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamedData
  extends Data
{
  private Log             _log;
  private TransportStream _ts;
  private InputStream     _is;
  private BufferPool      _bp;

  public StreamedData(
    Log             log,
    long            channel,
    long            message,
    long            offset,
    TransportStream ts,
    InputStream     is,
    int             length,
    BufferPool      bp
  ) {
    // With no array, offset 0 and length as the end position, remaining() starts at the full piece
    // length.
    super(channel,message,offset,null,0,length);
    _log = log;
    _ts  = ts;
    _is  = is;
    _bp  = bp;
  }

  public void skip(
    int n
  ) throws IOException {
    // Advances the stream and the read count; skip may return fewer bytes than asked, so it loops.
    for (long skipped;n > 0;n -= skipped) {
      skipped = _is.skip(n);
      if (skipped <= 0) {
        // When skip makes no progress, a single read tells a stalled stream from one that has
        // ended.
        if (_is.read() == -1) throw new EOFException();
        skipped = 1;
      }
      // Unlike Data.skip, this advances through read(int), so skipping the last bytes sends the
      // acknowledgement.
      read((int) skipped);
    }
  }

  public int read(
  ) throws IOException {
    if (remaining() == 0) return -1;
    int v = _is.read();
    // If the stream ends before the piece is complete, -1 is returned without advancing.
    if (v == -1) return -1;
    read(1);
    return v;
  }

  public int read(
    byte[] b,
    int    off,
    int    length
  ) throws IOException {
    int remain = remaining();
    if (remain == 0) return -1;
    if (length > remain) length = remain;
    int r;
    r = _is.read(b,off,length);
    if (r == -1) return -1;
    read(r);
    return r;
  }

  protected void reachedEndOfData(
    int length
  ) throws IOException {
    _ts.writeACK(_log,channel(),message(),offset(),length);
  }

  public void copyTo(
    OutputStream os
  ) throws IOException {
    int remain = remaining();
    // One pooled buffer sized to the remainder is reused for every read and returned in finally,
    // even on failure.
    BufferPool.Buffer b = _bp.get(remain);
    byte[]   ba = b.array();
    int      r;
    try {
      // Example: 100 remaining, and the stream returns 60 then 40. That gives two writes, and
      // read(40) reaches the length and sends the acknowledgement.
      for (;remain > 0;remain -= r) {
        r = _is.read(ba,0,remain);
        if (r == -1) throw new EOFException();
        os.write(ba,0,r);
        read(r);
      }
    } finally {
      b.discard();
    }
  }

  public void discard(
  ) throws IOException {
    long skipped;
    int  remain;

    remain = remaining();
    while (remain > 0) {
      // skip may return fewer bytes than asked; loop until the whole chunk is consumed.
      skipped = _is.skip(remain);
      // A negative skip count is treated as a broken stream.
      if (skipped < 0) throw new IOException("Unexpected end of stream");
      if (skipped == 0) {
        if (_is.read() == -1) throw new EOFException();
        skipped = 1;
      }
      read((int) skipped);
      remain -= skipped;
    }
  }
}
