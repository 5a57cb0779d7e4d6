/*
 * Source that writes named content, with a boxed length and checksum, to an output stream.
 */
package arc.message;

import arc.streams.StreamCopy;

import java.io.OutputStream;

public interface PacketGenerator {
    
    String name();
    Long length();
    Long checkSum();
    
    void generate(final OutputStream os, final StreamCopy.AbortCheck ac) throws Throwable;
    
}
