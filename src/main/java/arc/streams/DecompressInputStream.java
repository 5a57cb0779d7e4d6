/*
 * Inflates zlib-compressed data from the wrapped stream, pulling compressed input in 512-byte
 * pieces whenever the Inflater needs more. A read loops until the request is filled or the source
 * ends. Reaching the source end sets an end flag, so later reads return -1. close ends the
 * Inflater and closes the source.
 */
package arc.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

public class DecompressInputStream extends InputStream {
    private InputStream _is;
    private Inflater    _decompressor;
    private byte[]      _data;
    private boolean     _eos;
    private byte[]      _oneByte;

    public DecompressInputStream(InputStream is) {
        _is           = is;
        _data         = new byte[512];
        _decompressor = new Inflater();
        _eos          = false;
        _oneByte      = null;
    }

    @Override
    public int available() {
        if (_eos) {
            return 0;
        }
        return 1;
    }

    @Override
    public int read() throws IOException {
        if (_oneByte == null) {
            _oneByte = new byte[1];
        }
        if (read(_oneByte,0,1) == -1) {
            return -1;
        }
        // Masks to 0..255 so that a byte value such as -1 is not confused with end of stream.
        return _oneByte[0] & 0xff;
    }

    @Override
    public int read(byte[] b,
                    int    off,
                    int    length) throws IOException {
        int size,read,toread;

        if (_eos) {
            return -1;
        }
        toread = length;
        while (toread > 0) {
            if (_decompressor.needsInput()) {
                read = _is.read(_data);
                if (read == -1) {
                    _eos        = true;
                    if (toread == length) {
                        return -1;
                    } else {
                        // The source ended mid-request, so this reports the bytes inflated so far,
                        // or -1 if there were none.
                        return length - toread;
                    }
                }
                _decompressor.setInput(_data,0,read);
            }
            try {
                size = _decompressor.inflate(b,off,toread);
                toread -= size;
                off    += size;
            } catch (Throwable t) {
                // Any inflater failure, such as malformed data, surfaces as an IOException with
                // the same message.
                throw new IOException(t.getMessage());
            }
        }
        return length;
    }

    @Override
    public void close() throws IOException {
        _eos = true;
        _decompressor.end();
        _is.close();
    }
}
