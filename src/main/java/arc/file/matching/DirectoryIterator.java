package arc.file.matching;

import arc.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Iterates over child files of a directory.
 * 
 * If term processed is used in the context of this iterator, it indicates the
 * file has been combined with another file and or directory in a fileset such
 * that it cant be processed individually.
 * 
 * 
 */
public class DirectoryIterator implements FileIterator, Cloneable {

    /**
     * Prepare the iterator for iterating over the specified directory.
     * 
     * Gathers all the handles and sorts by name.
     * 
     * @param dir
     *            Directory to iterate over.
     */
    public DirectoryIterator(File dir) throws IOException {
        // A null listing means the directory could not be read, so it becomes an IOException.
        _files = FileUtil.listFiles(dir);
        if (_files == null) {
            throw new IOException(
                    "Could read directory (unspecified I/O error has occurred): "
                            + dir);
        }
        _processed = new ArrayList<Integer>();
        /*
         * Sort all the handles by name. This ensures consistent ordering of
         * files, even on platforms that do not observe alpha ordering as their
         * default mechanism for reading in file structures.
         */
        Arrays.sort(_files, 0, _files.length, new Comparator<File>() {
            public int compare(File first, File second) {
                return first.getName().compareTo(second.getName());
            }
        });
    }

    /**
     * Allows a client to view ahead a specified number of files in the
     * collection.
     * 
     * If the offset is past the end of the collection return null.
     */
    public File peek(int ahead) {
        // Processed marks are ignored, so this can return a file that next() would skip. peek(0)
        // is the file at the cursor.
        int off = _idx + ahead;
        if (off < _files.length) {
            return _files[off];
        }
        return null;
    }

    /**
     * Indicates if the directory has more unprocessed files.
     * 
     * Presumes file handles are sorted
     * 
     * @return True if there are other files to be processed.
     */
    public boolean hasNext() {
        // Files before the cursor are never considered again, even if they are unprocessed.
        for (int i = _idx; i < _files.length; i++) {
            if (!_processed.contains(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the next file from the directory.
     * 
     * @return The next unprocessed file, or null if there is none.
     */
    public File next() {
        // Skips processed files, moving the cursor past them.
        while (_idx < _files.length) {
            File f = _files[_idx++];
            if (!hasProcessed(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Has the given file handle been marked as processed.
     * 
     * @param file
     *            File to assert.
     * @return True if the file is marked as processed.
     */
    public boolean hasProcessed(File file) {
        // Matches by File.equals, meaning by path. A file not in the listing is never reported as
        // processed.
        for (int i = 0; i < _files.length; i++) {
            if (_files[i].equals(file)) {
                if (_processed.contains(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mark the given file as being processed by index.
     * 
     * @param idx
     *            Index of the file to be processed.
     */
    private void processed(int idx) {
        // Each index is recorded at most once.
        if (!_processed.contains(idx)) {
            _processed.add(idx);
        }
    }

    /**
     * Mark the given file as being processed by handle.
     * 
     * @param file
     *            File handle.
     */
    public void processed(File file) {
        // Only the first entry with an equal path is marked. Unknown files are ignored.
        for (int i = 0; i < _files.length; i++) {
            if (_files[i].equals(file)) {
                processed(i);
                break;
            }
        }
    }

    /**
     * Adds the given file to the collection.
     */
    public void addFile(File file) {
        /*
         * Copy underlying array to avoid mid-array caching (in the case that
         * this construct is cloned and played).
         */
        File[] extended = new File[_files.length + 1];
        // The new file goes last and is not sorted into name order.
        extended[_files.length] = file;
        System.arraycopy(_files, 0, extended, 0, _files.length);
        _files = extended;
    }

    /**
     * Reset the iterator back to the beginning of the directory (effectively
     * clears interim state marks).
     * 
     * No clean up.
     */
    public void reset() {
        // Files added by addFile stay in the listing.
        _idx = 0;
        _processed = new ArrayList<Integer>();
    }

    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: it keeps its own cursor but shares the processed list until either
        // side calls reset.
        return super.clone();
    }

    private int _idx = 0;
    private File[] _files;
    private List<Integer> _processed;
}
