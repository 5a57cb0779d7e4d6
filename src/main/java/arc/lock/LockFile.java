package arc.lock;

import arc.utils.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Single-holder lock across processes, taken on the first byte of a file.
 */
public class LockFile
{
  public static class ExAlreadyLocked extends Throwable {
    public ExAlreadyLocked(File f) {
      super("Already locked: " + f.getAbsolutePath());
    }
  }

  public LockFile(File f) {
    _f = f;
    _lockFile = null;
    _lock = null;
  }

  public File
  file() {
    return _f;
  }

  public synchronized boolean
  lock() throws Throwable {
    // One LockFile instance holds at most one lock; relocking before unlock throws.
    if (_lockFile != null) {
      throw new ExAlreadyLocked(_f);
    } else {
      _lockFile = new RandomAccessFile(_f,"rw");
      try { 
        // Non-blocking exclusive lock on byte 0; null means another process holds it, and the file
        // is closed again.
        _lock = _lockFile.getChannel().tryLock(0,1,false);
        if (_lock == null) {
          _lockFile.close();
          _lockFile = null;
          return false;
        }
      } catch (Throwable t) {
        _lockFile.close();
        _lockFile = null; 
        throw t;
      }
      // The file is removed at JVM exit in case unlock() is never called; unlock() takes the hook off
      // again, so that a file another process has locked since is left alone.
      _exitHook = new Thread() {
        public void run() {
          _f.delete();
        }
      };
      try {
        Runtime.getRuntime().addShutdownHook(_exitHook);
      } catch (IllegalStateException e) {
        // The JVM is exiting already; the file is left for unlock() to delete.
      }
      return true;
    }
  }

  public synchronized void
  unlock() throws Throwable {
    // Unlock without a lock does nothing, so repeated calls are harmless.
    if (_lockFile == null) {
      return;
    } else {
      _lock.release();
      _lockFile.close();
      FileUtil.delete(_f);
      _lockFile = null;
      try {
        Runtime.getRuntime().removeShutdownHook(_exitHook);
      } catch (IllegalStateException e) {
        // The JVM is exiting already, so the hook can no longer be taken off.
      }
    }
  }

  private File _f;
  private RandomAccessFile _lockFile;
  private FileLock _lock;
  private Thread _exitHook;
}
