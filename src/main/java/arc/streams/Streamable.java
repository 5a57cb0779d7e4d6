package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that can write its content to an output stream.
 */
public interface Streamable
{
    public void writeToStream(OutputStream out) throws IOException;
}
