/*
 * Rewrites a path so that on Windows each component becomes a legal file name, replacing reserved
 * device names, forbidden characters and a trailing space or dot with underscores. On other
 * platforms components pass through unchanged. Splitting drops empty components, so repeated and
 * trailing separators vanish. A leading drive such as "C:" is kept as is.
 */
package arc.platform;

import java.io.File;
import java.util.StringTokenizer;

public class PlatformFileLint {

  // ------------------------------------------------------------------------
  // Entries
  // ------------------------------------------------------------------------

  public static final String REPLACEMENT = "_";

  // ------------------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------------------

  public static String lint(String path) {
    return lint(path, File.separator);
  }

  public static String lint(String path, String separator) {
    StringBuffer sb = new StringBuffer();
    // The leading separator is tested against File.separator, not the separator argument.
    if (path.startsWith(File.separator)) {
      sb.append(File.separator);
    }
    boolean first = true;
    // Each character of separator is a delimiter and empty tokens are skipped, so "a//b/" comes
    // back as "a/b".
    StringTokenizer st = new StringTokenizer(path, separator);
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      boolean lint = true;
      if (first) {
        first = false;
        // A drive prefix like "C:" in the first position is left alone; linting it would turn the
        // colon into "_".
        if (tok.matches("[a-zA-Z]:")) {
          lint = false;
        }
      } else {
        sb.append(separator);
      }
      if (lint) {
        sb.append(lintFileName(tok));
      } else {
        sb.append(tok);
      }
    }
    return sb.toString();
  }

  // ------------------------------------------------------------------------
  // Private Methods
  // ------------------------------------------------------------------------

  private static String lintFileName(String name) {
    if (Platform.isWindows()) {
      return lintFileNameForWindows(name);
    } else {
      return name;
    }
  }
  private static final String[] WINDOWS_RESERVED_NAMES = {
    "CON", "PRN", "AUX", "NUL",
    "COM1", "COM2", "COM3", "COM4",
    "COM5", "COM6", "COM7", "COM8",
    "COM9",
    "LPT1", "LPT2", "LPT3", "LPT4",
    "LPT5", "LPT6", "LPT7", "LPT8",
    "LPT9"
  };

  private static String lintFileNameForWindows(String name) {
    // 1. Reserved words
    for (String reserved : WINDOWS_RESERVED_NAMES) {
      // Matching is exact and case-sensitive, so "con" and "CON.txt" pass; a match becomes
      // underscores of the same length, e.g. "COM1" becomes "____".
      if (name.equals(reserved)) {
        String linted = "";
        for (int i=0; i<name.length(); ++i) {
          linted += "_";
        }
        return linted;
      }
    }
    // 2. Bad characters and '.' and ' ' at right
    String linted = name.replaceAll("[<>:\"/\\|?*\\x00-\\x1F]", REPLACEMENT);
    // Only one trailing character is handled per check, space before dot: "a." becomes "a_", and
    // "x. " becomes "x._".
    if (linted.endsWith(" ")) {
      linted = linted.substring(0, linted.length()-1);
      linted += REPLACEMENT;
    }
    if (linted.endsWith(".")) {
      linted = linted.substring(0, linted.length()-1);
      linted += REPLACEMENT;
    }
    return linted;
  }
}
