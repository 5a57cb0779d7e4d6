package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output twin of LongFilterInputStream: every call is forwarded to the wrapped stream. When
 * that stream is a LongOutputStream, seeking is forwarded as well.
 */
public class LongFilterOutputStream extends LongOutputStream {

    private final OutputStream _delegate;

    public LongFilterOutputStream(OutputStream delegate) {
        _delegate = delegate;
    }

    @Override
    public boolean canSeek() {
        if (_delegate instanceof LongOutputStream) {
            return ((LongOutputStream) _delegate).canSeek();
        }
        return false;
    }

    @Override
    public long position() throws IOException {
        if (_delegate instanceof LongOutputStream) {
            return ((LongOutputStream) _delegate).position();
        }
        return super.position();
    }

    @Override
    public void seekTo(long pos) throws IOException {
        if (_delegate instanceof LongOutputStream) {
            ((LongOutputStream) _delegate).seekTo(pos);
        } else {
            super.seekTo(pos);
        }
    }

    @Override
    public void write(int b) throws IOException {
        _delegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        _delegate.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        _delegate.flush();
    }

    @Override
    public void close() throws IOException {
        _delegate.close();
    }
}
