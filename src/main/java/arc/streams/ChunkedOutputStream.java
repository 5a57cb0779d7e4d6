package arc.streams;

import arc.io.DataIo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A blocking chunked output stream.
 * The OutputStream run on a single thread and it is not recommended externally
 * synchronized stream sources are used.
 */
public class ChunkedOutputStream extends OutputStream {
    /**
     * Each write goes out as its own chunk: a 4-byte length, then the bytes. close() writes the -1
     * end marker that ChunkedInputStream stops on.
     */
    public ChunkedOutputStream(OutputStream os) {
        _os = os;
    }
    private OutputStream output() throws IOException {
        OutputStream os = _os;
        if (os == null) {
            throw new IOException("Stream has been closed");
        }
        return os;
    }
    public void write(int b) throws IOException {
        OutputStream os = output();
        writeChunkLength(os, 1);
        os.write(b);
    }
    public void write(byte b[], int off, int length) throws IOException {
        OutputStream os = output();
        writeChunkLength(os, length);
        os.write(b, off, length);
    }
    private void writeChunkLength(OutputStream os, int length) throws IOException {
        // write the chunk length
        DataIo.writeInt(_b, 0, length);
        os.write(_b);
    }
    public void close() throws IOException {
        if (_os != null) {
            writeChunkLength(_os, -1);
            _os.close();
            _os = null;
        }
    }
    /**
     * A zero-length chunk carries no data. It is written only while the stream is open and is
     * silently skipped after close.
     */
    public void writeZeroLength() throws IOException {
        // No state checking is done on this
        OutputStream os = _os;
        if (os != null) {
            writeChunkLength(os, 0);
        }
    }

    private byte[] _b = new byte[4];
    private volatile OutputStream _os;
};
