/*
 * Reads a pair of rotating log files as one continuous stream, older file first. The constructor
 * orders the two files by modification time. Reading starts in the older file and, when that runs
 * out, moves to the newer one if it exists. Seek offsets span both files, so any offset beyond the
 * older file's length lands in the newer file.
 */
package arc.streams.log;

import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.streams.LongSeekableStream;
import arc.utils.FileUtil;

import java.io.File;
import java.io.IOException;

public class
LogFileInputStream
        extends LongSeekableStream {

    public LogFileInputStream(File fileA,File fileB) throws Throwable {

        if (fileB.exists()) {

            // A strictly older A is read first; when the times are equal, B is treated as the
            // older file.
            if (FileUtil.lastModified(fileA) < FileUtil.lastModified(fileB)) {

                _older = fileA;
                _newer = fileB;
            }
            else {

                _older = fileB;
                _newer = fileA;
            }
        }
        else {

            // Without B, A is read alone; openNextFile checks again for B once A runs out.
            _older = fileA;
            _newer = fileB;
        }

        _in = new LongFileInputStream(_older);

        _firstFile = true;
    }

    //------------------------------------------------------------------//
    //-- Interface: LongInputStream -------------------------------------//
    //------------------------------------------------------------------//

    public void close() throws IOException {

        if (_in != null) _in.close();
    }

    /**
     * Fills from the current file, then tops up from the newer one in the same call. For example,
     * with len 100 and 30 bytes left in the older file, it reads those 30, then up to 70 from the
     * newer file, and returns their sum. Returns -1 when neither file supplied a byte.
     */
    public int read(byte[] bytes,int off,int len) throws IOException {

        if (_in == null) return(-1);

        int r = _in.read(bytes,off,len);

        if ((r < len) && (openNextFile())) {

            // End-of-file counts as zero bytes, so the second read starts at off and the total
            // stays correct.
            if (r == -1) r = 0;

            int n = _in.read(bytes,off + r,len - r);

            // an empty second file must not reduce the count already read
            if (n > 0) r += n;

            else if (r == 0) r = -1;
        }

        return(r);
    }

    public int read() throws IOException {

        int r = _in.read();

        if ((r == -1) && (openNextFile())) r = _in.read();

        return(r);
    }

    /**
     * -1 tells callers that the number of bytes left is not known.
     */
    public long remaining() { return(-1); }

    //------------------------------------------------------------------//
    //-- Interface: LongSeekableStream ----------------------------------//
    //------------------------------------------------------------------//

    public long length() {

        // The total is the current sizes of both files added together.
        long length = 0;

        length += FileUtil.length(_older);

        length += FileUtil.length(_newer);

        return(length);
    }

    // returns the actual seek position

    public long seek(long to) throws IOException {

        // Takes an absolute offset across both files. For example, with an older file of 1000
        // bytes, to=1200 opens the newer file at 200 and returns 1200, while to=1000 stays at the
        // end of the older file.
        if (_in == null) throw new IOException("The log has no data");

        if (to > FileUtil.length(_older)) {

            to -= FileUtil.length(_older);

            if ((!FileUtil.exists(_newer)) || (to > FileUtil.length(_newer))) {

                throw new IOException("Attempt to seek past end of log");
            }

            // Reopens only when still reading the older file; if already in the newer one, the
            // open stream is seeked directly.
            if (_firstFile) openFile(_newer);

            long pos = _in.seek(to);

            return(FileUtil.length(_older) + pos);
        }

        // Seeking back into the older file reopens it, which sets _firstFile again so reading
        // later continues into the newer file.
        if (!_firstFile) openFile(_older);

        long pos = _in.seek(to);

        return(pos);
    }

    //------------------------------------------------------------------//
    //-- Private methods ------------------------------------------------//
    //------------------------------------------------------------------//

    private boolean openNextFile() throws IOException {

        // Only one switch is made: once reading the newer file, its end is the end of the log.
        if (!_firstFile) return(false);   // no more files

        if (!FileUtil.exists(_newer)) return(false);

        openFile(_newer);

        return(true);
    }

    private void openFile(File file) throws IOException {

        // The current stream is closed before the new one is opened. If opening fails, only the
        // cause's message survives in the IOException.
        _in.close();

        try { _in = new LongFileInputStream(file); }
        catch (Throwable t) { throw new IOException(t.getMessage()); }

        // File.equals compares paths, so _firstFile records which of the two files _in is now
        // reading.
        if (file.equals(_older)) _firstFile = true;

        else _firstFile = false;
    }

    private File			_older;
    private File			_newer;
    private LongInputStream	_in;
    private boolean			_firstFile;
}
