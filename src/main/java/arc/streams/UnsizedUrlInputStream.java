package arc.streams;

import java.io.InputStream;
import java.net.URL;

/**
 * Unsized stream that also reports the URL it was read from.
 */
public class UnsizedUrlInputStream extends UnsizedInputStream implements HasURL {

	private URL _url;

	public UnsizedUrlInputStream(InputStream in, URL url) {
		super(in);
		_url = url;
	}

	@Override
	public URL url() {
		return (_url);
	}

}
