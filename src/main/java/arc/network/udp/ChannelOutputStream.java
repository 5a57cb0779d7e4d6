package arc.network.udp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects bytes into packets of bufferSize. Bytes stay unsent until the buffer fills or flush is
 * called.
 */
public class ChannelOutputStream extends OutputStream {

    private OutputChannel _c;
    private byte[] _b;
    private int _boff;

    public ChannelOutputStream(OutputChannel c, final int bufferSize) {
        _c = c;
        _b = new byte[bufferSize];
    }

    public void write(int b) throws IOException {
        _b[_boff++] = (byte) b;
        if (_boff == _b.length) {
            _c.send(_b, 0, _b.length);
            _boff = 0;
        }
    }

    public void write(byte[] b, int off, int length) throws IOException {
        // Split up the data into packets of the buffer size - we can do
        // this by filling in the _b array and then sending it
        int remain = length;
        while (remain > 0) {
            int chunk = remain;
            if (chunk > _b.length - _boff) {
                chunk = _b.length - _boff;
            }
            // This only happens when the staging buffer is empty and at least a full packet
            // remains, so the caller's bytes can be sent in place.
            if (chunk == _b.length) {
                // Can send the data without copying it in
                _c.send(b, off, chunk);
            } else {
                System.arraycopy(b, off, _b, _boff, chunk);
                _boff += chunk;
                if (_boff == _b.length) {
                    _c.send(_b, 0, _boff);
                    _boff = 0;
                }
            }
            off += chunk;
            remain -= chunk;
        }
    }

    public void flush() throws IOException {
        if (_boff > 0) {
            _c.send(_b, 0, _boff);
            _boff = 0;
        }
    }

    /**
     * Stops the channel without flushing, so any partial packet still in the buffer is lost.
     */
    public void close() {
        _c.stop();
    }
}
