/*
 * Reads a stream framed as chunks, each preceded by a 4-byte count decoded by DataIo.readInt, and
 * returns only the chunk payloads. A count of -1 marks the end, and after that every read returns
 * -1. A read loops across chunk boundaries, so it fills the whole request unless the end marker
 * arrives first.
 */
package arc.streams;

import arc.io.DataIo;

import java.io.IOException;
import java.io.InputStream;

public class DechunkInputStream extends InputStream {
    private InputStream _is;
    private boolean     _eos;
    private byte[]      _head;
    /**
     * Payload bytes left in the current chunk; 0 means the next 4 bytes are a header.
     */
    private int         _remain;
    private byte[]      _oneByte;

    public DechunkInputStream(InputStream is) {
        _is      = is;
        _eos     = false;
        _oneByte = null;
        _head    = new byte[4];
        _remain  = 0;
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
        throw new IOException("Not implemented");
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
        while(toread > 0) {
            if (_remain == 0) {
                // The header may arrive in pieces, so reading repeats until all 4 bytes are in; a
                // source end here is an error.
                for (int got = 0; got < 4; got += size) {
                    size = _is.read(_head,got,4 - got);
                    if (size == -1) {
                        throw new IOException(
                            "Unexpected end of (chunked) stream.");
                    }
                }
                _remain = DataIo.readInt(_head,0);
            }
            if (_remain == -1) {
                _eos = true;
                // If some bytes were already copied, their count is returned; e.g. length 10 with
                // 6 still unread gives 4.
                if (length == toread) {
                    return -1;
                }
                return length - toread;
            }
            size = toread;
            if (size > _remain) {
                size = _remain;
            }
            read = _is.read(b,off,size);
            if (read == -1) {
                throw new IOException(
                    "Unexpected end of (chunked) stream.");
            }
            _remain -= read;
            toread -= read;
            off    += read;
        }
        return length;
    }
}
