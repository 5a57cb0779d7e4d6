/*
 * Passes reads through to a wrapped LongInputStream and feeds every byte it returns into a
 * Checksum while counting those bytes. After reading, csum() and amountRead() describe exactly the
 * data consumed through this object. The default checksum is a CheckSum. Position, length,
 * remaining and available all come from the wrapped stream. Closing closes the wrapped stream
 * unless setPropagateClose(false) was called.
 */
package arc.streams;

import arc.utils.CheckSum;

import java.io.IOException;
import java.util.zip.Checksum;

public class CsumInputStream extends LongInputStream
{
    private LongInputStream _in;
    private boolean _close;

    private Checksum _csum;
    
    /**
     * Counts only bytes returned by the two read methods.
     */
    private long _amountRead;
    
    public CsumInputStream(LongInputStream in) {
        _in = in;
        _close = true;
        _csum = new CheckSum();
    }
    
    public CsumInputStream(LongInputStream in, Checksum cs) {
        _in = in;
        _close = true;
        _csum = cs;
    }

    public long csum() {
        return _csum.getValue();
    }
    
    /**
     * Turn off when the wrapped stream must stay open after this wrapper is closed.
     */
    public void setPropagateClose(boolean on) {
        _close = on;
    }

    @Override
    public long position() throws IOException {
        return _in.position();
    }

    @Override
    public int read(byte[] data, int off, int length) throws IOException {
        int r = _in.read(data, off, length);
        // At end of stream (-1) neither the checksum nor the count changes.
        if (r != -1) {
            _csum.update(data, off, r);
            _amountRead += r;
        }
        return r;
    }

    @Override
    public int read() throws IOException {
        int r = _in.read();
        if (r != -1) {
            _csum.update((byte) r);
            _amountRead ++;
        }
        return r;
    }

    @Override
    public int available() throws IOException {
        return _in.available();
    }

    @Override
    public long remaining() {
        return _in.remaining();
    }

    @Override
    public long length() {
        return _in.length();
    }

    public long amountRead() {
        return _amountRead;
    }

    @Override
    public void close() throws IOException {
        if (_close) {
            _in.close();
        }
    }

    @Override
    public boolean isSourcedLocally() {
        return _in.isSourcedLocally();
    }
}
