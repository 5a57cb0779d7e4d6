/*
 * Holds a file's creation, modification and access times together with group and owner
 * identifiers, typed as Object so native code chooses their form. Instances come from the native
 * getFileAttributes, reached through attributes(), which loads the native library first. Any
 * failure is wrapped with the file's absolute path. Fields are set only by the constructor.
 */
package arc.platform;

import arc.utils.DateTime;

import java.io.File;

public class FileAttributes {

  // ------------------------------------------------------------------------
  // Private Members
  // ------------------------------------------------------------------------

  private DateTime _ctime, _mtime, _atime;
  private Object   _gid, _uid;

  // ------------------------------------------------------------------------
  // Constructor
  // ------------------------------------------------------------------------

  public FileAttributes(DateTime ctime, DateTime mtime, DateTime atime, Object group, Object owner) {
    _ctime = ctime;
    _mtime = mtime;
    _atime = atime;
    _gid = group;
    _uid = owner;
  }

  // ------------------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------------------

  public DateTime createTime() {
    return _ctime;
  }

  public DateTime modifyTime() {
    return _mtime;
  }

  public DateTime accessTime() {
    return _atime;
  }

  public Object groupId() {
    return _gid;
  }

  public Object userId() {
    return _uid;
  }

  /**
   * The result of initialize is ignored; if the library failed to load, the native call throws and
   * that error is rethrown as a plain Exception carrying the path, the cause's class and its
   * message.
   */
  public static FileAttributes attributes(File file) throws Throwable {
    Platform.initialize();
    try {
      return getFileAttributes(file.getAbsolutePath());
    } catch (Throwable t) {
      throw new Exception("Failed to get attributes for file '" + file.getAbsolutePath() + "': " + t.getClass() + ": " + t.getMessage());
    }
  }

  // ------------------------------------------------------------------------
  // Private Native Methods
  // ------------------------------------------------------------------------

  private native static FileAttributes getFileAttributes(String filePath);

}
