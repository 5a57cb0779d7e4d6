package arc.file.matching;

import java.io.File;

/**
 * Simple interface to be provided to class constructs that are assembling a
 * fileset.
 * 
 * 
 */
public interface FileIterator {
    /**
     * Shared by the single, multi and directory iterators used to match constructs.
     */
    public boolean hasNext();

    public File peek(int ahead);

    public File next();

    public void processed(File file);

    public void addFile(File file);

    public boolean hasProcessed(File file);

    public void reset();

    public Object clone() throws CloneNotSupportedException;
}
