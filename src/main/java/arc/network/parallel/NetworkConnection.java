package arc.network.parallel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents an input/output pair of streams
 */
public abstract class NetworkConnection {
    /**
     * Default network timeout in milliseconds
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT = 120000L;

    /**
     * An input stream
     */
    private InputStream _is;

    /**
     * The output stream
     */
    private OutputStream _os;

    /**
     * The connection keeps the streams it is given and hands them out as they are; close() is left
     * to subclasses, which own the underlying transport.
     */
    public NetworkConnection(InputStream is, OutputStream os) {
        _is = is;
        _os = os;
    }

    /**
     * Returns the input stream
     *
     * @return As above
     */
    public InputStream input() {
        return _is;
    }

    /**
     * Similar to above but for output stream
     *
     * @return As above
     */
    public OutputStream output() {
        return _os;
    }

    /**
     * Closes the underlying transport
     */
    public abstract void close() throws IOException;
}
