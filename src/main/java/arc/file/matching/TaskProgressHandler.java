/*
 * Receives progress callbacks for a task on a file: begin, completed with counts, and end, each of
 * which can throw.
 */
package arc.file.matching;

import java.io.File;

public interface TaskProgressHandler {
    public void begin(File file) throws Throwable;

    public void completed(long increment, long currentSize, long iters)
            throws Throwable;

    public void end() throws Throwable;
}
