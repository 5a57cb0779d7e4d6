package arc.archive.ca.impl.io;

/**
 * Runs the ArchiveWriter's chunk-writing loop on the thread that starts it.
 */
public class WriterTask implements Runnable {

    private ArchiveWriter _aw;
    
    public WriterTask(ArchiveWriter w) {
        _aw = w;
    }
    
    @Override
    public void run() {
        _aw.writeChunks();
    }
}
