/*
 * Writes a log that alternates between two files. Bytes go to the current file while a running
 * count is kept. When a flush finds the count at or above the maximum, the other file is truncated
 * and becomes current. On start, the more recently modified file is reopened for appending unless
 * it is already full. Each opened file is registered with StreamMonitor and unregistered when
 * closed.
 */
package arc.streams.log;

import arc.streams.StreamMonitor;
import arc.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class
LogFileOutputStream
        extends OutputStream {

    public LogFileOutputStream(File fileA,File fileB,long maxLength)
            throws IOException {

        _fileA = fileA;

        _fileB = fileB;

        _maxlen = maxLength;

        _os = null;

        setInitialFile();
    }

    public synchronized void setMaxLength(long maxLength) { _maxlen = maxLength; }

    //------------------------------------------------------------------//
    //-- Interface: OutputStream ----------------------------------------//
    //------------------------------------------------------------------//

    public void close() throws IOException {

        StreamMonitor.close(_sid,this,_current);

        _os.close();
    }

    public synchronized void flush() throws IOException {

        _os.flush();

        // Rotation is checked only on flush, so a file can pass the maximum by whatever was
        // written since the last flush; Log flushes after every line.
        if (_length >= _maxlen) swapFiles();
    }

    public synchronized void write(byte[] bytes) throws IOException {

        _os.write(bytes);

        _length += bytes.length;
    }

    public synchronized void write(byte[] bytes,int off,int len) throws IOException {

        _os.write(bytes,off,len);

        _length += len;
    }

    public synchronized void write(int ch) throws IOException {

        _os.write(ch);

        ++_length;
    }

    private void setInitialFile() throws IOException {

        if (FileUtil.exists(_fileB)) {

            // A strictly newer A becomes current; when the times are equal, B is taken.
            if (FileUtil.lastModified(_fileA) > FileUtil.lastModified(_fileB)) {

                _current = _fileA;
            }
            else _current = _fileB;
        }
        else _current = _fileA;

        long length = FileUtil.length(_current);

        // A full current file triggers an immediate swap, which truncates the other file. _os is
        // still null here, so swapFiles skips the close step.
        if (length >= _maxlen) swapFiles();

        else {

            _length = length;

            // Opened in append mode, so existing content is kept and the count starts from the
            // file's current length.
            _os = new FileOutputStream(_current.getAbsolutePath(),true);

            _sid = StreamMonitor.open(this,_current);
        }
    }

    private void swapFiles() throws IOException {

        if (_os != null) {

            StreamMonitor.close(_sid,this,_current);

            _os.close();
        }

        // Compares by identity, which works because _current always holds one of the two stored
        // File objects.
        if (_current == _fileA) _current = _fileB;

        else _current = _fileA;

        _length = 0;

        // Opened without append, so the file is truncated and its earlier content is discarded.
        _os = new FileOutputStream(_current.getAbsolutePath(),false);

        _sid = StreamMonitor.open(this,_current);
    }

    private File			_fileA;
    private File			_fileB;
    private long			_maxlen;
    private File			_current;
    private long			_length;
    private OutputStream	_os;
    private long			_sid;
}
