package arc.streams;

import java.io.IOException;

/**
 * <code>LongFilterInputStream</code> which contains a slice (or a portion) of the contained long input stream.
 */
public class SliceInputStream extends LongFilterInputStream {
  /**
   * Position 0 of this slice is at _offset in the delegate.
   */
  private final long _offset;
  private final long _length;
  private final boolean _sharedDelegate;
  private long _position;

  public SliceInputStream(LongInputStream delegate, long offset, long length) throws IOException {
    this(delegate, offset, length, false);
  }

  /**
   * <p>Creates a new <code>SliceInputStream</code> which reads from <code>offset</code> to <code>offset + length</code> on <code>delegate</code>
   *
   * @param delegate
   *          The stream which data should be read from
   * @param offset
   *          The offset in the stream that this slice represents
   * @param length
   *          The number of bytes from <code>offset</code> which this stream should read. Once this number of bytes has been read <code>read()</code>
   *          will always return -1
   * @param sharedDelegate
   *          False if this stream should close the delegate when closed. If true, the client is responsible for calling <code>delegate.close()</code>
   * @throws IOException
   *           if there is an error seeking to <code>offset</code>.
   */
  public SliceInputStream(LongInputStream delegate, long offset, long length, boolean sharedDelegate) throws IOException {
    super(delegate);
    _offset = offset;
    _length = length;
    _sharedDelegate = sharedDelegate;
    // Seeking is required because the constructor moves the delegate to the offset and every seek
    // is translated by it.
    if (!super.canSeek()) {
      throw new IllegalArgumentException("Can only create a SliceInputStream using a stream that can seek.");
    }

    long parentLength = super.length();
    // The slice must fit within the delegate, e.g. offset 90 and length 20 fail for a 100-byte
    // delegate.
    if (offset + length > parentLength) {
      throw new IllegalArgumentException(String.format("Slice offset %s, length %s exceeds contained stream size %s.", offset, length, parentLength));
    }
    super.seek(offset);
  }

  @Override
  public boolean canSeek() {
    return true;
  }

  @Override
  public boolean isSizedStream() {
    return true;
  }

  @Override
  public long position() throws IOException {
    return _position;
  }

  @Override
  public int available() throws IOException {
    final long remaining = remaining();
    return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
  }

  @Override
  public long length() {
    return _length;
  }

  @Override
  public long remaining() {
    return _length - _position;
  }

  @Override
  public boolean hasData() {
    return _length > 0;
  }

  @Override
  public long skip(long numberOfBytes) throws IOException {
    // Skipping is clamped to the slice and done on the delegate, so it may reach the slice end.
    long size = super.skip(Math.min(remaining(), numberOfBytes));
    _position += size;
    return size;
  }

  /**
   * Seek to the specified position.
   *
   * @param position
   *          The index in the stream that will be read from
   * @return The current position.
   */
  @Override
  public long seek(long position) throws IOException {
    if (_position == position) {
      return position;
    }
    // Only positions 0 to length-1 are valid, so seeking to the end itself fails even though
    // remaining is 0 there.
    if (position < 0 || position >= _length) {
      throw new IOException(String.format("Attempt to seek outside stream to position %s.  Maximum position is %s.", position, _length - 1));
    }
    super.seek(_offset + position);
    _position = position;
    return _position;
  }

  @Override
  @SuppressWarnings("resource")
  public LongInputStream duplicate() throws Throwable {
    // The underlying stream might advance on both sliced streams, but still the duplicate stream will operate in the same slice of the underlying stream.
    return new SliceInputStream(super.duplicate(), _offset, _length);
  }

  @Override
  public int read() throws IOException {
    if (_position < _length) {
      // It is possible super.read() could return -1 due to the underlying stream being smaller
      // than what the slice was created for.
      _position += 1;
      return super.read();
    }
    else {
      return -1;
    }
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // Bounded by available(), which caps remaining at Integer.MAX_VALUE, so reads never go past
    // the slice end.
    final int size = Math.min(available(), len);
    if (size == 0) {
      // End of the slice is reported as -1 unless nothing was asked for
      return (len > 0 && remaining() <= 0) ? -1 : 0;
    }
    final int actual = super.read(b, off, size);
    if (actual > 0) {
      _position += actual;
    }
    return actual;
  }

  @Override
  public void discard() throws Throwable {
    // A shared delegate is left untouched; its owner discards and closes it.
    if (!_sharedDelegate) {
      super.discard();
    }
  }

  @Override
  public void close() throws IOException {
    if (!_sharedDelegate) {
      super.close();
    }
  }
}
