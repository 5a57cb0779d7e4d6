/*
 * Exposes a URL for an implementation through its url() method.
 */
package arc.streams;

import java.net.URL;

public interface HasURL {
  public URL url();
}
