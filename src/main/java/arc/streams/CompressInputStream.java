/*
 * Produces deflate-compressed bytes on demand by pulling raw data from the wrapped stream through
 * a Deflater. Each read fills a 512-byte chunk into the compressor whenever it needs input, calls
 * finish() once the source reaches its end, and copies compressed output into the caller's array
 * until the request is filled or the compressor has finished. Closing closes the source and then
 * always ends the Deflater, even if that close throws.
 */
package arc.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * Wraps compressing (deflating) of an input stream.
 */
public class CompressInputStream extends InputStream
{
    private InputStream _is;
    private Deflater _compressor;
    private byte[] _data;
    private boolean _eos;
    private byte[] _oneByte;
    
    public CompressInputStream(InputStream is) {
        _is = is;
        _data = new byte[512];
        _compressor = new Deflater();
        _eos = false;
        _oneByte = null;
    }
    
    @Override
    public void close() throws IOException {
        try {
            _is.close();
        } finally {
            _compressor.end();
        }
    }
    
    @Override
    public int available() {
        if (_eos) {
            return 0;
        }
        // This is not a byte count: it only signals that more compressed output may still come
        // before the end of stream.
        return 1;
    }
    
    @Override
    public int read() throws IOException {
        if (_oneByte == null) {
            _oneByte = new byte[1];
        }
        if (read(_oneByte, 0, 1) == -1) {
            return -1;
        }
        return _oneByte[0] & 0xFF;
    }
    
    @Override
    public int read(byte[] b, int off, int length) throws IOException {
        if (_eos) {
            return -1;
        }

        // number of bytes still to deliver
        int toread = length;

        // A request for zero bytes skips the loop and returns 0 without reading the source.
        while (toread > 0) {

            if (_compressor.needsInput()) {
                int chunk = _is.read(_data);
                if (chunk == -1) {
                    // finish the compressed data
                    _compressor.finish();
                } else {
                    _compressor.setInput(_data, 0, chunk);
                }
            }

            int size = _compressor.deflate(b, off, toread);
            toread -= size;
            off += size;

            // The stream ends once the compressor has delivered all of its output.
            if (_compressor.finished()) {
                _eos = true;
                // Returns only what this call produced, e.g. a request for 10 that got 4 bytes
                // before finishing gives toread 6 and returns 4; a call that produced nothing
                // returns -1.
                return (toread == length) ? -1 : length - toread;
            }

            // more read is needed, loop to read some more.
        }
        return length;
    }
}
