/*
 * Adapts a RandomAccessFile to the seekable LongOutputStream interface: writes land at the file
 * pointer, which position() reports and seekTo() moves.
 */
package arc.streams;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomFileOutputStream extends LongOutputStream {

  private RandomAccessFile _raf;

  public RandomFileOutputStream(RandomAccessFile raf) {
    _raf = raf;
  }

  @Override
  public void write(byte[] data, int off, int length) throws IOException {
    _raf.write(data, off, length);
  }

  @Override
  public boolean canSeek() {
    return true;
  }

  @Override
  public long position() throws IOException {
    return _raf.getFilePointer();
  }

  @Override
  public void seekTo(long pos) throws IOException {
    _raf.seek(pos);
  }

  @Override
  public void write(int ch) throws IOException {
    _raf.write(ch);
  }

  @Override
  public void close() throws IOException {
    // Closing this stream closes the given file.
    _raf.close();
  }

  @Override
  public void flush() throws IOException {
  }

}
