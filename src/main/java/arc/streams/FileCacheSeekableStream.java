/*
 * Makes a sequential LongInputStream seekable by copying its bytes into a temporary file on
 * demand. A read first extends the file to cover the bytes asked for, then reads them back from
 * the file at the current position. Seeking backwards rereads cached data, and seeking forward
 * defers copying until the next read. The file has separate read and write handles, each
 * registered with StreamMonitor and released in close. close also deletes the file unless keepAs
 * moved it.
 */
package arc.streams;

import arc.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCacheSeekableStream extends LongSeekableStream {
  private LongInputStream _src;

  private File  _file;

  // Length of file
  private long _flength;

  // Length of this stream
  private long _length;

  // Position in this stream
  private long _pos;

  private FileInputStream _in;
  private FileOutputStream _out;

  private boolean _delete;
  private long    _sidi;
  private long    _sido;

  public FileCacheSeekableStream(File                 tmpDir,
                                 LongInputStream      in) throws IOException {
    _file    = File.createTempFile("afc",".tmp",tmpDir);
    _flength = 0;
    // The stream length is fixed at whatever the source had left when it was wrapped.
    _length  = in.remaining();
    _pos     = 0;
    _src     = in;
    _in      = new FileInputStream(_file);
    _out     = new FileOutputStream(_file);

    _delete  = true;
    _sidi     = StreamMonitor.open(this,_file);
    _sido     = StreamMonitor.open(this,_file);
  }

  @Override
public File file() {return _file;}

  @Override
public boolean canDuplicate() {return true;}

  @Override
public LongInputStream duplicate() throws Throwable {
    // The whole source is copied first because the duplicate reads the file directly and cannot
    // extend it.
    cacheFullyNow();
    LongFileInputStream fis = new LongFileInputStream(_file);
    fis.seek(position());
    return fis;
  }

  @Override
public long remaining() {return _length - _pos;}

  @Override
public long length() {return _length;}

  public void cacheFullyNow() throws Throwable {
    cacheToPosition(length());
  }

  @Override
public long seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException();
    }

    // Only the position moves; no data is copied until a read needs it.
    _pos = pos;
    return _pos;
  }

  @Override
public int read() throws IOException {
    if (_in == null) {
      throw new IOException("Attempt to read from stream that has been closed.");
    }

    if (_pos == _length) {
      return -1;
    }
    cacheToPosition(_pos + 1);
    _in.getChannel().position(_pos);
    int r = _in.read();
    if (r != -1) {
      _pos += 1;
    }
    return r;
  }

  @Override
public int read(byte[] data,
           int off,
           int length) throws IOException {
    if (_in == null) {
      throw new IOException("Attempt to read from stream that has been closed.");
    }

    // Requests are clipped to the stream end; at the end the clipped length is 0 and -1 is
    // returned.
    if (_pos + length > _length) {
      length = (int) (_length - _pos);
    }
    if (length == 0) {
      return -1;
    }
    cacheToPosition(_pos + length);
    _in.getChannel().position(_pos);
    int r = _in.read(data,off,length);
    _pos += r;
    return r;
  }

  public void keepAs(File dest) throws Throwable {
    FileUtil.move(_file,dest);
    // Clearing the flag stops close from deleting the file, which now lives at dest.
    _delete = false;
  }

  public void delete() throws Throwable {
    FileUtil.delete(_file);
  }

  public void                 close() throws IOException {
    if (_src != null) {
      _src.close();
      _src = null;
    }
    if (_in != null) {
      _in.close();
      _in = null;
      StreamMonitor.close(_sidi,this,_file);
    }
    if (_out != null) {
      _out.close();
      _out = null;
      StreamMonitor.close(_sido,this,_file);
    }
    if (_delete && (_file != null)) {
      FileUtil.delete(_file);
      _file = null;
    }
  }

  @Override
public boolean isSourcedLocally() { return true;}

  // //////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  // //////////////////////////////////////////////////////////////////
  
  // Cache to position pos, but no further
  private void cacheToPosition(long pos) throws IOException {
    try {
      // The cache only grows and the source is read in order, so reaching pos copies every byte
      // before it: with 4 bytes cached and pos 11, 7 more are copied.
      if (_flength < pos) {
        StreamCopy.copy(_src,_out,pos - _flength);
        _out.flush();
        _flength = pos;
      }
    } catch (Throwable t) {
      t.printStackTrace();
      throw new IOException();
    }
  }
}
