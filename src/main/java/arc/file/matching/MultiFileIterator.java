/*
 * Walks a fixed list of files in order, moving one index forward on each next call. A null list
 * behaves as an empty one, and peek(0) returns what next would return. processed, addFile and
 * reset do nothing and hasProcessed always returns false, so no file is skipped. clone is shallow:
 * clones share the list but advance separately.
 */
package arc.file.matching;

import java.io.File;
import java.util.List;

public class MultiFileIterator implements FileIterator, Cloneable {

    private int _idx = 0;
    private List<File> _files;

    public MultiFileIterator(List<File> fs) {
        _files = fs;
    }

    public boolean hasNext() {
        if (_files == null) {
            return false;
        }
        if (_idx >= _files.size()) {
            return false;
        }
        return true;
    }

    public File next() {
        if (_files == null) {
            return null;
        }
        if (_idx >= _files.size()) {
            return null;
        }
        return _files.get(_idx++);
    }

    public File peek(int ahead) {
        if (_files == null) {
            return null;
        }
        int idx = _idx + ahead;
        if (idx >= _files.size()) {
            return null;
        }
        return _files.get(idx);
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
}
