/*
 * A size-limited stream that also carries its source URL for HasURL callers.
 */
package arc.streams;

import java.io.InputStream;
import java.net.URL;

public class SizedUrlInputStream extends SizedInputStream implements HasURL {
  
  private URL _url;
  
  public SizedUrlInputStream(InputStream in, long size, URL url) {
    super(in, size);
    _url = url;
  }
  
  @Override
  public URL url() {
    return _url;
  }

}
