/*
 * Worker loop for each thread the queue starts: it takes operations until next returns null and
 * counts each one as executing. It keeps one buffer, grown to the largest requested size.
 */
package arc.io.chunking;

public class ChunkWriterTask
    implements Runnable 
{   
    private byte[] _data = new byte[Chunker.DEFAULT_BUFFER_SIZE];
    
    public void run()
    {
        for (ChunkCopyOperation cop = ChunkWriterQueue.next(); 
             cop != null; 
              cop = ChunkWriterQueue.next())
        {
            ChunkWriterQueue.beginExecution();
            try {
                if (_data.length < cop.bufferSize()) {
                    _data = new byte[cop.bufferSize()];
                }
                cop.execute(_data);
            } finally {
                ChunkWriterQueue.endExecution();
            }           
        }
    }
}
