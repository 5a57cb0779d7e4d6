/*
 * Worker loop that runs ArchiveRunnable tasks handed over one at a time through setTask. It
 * reports each finished task to the ArchiveReader and, on exit, reports that the thread has
 * terminated. Handoff and waiting use this object's monitor.
 */
package arc.archive.ca.impl.io;

import arc.utils.ExceptionReporter;

public class ReaderTask implements Runnable {
    
    private ArchiveReader _ar;
    private ArchiveRunnable _t;
    private boolean _terminated;
    
    public ReaderTask(ArchiveReader ar, ArchiveRunnable t) {
        _ar = ar;
        _t = t;
        _terminated = false;
    }
    
    public synchronized void terminate() {
        _terminated = true;
        notifyAll();
    }
    
    public synchronized void setTask(ArchiveRunnable t) {
        _t = t;
        notifyAll();
    }
    
    /**
     * Blocks until a task is set or terminate is called; the finally clears _t so the same task is
     * never returned twice.
     */
    private synchronized Runnable waitForTask() {
        while (!_terminated) {
            if (_t != null) {
                try {
                    return _t;
                }
                finally {
                    _t = null;
                }
            }
            else {
                try {
                    wait();
                }
                catch (Throwable t) {
                }
            }
        }
        
        // return nothing... we are finished
        if (_t != null) {
            // A task set but not taken before termination is told it did not run.
            _t.didNotRun();
            _t = null;
        }
        
        return null;
    }
    
    @Override
    public void run() {
        
        Runnable t = waitForTask();
        while (t != null) {
            try {
                t.run();
                _ar.completed(this);
                t = waitForTask();
            }
            catch (Throwable tt) {
                ExceptionReporter.unhandledException("Archive Reader", tt);
                break;
            }
        }
        
        // This thread has terminated
        _ar.terminated(this);
    }
}
