/*
 * Exposes a UDP input channel through the URLConnection API, using the URL's authority as the
 * channel path.
 */
package arc.network.udp;

import arc.network.udp.io.UdpInputHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UdpUrlConnection extends URLConnection {
    private String _path;

    public UdpUrlConnection(URL url) {
        super(url);
        _path = url.getAuthority();
    }

    public void connect() throws IOException {
    }

    public InputStream getInputStream() throws IOException {
        try {
            return new UdpInputHandler().stream(_path);
        } catch (Throwable t) {
            // Wraps any failure as an IOException, keeping only the message.
            throw new IOException(t.getMessage());
        }
    }
}
