/*
 * Extracts a platform-specific executable bundled as a classpath resource under
 * /arc/platform/<os>/ and writes it to a temporary file. It then marks that file executable, runs
 * it with optional arguments and returns its exit status and captured standard output. The
 * two-argument run delegates to the three-argument one with no arguments. The temporary file is
 * deleted in a finally block whether or not the process ran, and the resource stream is closed
 * once copied or when copying fails.
 */
package arc.platform;

import arc.streams.StreamCopy;
import arc.streams.StringOutputStream;
import arc.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EmbeddedExecutable {

  // ------------------------------------------------------------------------
  // Inner Classes
  // ------------------------------------------------------------------------

  public static class Result {
    public Result(int status, String output) {
      exitStatus = status;
      this.output = output;
    }
    public int exitStatus;
    public String output;
  }

  // ------------------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------------------

  public static Result run(String name, long crc) throws Throwable {
    return run(name, null, crc);
  }

  public static Result run(String name, String[] paramArgs, long crc) throws Throwable {
    // On Windows the directory is "windows" and ".exe" is appended to the name; elsewhere the
    // lowercased os.name is the directory as it stands, so "Linux" gives
    // /arc/platform/linux/<name>.
    String os = System.getProperty("os.name").toLowerCase();
    String pdir = "/arc/platform/";
    if (os.startsWith("windows")) {
      pdir += "windows";
      name += ".exe";
    } else {
      pdir += os;
    }
    // These defaults of status 1 and null output are returned when starting or reading the process
    // throws an IOException, which is printed rather than rethrown.
    int exitStatus = 1;
    String output = null;
    InputStream is = EmbeddedExecutable.class.getResourceAsStream(pdir + "/" + name);
    // No resource for this OS and name yields null rather than a Result.
    if (is == null) return null;
    try {
      File exe = File.createTempFile("arc", "exe");
      try {
        FileOutputStream out = new FileOutputStream(exe);
        try {
          StreamCopy.copy(is, out);
          // Clearing the reference stops the outer finally from closing the stream a second time.
          is.close();
          is = null;
        } finally {
          out.close();
        }
        exe.setExecutable(true);
        try {
          StringOutputStream sink = new StringOutputStream(512);
          String[] processArgs;
          // The executable path always comes first and paramArgs follow in order, so {"-v", "x"}
          // becomes [path, "-v", "x"].
          if (paramArgs == null) {
            processArgs = new String[1];
            processArgs[0] = exe.getAbsolutePath();
          } else {
            processArgs = new String[paramArgs.length + 1];
            processArgs[0] = exe.getAbsolutePath();
            for (int i=0; i<paramArgs.length; i++) {
              processArgs[i+1] = paramArgs[i];
            }
          }
          Process process = new ProcessBuilder(processArgs)
              .redirectError(ProcessBuilder.Redirect.DISCARD).start();
          // Reads stdout to its end before waiting for exit; stderr is discarded.
          BufferedInputStream buffered = new BufferedInputStream(process.getInputStream());
          try {
            StreamCopy.copy(buffered, sink);
          } finally {
            buffered.close();
          }
          // Waiting comes only after stdout hits end of stream, so the whole output is in the sink
          // before the exit value is read.
          process.waitFor();
          exitStatus = process.exitValue();
          output = sink.value();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } finally {
        // Runs even when the process failed to start or an exception escapes, so no temporary copy
        // is left behind.
        FileUtil.delete(exe);
      }
    } finally {
      if (is != null) {
        is.close();
      }
    }
    return new Result(exitStatus, output);
  }

}
