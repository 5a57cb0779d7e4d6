/*
 * Forwards each LongInputStream operation to a wrapped stream so that subclasses can override just
 * the calls they change. Members not overridden here, such as hasModificationTime, hasCheckSum,
 * store and performanceHints, still use this object's own inherited fields, while setters such as
 * setModificationTime and setType write through to the delegate.
 */
package arc.streams;

import java.io.File;
import java.io.IOException;

/**
 * The LongFilterInputStream class contains some other input stream, which it
 * uses as its basic source of data, possibly transforming the data along the
 * way or providing additional functionality. The class LongFilterInputStream
 * itself simply overrides all base class methods wrapping from provided stream.
 * Sub-classes of LongFilterInputStream may further override some of these
 * methods and may also provide additional methods and fields.
 */

public class LongFilterInputStream extends LongInputStream {
    /**
     * Also closed by close(), so this filter owns the delegate's lifetime.
     */
    private final LongInputStream _delegate;

    public LongFilterInputStream(LongInputStream delegate) {
        _delegate = delegate;
    }

    @Override
    public long remaining() {
        return _delegate.remaining();
    }

    @Override
    public long length() {
        return _delegate.length();
    }

    @Override
    public boolean isSizedStream() {
        return _delegate.isSizedStream();
    }

    @Override
    public boolean hasData() {
        return _delegate.hasData();
    }

    /**
     * Asks the delegate directly rather than deriving the value from remaining() as the base class
     * does.
     */
    @Override
    public int available() throws IOException {
        return _delegate.available();
    }

    @Override
    public boolean canSeek() {
        return _delegate.canSeek();
    }

    @Override
    public boolean canDuplicate() {
        return _delegate.canDuplicate();
    }

    /**
     * Returns the delegate's own duplicate, which is not wrapped in this filter.
     */
    @Override
    public LongInputStream duplicate() throws Throwable {
        return _delegate.duplicate();
    }

    @Override
    public long seek(long pos) throws IOException {
        return _delegate.seek(pos);
    }

    @Override
    public long position() throws IOException {
        return _delegate.position();
    }

    /**
     * Forwarded directly, so skipped bytes bypass any transformation a subclass adds in read.
     */
    @Override
    public long skip(long n) throws IOException {
        return _delegate.skip(n);
    }

    @Override
    public void setDiscardOnRead() throws Throwable {
        _delegate.setDiscardOnRead();
    }

    /**
     * The delegate's discard loop uses its own available and skip, not this filter's.
     */
    @Override
    public void discard() throws Throwable {
        _delegate.discard();
    }

    @Override
    public int read() throws IOException {
        return _delegate.read();
    }

    /**
     * Routed through this object's three-argument read so that a subclass overriding only that
     * method also covers this call.
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return _delegate.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        _delegate.close();
    }

    @Override
    public void mark(int readlimit) {
        _delegate.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        _delegate.reset();
    }

    @Override
    public boolean markSupported() {
        return _delegate.markSupported();
    }

    @Override
    public long modificationTime() {
        return _delegate.modificationTime();
    }

    @Override
    public void setModificationTime(long time) {
        _delegate.setModificationTime(time);
    }

    @Override
    public String type() {
        return _delegate.type();
    }

    @Override
    public void setType(String type) {
        _delegate.setType(type);
    }

    @Override
    public String typeExt() {
        return _delegate.typeExt();
    }

    @Override
    public void setTypeExt(String type) {
        _delegate.setTypeExt(type);
    }

    @Override
    public boolean isSourcedLocally() {
        return _delegate.isSourcedLocally();
    }

    @Override
    public File file() {
        return _delegate.file();
    }
}
