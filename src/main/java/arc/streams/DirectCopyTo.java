/*
 * Contract for an object that writes its own data to an OutputStream, optionally consulting a
 * StreamCopy.AbortCheck.
 */
package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

public interface DirectCopyTo {
  public long copyTo(OutputStream dest) throws IOException;
  public long copyTo(OutputStream          dest,
		     StreamCopy.AbortCheck check) throws IOException;
}
