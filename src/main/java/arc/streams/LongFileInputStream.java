package arc.streams;

import arc.clock.SystemClock;
import arc.io.IoInstrumentation;
import arc.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable file stream on a RandomAccessFile; its length can be set apart from the file size.
 */
public class LongFileInputStream extends LongSeekableStream {
  private File             _file;
  private RandomAccessFile _in;
  private long             _size;
  private boolean          _delete;
  private long             _sid;

public LongFileInputStream(File file)
  throws IOException {this(file,false);}

  /**
   * Constructs LongFileInputStream.
   * @param file to read from.
   * @param phs optional parameter providing performance hints
   */
  public LongFileInputStream(File                file,
                             IoPerformanceHints  phs)
  throws IOException {
    this(file,false);
    setPerformanceHints(phs);
  }

  /**
   * Constructs LongFileInputStream.
   * @param file to read from.
   * @param size to use for file.
   */
  public LongFileInputStream(File file,long size,IoPerformanceHints phs)
  throws IOException {
    this(file,size,false);
    setPerformanceHints(phs);
  }

  public LongFileInputStream(File file,long size,IoPerformanceHints phs,IoInstrumentation ioi)
  throws IOException {
    this(file,size,false);
    setPerformanceHints(phs);
    setInstrumentation(ioi);
  }

  /**
   * Constructs LongFileInputStream.
   * @param file to read from.
   * @param deleteOnClose true if file should be deleted on close.
   */
  public LongFileInputStream(File file,boolean deleteOnClose)
    throws IOException {this(file,FileUtil.length(file),deleteOnClose);}

  /**
   * Constructs LongFileInputStream.
   * @param file to read from.
   * @param size
   * @param deleteOnClose true if file should be deleted on close.
   */
  public LongFileInputStream(File    file,
                             long    size,
                             boolean deleteOnClose)
    throws IOException {
    _file   = file;
    _in     = new RandomAccessFile(_file,"r");

    // A size of -1 means the file's real length on disk.
    _size   = size == -1? FileUtil.length(file) : size;
    _delete = deleteOnClose;
    _sid    = StreamMonitor.open(this,_file);
  }

  @Override
public File    file() {return _file;}

  /**
   * @param on if true then file is deleted when close() method is invoked.
   */
  @Override
public void setDeleteOnClose(boolean on) {_delete = on;}

  /**
   * Seeks to position described by value of <em>pos</em>
   * @param pos position to seek to
   * @return long position currently at
   * @throws IOException if an IO exception occured.
   */
  public long seek(long pos) throws IOException {
    if (_in == null) {
      throw new IOException("Cannot seek - stream has been closed.");
    }
    _in.seek(pos);
    return pos;
  }

  public boolean canDuplicate() {return true;}

  @Override
public LongInputStream duplicate() throws Throwable {
    // The copy opens its own handle with the same size and instrumentation, at the same position,
    // and never deletes the file.
    LongFileInputStream fis = new LongFileInputStream (_file,_size,null,instrumentation());

    fis.seek(position());
    return fis;
  }

  public long  position() {
    // Returns -1 once closed or when the channel cannot give a position.
    if (_in == null) {return -1;}
    try {
      long pos;
      pos = _in.getChannel().position();
      return pos;
    } catch (Throwable t) {
      return -1;
    }
  }

  /**
   * Reads multiple bytes from input stream
   * @param data buffer to read into
   * @param off offset in data to store bytes
   * @param length number of bytes to read
   * @return int number of bytes read
   * @throws IOException if issue with file handles
   */
  public int read(byte[] data,int off,int length) throws IOException {
    if (_in == null) {
      throw new IOException("Attempt to read from closed stream.");
    }
    // The position is saved so a read cut by an interrupted system call can start again at the
    // same place.
    long  pos = _in.getFilePointer();
    long t1 = 0;

    IoInstrumentation ioi = instrumentation();

    if (ioi != null) {
      t1 = SystemClock.nanoTime();
      ioi.beginRead();
    }

    int r = 0;

    try {
      boolean reading = true;
      while (reading) {
        try {
          r = _in.read(data,off,length);
          return r;
        } catch (IOException ioe) {
          // Only this message is retried; all other I/O errors are thrown to the caller.
          if (ioe.getMessage().toLowerCase().equals("interrupted system call")) {
            _in.seek(pos);
          } else {
            throw ioe;
          }
        }
      }
    } finally {
      if (ioi != null) {
        // The bytes read are recorded even when the read fails, and the time is measured from
        // before the first try.
        ioi.endRead(r,SystemClock.nanoTime() - t1);
      }
    }
    return r;
  }

  /**
   * Reads one byte from input stream
   * @return int value of one byte
   * @throws IOException if issue with file handles
   */
  public int read() throws IOException {

    long t1 = 0;
    IoInstrumentation ioi = instrumentation();

    if (ioi != null) {
      t1 = SystemClock.nanoTime();
      ioi.beginRead();
    }

    int r = 0;

    try {
      r = _in.read();
    } finally {
      if (ioi != null) {
        // A single-byte read is always recorded as one byte, even at end of stream.
        ioi.endRead(1,SystemClock.nanoTime() - t1);
      }
    }
    return r;
  }

  /**
   * Returns the number of bytes remaining and still
   * available in this stream
   * @return long remain to be read
   */
  @Override
public long remaining(){return _size - position();}

  @Override
public long length()   {return _size;}

public boolean closed() {
    if (_in == null) { // _in==null only when closed.
      return true;
    }
    return false;
  }

  /**
   * Skips number of bytes in input stream
   * @param size number of bytes to skip
   * @return long number of bytes skipped
   * @throws IOException if issue with file handles
   */
  @Override
public long skip(long size) throws IOException{ // Same as Seek!
    if (_in == null) {
      return 0;
    }
    long pos    = position();
    // Skips are limited by the real file length, not the set size.
    long length = _in.length();

    if (pos + size > length) {
      size = length - pos;
    }
    _in.seek(pos + size);
    return size;
  }

  /**
   * Closes input stream
   * Removes file if necessary
   * @throws IOException if issue with file handles
   */
  @Override
public void close() throws IOException{
    // Calling close again does nothing, so the file is deleted at most once.
    if (_in == null) {
      return;
    }
    _in.close();
    _in = null;
    StreamMonitor.close(_sid,this,_file);

    if (_delete == true) {
      FileUtil.delete(_file);
    }
  }

  @Override
public boolean isSourcedLocally(){ return true; }

  public int preferredIoMultiple() { return 512; }
  public long optimimumIoSize()    { return Long.MAX_VALUE; }

} // END of class LongFileInputStream
