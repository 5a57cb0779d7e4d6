package arc.streams;

import arc.io.DataIo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A blocking chunked input stream accepting a maximum length.
 * The InputStream run on a single thread and it is not recommended externally
 * synchronized stream sources are used.
 */
public class ChunkedInputStream extends InputStream {
    /**
     * Reads a sequence of chunks, each a 4-byte length followed by that many bytes. A length of -1
     * marks the end.
     */
    public ChunkedInputStream(InputStream is) {
        this(is, Long.MAX_VALUE);
    }
    /**
     * maxOffset counts the 4-byte headers as well as the data. It is checked only at chunk
     * boundaries, where reaching it ends the stream.
     */
    public ChunkedInputStream(InputStream is, long maxOffset) {
        _is = is;
        _remain = 0;
        _maxOffset = maxOffset;
    }
    public long offset() {
        return _offset;
    }
    public int available() throws IOException {
        if (_remain == -1) {
            return 0;
        }
        // check if we can do a block read
        if (_remain == 0) {
            // we need to read the next block
            _remain = nextChunkLength();
            if (_remain == -1) {
                return 0;
            }
        }
        return _remain;
    }
    public int read() throws IOException {
        if (_remain == -1) {
            return -1;
        }
        while (_remain == 0) {
            // we need to read the next block (skipping zero-length ones)
            _remain = nextChunkLength();
            if (_remain == -1) {
                return -1;
            }
        }
        // read the byte
        int b = _is.read();
        if (b != -1) {
            --_remain;
            ++_offset;
        }
        return b;
    }
    public int read(byte b[], int off, int length) throws IOException {
        if (_remain == -1) {
            return -1;
        }
        while (_remain == 0) {
            // we need to read the next block (skipping zero-length ones)
            _remain = nextChunkLength();
            if (_remain == -1) {
                return -1;
            }
        }
        // read the bytes
        int chunk = length;
        if (chunk > _remain) {
            chunk = _remain;
        }
        int nr = _is.read(b, off, chunk);
        _remain -= nr;
        _offset += nr;
        return nr;
    }
    private int nextChunkLength() throws IOException {
        // Check if we are done ?
        if (_offset >= _maxOffset) {
            return -1;
        }
        // read the next length
        StreamUtil.readFully(_is, _b);
        int cl = DataIo.readInt(_b, 0);
        // -1 is the end marker; any other negative length is rejected.
        if (cl < -1) {
            throw new IOException("Invalid chunk length found (at offset=" + _offset + "): " + cl);
        }
        _offset += 4;
        if (cl == -1) {
            _eof = true;
        }
        return cl;
    }
    /**
     * Drains the rest of the chunks before closing so the wrapped stream is left past the end
     * marker. An EOFException while draining is taken as the end.
     */
    public void close() throws IOException {
        if (!_eof) {
            try {
                // skip the current chunk
                if (_remain > 0) {
                    StreamUtil.skipFully(_is, _remain);
                    _offset += _remain;
                    _remain = 0;
                }
                // skip each chunk until EOF
                while (!_eof) {
                    int remain = nextChunkLength();
                    if (remain == -1) {
                        break;
                    }
                    StreamUtil.skipFully(_is, remain);
                    _offset += remain;
                }
            } catch (EOFException eof) {
                // assume we've hit the end instead
                _eof = true;
            }
        }
        if (_is !=null) {
            _is.close();
            _is = null;
        }
    }

    private byte[] _b = new byte[4];
    private InputStream _is;
    private int _remain;
    private long _offset;
    private long _maxOffset;
    private boolean _eof;
};
