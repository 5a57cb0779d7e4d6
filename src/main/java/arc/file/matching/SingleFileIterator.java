/*
 * Yields one file exactly once: next returns it and clears the field, after which hasNext is false
 * and peek returns null. Only offset zero can be peeked. Marking calls are ignored, and a clone
 * taken before next keeps the file.
 */
package arc.file.matching;

import java.io.File;

/**
 * Utility class to facilitate the use of a construct on a single file.
 * 
 */
public class SingleFileIterator implements FileIterator, Cloneable {

    public SingleFileIterator(File f) {
        _file = f;
    }

    public boolean hasNext() {
        if (_file == null) {
            return false;
        }
        return true;
    }

    public File next() {
        if (_file == null) {
            return null;
        }
        File f = _file;
        _file = null;
        return f;
    }

    public File peek(int ahead) {
        if (ahead == 0) {
            return _file;
        }
        return null;
    }

    public void processed(File f) {
    }

    public void addFile(File file) {
    }

    public boolean hasProcessed(File f) {
        return false;
    }

    public void reset() {
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private File _file;
}
