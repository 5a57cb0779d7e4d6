/*
 * Detects the operating system once from os.name when the class loads and answers OS queries from
 * that value. It loads the "arcplatform" native library at most once, on demand; other classes
 * call this before native methods. The launch methods dispatch on the detected OS to build a
 * command array and start it with Runtime.exec without waiting. setPlatform overrides the detected
 * value for all later queries and dispatches.
 */
package arc.platform;

import arc.exception.NotSupportedException;

import java.io.File;

public class Platform {

  // ------------------------------------------------------------------------
  // Entries
  // ------------------------------------------------------------------------

  public static final int OS_MAC     = 1;
  public static final int OS_WINDOWS = 2;
  public static final int OS_LINUX   = 3;
  public static final int OS_OTHER   = 4;

  /**
   * Record whether a load was attempted and whether it succeeded; only the synchronized initialize
   * touches them.
   */
  private static boolean _initialized = false;
  private static boolean _ok = false;
  private static int _os;
  static {
    // Matching is by prefix on the lowercased name, so "Mac OS X" gives OS_MAC and "Windows 10"
    // gives OS_WINDOWS; anything unrecognised is OS_OTHER.
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.startsWith("linux")) {
      _os = OS_LINUX;
    } else if (osName.startsWith("windows")) {
      _os = OS_WINDOWS;
    } else if (osName.startsWith("mac")) {
      _os = OS_MAC;
    } else {
      _os = OS_OTHER;
    }
  }

  // ------------------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------------------

  public static synchronized boolean initialize() {
    // Only the first call tries to load the library; later calls return the stored outcome, so a
    // failed load is not retried.
    if (_initialized) return _ok;
    _initialized = true;
    try {
      System.loadLibrary("arcplatform");
      _ok = true;
    } catch (Throwable t) {
      System.out.println("Cannot load native library, 'arcplatform': " + t.getMessage());
      _ok = false;
    }
    return _ok;
  }

  public static boolean isWindows() {
    return _os == OS_WINDOWS;
  }

  public static boolean isMac() {
    return _os == OS_MAC;
  }

  public static boolean isUnix() {
    // True for every value other than OS_WINDOWS, including OS_MAC and OS_OTHER.
    return _os != OS_WINDOWS;
  }

  public static boolean isLinux() {
    return _os == OS_LINUX;
  }

  public static void setPlatform(int os) {
    _os = os;
  }

  /**
   * Mac and Linux run the file directly, Windows goes through cmd /C, and OS_OTHER throws
   * NotSupportedException.
   */
  public static void launchBinary(File exe) throws Throwable {
    switch (_os) {
      case OS_MAC:
        launchMacBinary(exe);
        break;
      case OS_WINDOWS:
        launchWindowsBinary(exe);
        break;
      case OS_LINUX:
        launchLinuxBinary(exe);
        break;
      default:
        throw new NotSupportedException("Don't know how to launch binary for operating system: " +
                                        System.getProperty("os.name"));
    }
  }

  public static void openFileWithApplication(File f) throws Throwable {
    switch (_os) {
      case OS_MAC:
        openMacFileWithApplication(f);
        break;
      case OS_WINDOWS:
        openWindowsFileWithApplication(f);
        break;
      case OS_LINUX:
        openLinuxFileWithApplication(f);
        break;
      default:
        throw new NotSupportedException("Don't know how to launch binary for operating system: " +
                                        System.getProperty("os.name"));
    }
  }

  /**
   * On Windows the installer is run like a binary, while on Mac and Linux it is handed to the
   * desktop's opener as a document would be.
   */
  public static void launchInstaller(File f) throws Throwable {
    switch (_os) {
      case OS_MAC:
        openMacFileWithApplication(f);
        break;
      case OS_WINDOWS:
        launchWindowsBinary(f);
        break;
      case OS_LINUX:
        openLinuxFileWithApplication(f);
        break;
      default:
        throw new NotSupportedException("Don't know how to launch binary for operating system: " +
                                        System.getProperty("os.name"));
    }
  }

  // ------------------------------------------------------------------------
  // Private Methods
  // ------------------------------------------------------------------------

  private static void launchWindowsBinary(File exe) throws Throwable {
    String[] cmd = new String[3];
    cmd[0] = "cmd";
    cmd[1] = "/C";
    // The quotes keep a path that contains spaces as one argument for cmd.
    cmd[2] = "\"" + exe.getAbsolutePath() + "\"";
    executePlatformCommand(cmd);
  }

  private static void openWindowsFileWithApplication(File f) throws Throwable {
    String[] cmd = new String[3];
    cmd[0] = "cmd";
    cmd[1] = "/C";
    // 'start' takes the first quoted argument as the window title
    cmd[2] = "start \"\" \"" + f.getAbsolutePath() + "\"";
    executePlatformCommand(cmd);
  }

  private static void launchMacBinary(File exe) throws Throwable {
    String[] cmd = new String[1];
    cmd[0] = exe.getAbsolutePath();
    executePlatformCommand(cmd);
  }

  private static void openMacFileWithApplication(File f) throws Throwable {
    String[] cmd = new String[2];
    cmd[0] = "open";
    cmd[1] = f.getAbsolutePath();
    executePlatformCommand(cmd);
  }

  private static void launchLinuxBinary(File exe) throws Throwable {
    String[] cmd = new String[1];
    cmd[0] = exe.getAbsolutePath();
    executePlatformCommand(cmd);
  }

  private static void openLinuxFileWithApplication(File f) throws Throwable {
    String[] cmd = new String[2];
    cmd[0] = "xdg-open";
    cmd[1] = f.getAbsolutePath();
    executePlatformCommand(cmd);
  }

  private static void executePlatformCommand(String[] cmd) throws Throwable {
    // The returned Process is neither waited on nor read, so exit status and output are discarded.
    Runtime.getRuntime().exec(cmd);
  }

}
