/*
 * Source for the chunks: length fixes the chunk count, and read fills buffers at given offsets.
 */
package arc.io.chunking;

import java.nio.ByteBuffer;

public interface ChunkingInput 
{        
    long length()
        throws Throwable;

    void read(long offset, ByteBuffer bb)
        throws Throwable;

}
