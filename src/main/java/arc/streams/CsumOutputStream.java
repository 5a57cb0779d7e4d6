/*
 * Forwards writes to the wrapped stream and folds the same bytes into a checksum, a CheckSum
 * unless one is given. csum() then covers everything written.
 */
package arc.streams;

import arc.utils.CheckSum;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Checksum;

public class CsumOutputStream extends OutputStream
{
    private OutputStream _os;
    private Checksum _csum;
    
    public CsumOutputStream(OutputStream os) {
        _os = os;
        _csum = new CheckSum();
    }

    public CsumOutputStream(OutputStream os, Checksum cs) {
        _os = os;
        _csum = cs;
    }

    public long csum() {
        return _csum.getValue();
    }
    
    @Override
    public void write(int b) throws IOException {
        // The checksum is updated only after the write returns, so bytes from a write that throws
        // are not counted.
        _os.write(b);
        _csum.update(b);
    }

    @Override
    public void write(byte[] data, int off, int length) throws IOException {
        _os.write(data, off, length);
        _csum.update(data, off, length);
    }

    @Override
    public void flush() throws IOException {
        _os.flush();
    }

    @Override
    public void close() throws IOException {
        _os.close();
    }
}
