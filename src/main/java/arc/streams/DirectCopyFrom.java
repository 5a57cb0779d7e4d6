/*
 * Contract for an object that copies data from an InputStream itself, returning a long.
 */
package arc.streams;

import java.io.IOException;
import java.io.InputStream;

public interface DirectCopyFrom {
  long copyFrom(InputStream src)throws IOException;
}
