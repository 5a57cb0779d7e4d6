package arc.file.matching;

import arc.streams.StreamCopy;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Interface to represent the consumers input to require files.
 * 
 * 
 */
public interface ConsumerInput {
    public File sourceRoot() throws Throwable;

    public List<File> sourceFiles() throws Throwable;

    /**
     * Writes the input to the stream, passing the abort check to the copy.
     */
    public boolean copyTo(OutputStream out, StreamCopy.AbortCheck ac)
            throws Throwable;

    public long csum();
}
