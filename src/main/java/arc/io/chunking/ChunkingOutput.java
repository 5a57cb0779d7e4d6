/*
 * Sink for the chunks: for each chunk, begin, then writes at offsets within that chunk, then end.
 * end also runs when a read or write throws.
 */
package arc.io.chunking;

import java.nio.ByteBuffer;

public interface ChunkingOutput 
{
    void begin(long chunkId)
        throws Throwable;
    
    void write(long chunkId, long offset, ByteBuffer bb)
        throws Throwable;
    
    void end(long chunkId)
        throws Throwable;
    
}
