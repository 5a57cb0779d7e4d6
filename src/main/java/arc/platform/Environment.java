/*
 * Sets or extends environment variables through the Windows native Environment class; on any other
 * platform set and append do nothing. setExecPath replaces the path variable with the first entry
 * and appends the rest, while addExecPath appends every entry. Both constants name the variable
 * "PATH".
 */
package arc.platform;

public class Environment {

  // ------------------------------------------------------------------------
  // Entries
  // ------------------------------------------------------------------------

  private static final String DEFAULT_PATH = "PATH";
  private static final String WINDOWS_PATH = "PATH";

  // ------------------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------------------

  public static void set(String name, String value) {
    // The native library is loaded before the native call, but whether loading succeeded is not
    // checked here.
    if (Platform.isWindows()) {
      Platform.initialize();
      arc.platform.windows.Environment.set(name, value);
    }
  }

  public static void append(String name, String value) {
    if (Platform.isWindows()) {
      Platform.initialize();
      arc.platform.windows.Environment.append(name, value);
    }
  }

  public static void setExecPath(String[] paths) {
    String pname;
    if (Platform.isWindows()) {
      pname = WINDOWS_PATH;
    } else {
      pname = DEFAULT_PATH;
    }
    // For {"a", "b"} PATH is set to "a" and then "b" is appended; an empty array leaves PATH
    // untouched.
    for (int i=0; i<paths.length; ++i) {
      String path = paths[i];
      if (i == 0) {
        set(pname, path);
      } else {
        append(pname, path);
      }
    }
  }
  public static void addExecPath(String[] paths) {
    String pname;
    if (Platform.isWindows()) {
      pname = WINDOWS_PATH;
    } else {
      pname = DEFAULT_PATH;
    }
    for (int i=0; i<paths.length; ++i) {
      String path = paths[i];
      append(pname, path);
    }
  }
}
