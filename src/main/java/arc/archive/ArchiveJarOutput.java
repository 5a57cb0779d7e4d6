package arc.archive;

import arc.clock.SystemClock;

import java.io.OutputStream;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * This class provides an implementation of the ArchiveOutput abstract class
 * which is aimed at jar files. Default compression level is 9.
 * 
 *
 */
public class ArchiveJarOutput extends ArchiveOutput {

    public final static String MIME_TYPE = "application/java-archive";

    private JarOutputStream _out;
    private Date _date;

    /**
     * Uses the highest deflate level, 9, unless a level is passed to another constructor.
     */
    public ArchiveJarOutput(OutputStream out) throws Throwable {
        _out = new JarOutputStream(out);
        // Might be worth making this configurable via the constructor
        _out.setLevel(9);
        // The time of construction is taken once and stamped on every entry.
        _date = SystemClock.currentDateAndTime();
    }

    public ArchiveJarOutput(OutputStream out, int level) throws Throwable {
        _out = new JarOutputStream(out);
        _out.setLevel(level);
        _date = SystemClock.currentDateAndTime();
    }

    public ArchiveJarOutput(OutputStream out, Manifest mf) throws Throwable {
        _out = new JarOutputStream(out, mf);
        // Might be worth making this configurable via the constructor
        _out.setLevel(9);
        _date = SystemClock.currentDateAndTime();
    }

    /**
     * Closing the jar stream also writes the central directory, so without it the archive is not
     * complete.
     */
    @Override
    public void close() throws Throwable {
        _out.close();
    }

    @Override
    public void end() throws Throwable {
        _out.closeEntry();
    }

    /**
     * 0 entries
     */
    @Override
    public long min() {
        return 0;
    }

    /**
     * The type is ignored, so a directory needs a name ending in '/' to be stored as one in a jar.
     */
    @Override
    public void begin(String type, String name, long size) throws Throwable {
        JarEntry je = new JarEntry(name);
        je.setTime(_date.getTime());
        // A size of -1 means unknown and is left for the stream to work out.
        if (size > -1) {
            je.setSize(size);
        }
        _out.putNextEntry(je);
    }

    /**
     * The maximum is 2^31 - 1 entries.
     */
    @Override
    public long max() {
        // The limit Integer.MAX_VALUE is 2147483647.
        return Integer.MAX_VALUE;
    }

    @Override
    public OutputStream stream() {
        return _out;
    }

    /**
     * Its a jar
     */
    @Override
    public String[] mimeTypes() {
        return (new String[] { MIME_TYPE });
    }

}
