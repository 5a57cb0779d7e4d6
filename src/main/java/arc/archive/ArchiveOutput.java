package arc.archive;

import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.streams.StreamCopy;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract class which provides an API for common archivers such as tar,
 * zip...
 * 
 *
 */
public abstract class ArchiveOutput {

    /**
     * The marker type given to begin() by addDirectory(), with a size of 0 and no content.
     */
    public static final String DIRECTORY_TYPE = "//DIRECTORY//";

    /**
     * The minimum number of entries that an archive can support.
     * 
     * @return The minimum number of entries.
     */
    public abstract long min();

    /**
     * The maximum number of entries that an archive can support.
     * 
     * @return The maximum number of entries.
     */
    public abstract long max();

    /**
     * Convert a path to a file path in the archive by replacing backslashes
     * with forward slashes.
     * 
     * @param path
     *            The path.
     * @return The adapted file path.
     */
    public static String filePath(String path) {
        // For example "dir\\file.txt" becomes "dir/file.txt".
        String spath = path.replace('\\', '/');
        return spath;
    }

    /**
     * Add an embedded entry with the content of the given stream, using the
     * given name for its position in the archive.
     * 
     * @param type
     *            The MIME type of the data.
     * @param name
     *            The name of the data.
     * @param content
     *            An LongInputStream for the data.
     * @throws Throwable
     */
    public void add(String type, String name, LongInputStream content)
            throws Throwable {
        // Both arguments are read before any bytes are copied, so the declared size and the copy
        // length are the same value.
        begin(type, name, content.remaining());
        StreamCopy.copy(content, stream(), content.remaining());
        end();
    }

    /**
     * Add an embedded entry with the content of the given stream, using the
     * given name for its position in the archive.
     * 
     * @param type
     *            The MIME type of the data.
     * @param name
     *            The name of the data.
     * @param content
     *            An InputStream for the content of the data.
     * @param length
     *            The length of the content of the data.
     * @throws Throwable
     */
    public void add(String type, String name, InputStream content,
            long length) throws Throwable {

        // Every entry follows the same sequence: begin(), write to stream(), end().
        begin(type, name, length);
        StreamCopy.copy(content, stream(), length);
        end();
    }

    /**
     * Add an empty directory to the archive.
     * 
     * @param name
     *            The name of the data.
     * @throws Throwable
     */
    public void addDirectory(String name) throws Throwable {
        begin(DIRECTORY_TYPE, name, 0);
        end();
    }

    /**
     * Add a {@link File} as an embedded entry in the archive, using the given
     * name for its position in the archive.
     * 
     * @param type
     *            The MIME type of the data.
     * @param name
     *            The name of the data.
     * @param f
     *            The file to add.
     * @throws Throwable
     */
    public void add(String type, String name, File f) throws Throwable {
        // The file stream is closed even when adding the entry fails.
        LongFileInputStream is = new LongFileInputStream(f);
        try {
            add(type, name, is);
        } finally {
            is.close();
        }
    }

    /**
     * Get an array of MIME types supported by this archive.
     * 
     * @return Types that are supported.
     */
    public abstract String[] mimeTypes();

    /**
     * Close the archive and free resources. Failure to call this method will
     * almost certainly result in an invalid archive.
     * 
     * @throws Throwable
     */
    public void close() throws Throwable {
    }

    /**
     * Begin an entry.
     * 
     * @param type
     *            The mime type of the entry
     * @param name
     *            The name of the file
     * @param size
     *            The size of the file (may be unknown, -1)
     * @throws Throwable
     */
    public abstract void begin(String type, String name, long size)
            throws Throwable;

    /**
     * Method to facilitate writing to the archive without relying on having
     * files or input stream sources.
     * 
     * @return
     */
    public abstract OutputStream stream();

    /**
     * End an archive entry.
     * 
     * @throws Throwable
     */
    public abstract void end() throws Throwable;

}
