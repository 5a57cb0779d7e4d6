package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output twin of LongFilterInputStream: every write, flush and close is forwarded to the
 * wrapped stream.
 */
public class LongFilterOutputStream extends LongOutputStream {

    private final OutputStream _delegate;

    public LongFilterOutputStream(OutputStream delegate) {
        _delegate = delegate;
    }

    @Override
    public void write(int b) throws IOException {
        _delegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The array is forwarded whole, not byte by byte as FilterOutputStream does.
        _delegate.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        _delegate.flush();
    }

    @Override
    public void close() throws IOException {
        // Closes the wrapped stream; NonCloseOutputStream changes this.
        _delegate.close();
    }
}
