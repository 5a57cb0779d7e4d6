/*
 * URLConnection whose connect does nothing. Its input stream is fetched from ArchiveInputHandler
 * by the URL's path. Any failure there becomes an IOException that carries only the original
 * message.
 */
package arc.archive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ArchiveUrlConnection extends URLConnection {

    public ArchiveUrlConnection(URL url) {
        super(url);
        _path = url.getPath();
    }

    @Override
    public void connect() throws IOException {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            return new ArchiveInputHandler().stream(_path);
        } catch (Throwable ex) {
            throw new IOException(ex.getMessage());
        }
    }

    private String _path;
}
