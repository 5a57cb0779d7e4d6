/*
 * Echoes each byte written to standard output as a char while forwarding it unchanged to the
 * wrapped stream.
 */
package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

public class DebugPrintStream extends OutputStream
{
    private OutputStream _ps;

    public DebugPrintStream(OutputStream ps) {
        _ps = ps;
    }

    @Override
    public void write(int ch) throws IOException {
        System.out.print((char) ch);
        _ps.write(ch);
    }
}
