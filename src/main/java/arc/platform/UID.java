/*
 * Changes the process's real and effective user and group ids through native Unix calls. Each
 * method returns false without acting on Windows or when the native library cannot be loaded;
 * otherwise it returns the native call's result. setUserAndGroup chains the four single calls.
 */
package arc.platform;

import arc.platform.unix.Unix;

public class UID {

  // ------------------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------------------

  public static boolean setuid(int srid) {
    // isUnix is true for every non-Windows platform, so Mac and unrecognised systems also reach
    // the native call.
    if (Platform.isUnix()) {
      if (Platform.initialize()) {
        return Unix.setuid(srid);
      }
    }
    return false;
  }

  public static boolean seteuid(int srid) {
    if (Platform.isUnix()) {
      if (Platform.initialize()) {
        return Unix.seteuid(srid);
      }
    }
    return false;
  }

  public static boolean setgid(int srid) {
    if (Platform.isUnix()) {
      if (Platform.initialize()) {
        return Unix.setgid(srid);
      }
    }
    return false;
  }

  public static boolean setegid(int srid) {
    if (Platform.isUnix()) {
      if (Platform.initialize()) {
        return Unix.setegid(srid);
      }
    }
    return false;
  }

  /**
   * Stops at the first failing step and returns false; changes already made stay in effect, so if
   * setuid fails both group ids have already changed.
   */
  public static boolean setUserAndGroup(int uid, int gid) {
    if (Platform.isUnix()) {
      if (Platform.initialize()) {
        // The group must be changed while the process still has the privileges to do so
        if (!setegid(gid)) {
          return false;
        }
        if (!setgid(gid)) {
          return false;
        }
        if (!setuid(uid)) {
          return false;
        }
        if (!seteuid(uid)) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

}
