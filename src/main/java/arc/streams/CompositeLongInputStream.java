package arc.streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This stream takes in a list of input streams and presents
 * them as one consecutive stream, virtually concatenating
 * the underlying streams.
 */
public class CompositeLongInputStream extends LongInputStream
{
    private List<LongInputStream> _streams;

    private long _offset;
    private long _length;

    private int _sidx;
    private long _soff;
    private long _slen;

    private LongInputStream _cs;
    
    public CompositeLongInputStream() {
        this(null);
    }
    
    /**
     * Create a composite of the given streams. The streams are read in sequence of the List.
     * @param streams the list of sub streams
     */
    public CompositeLongInputStream(List<LongInputStream> streams) {
        _streams = streams;
        _offset = 0;
        // _length will be computed in computeLength()
        _sidx = 0;
        // A negative offset means no sub stream is current yet; computeLength replaces it once a
        // first stream is seen.
        _soff = -1; // to indicate not started yet
        _slen = -1;
        _cs = null;

        computeLength();
    }

    public CompositeLongInputStream(int nbStreams) {
        this(new ArrayList<LongInputStream>(nbStreams));
    }

    public void add(LongInputStream is) {
        if (_streams == null) {
            _streams = new ArrayList<LongInputStream>();
        }
        _streams.add(is);

        computeLength();
    }
    
    /**
     * Compute the size of the stream. This is the sum of all the sub streams lengths.
     * When _streams is null, the _length is 0. An unknown or unbounded sub stream
     * length makes the whole length unknown or unbounded.
     */
    private void computeLength() {
        if (_streams == null) {
            _length = 0;
            return;
        }
        _length = 0;
        for (LongInputStream is : _streams) {
            long len = is.length();
            // Only the first visited stream becomes current, so streams added later never reset a
            // read already in progress.
            if (_cs == null) {
                // while we are visiting the streams.. set the first one as the default
                _cs = is;
                _soff = 0;
                _slen = len;
            }
            // Long.MAX_VALUE marks an unbounded sub stream; stopping here keeps later lengths from
            // being added to it and overflowing.
            if (len == Long.MAX_VALUE) {
                _length = Long.MAX_VALUE;
                break;
            }
            // A length of -1 marks an unknown sub stream and makes the whole length unknown.
            if (len == -1) {
                _length = -1;
                break;
            }
            _length += len;
        }
    }
    
    @Override
    public boolean canSeek() {
        if (_streams == null) {
            return false;
        }
        for (LongInputStream is : _streams) {
            if (!is.canSeek()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public long seek(long offset) throws IOException {
        // Seeking is refused unless every sub stream can seek, because the target may lie in any
        // of them.
        if (!canSeek()) {
            return _offset;
        }
        
        long off = 0;
        int sidx = 0;
        for (LongInputStream is : _streams) {
            long length = is.length();
            // The offset lands in the first stream whose end lies past it. For lengths 10 and 5,
            // offset 12 selects the second stream at sub offset 2.
            if (offset < off + length) {
                _sidx = sidx;
                _soff = offset - off;
                _slen = length;
                _cs = is;
                _cs.seek(_soff);
                break;
            }
            sidx ++;
            off += length;
        }
        if (sidx < _streams.size()) {
            _offset = offset;
            // _sidx, _soff and _cs have been set already in the loop above
        } else {
            // seeked past the end of the composite stream: all the known streams are virtually consumed.
            _offset = length();
            // With no current stream, read returns -1 from now on.
            _cs = null;
        }

        return _offset;
    }

    @Override
    public long position() {
        return _offset;
    }

    @Override
    public long remaining() {
        return _length - _offset;
    }

    @Override
    public long length() {
        return _length;
    }

    @Override
    public int read() throws IOException {
        if (_cs == null) {
            return -1;
        }
        
        int r;
        // The end of the current (possibly empty) stream moves on to the next one.
        while ((r = _cs.read()) == -1) {
            moveToNextStream();
            if (_cs == null) {
                return -1;
            }
        }
        _soff ++;
        _offset ++;

        checkAndMoveToNextStream();

        return r;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        if (_cs == null) {
            return -1;
        }

        int r;
        while ((r = _cs.read(b, offset, length)) == -1) {
            moveToNextStream();
            if (_cs == null) {
                return -1;
            }
        }
        _soff += r;
        _offset += r;

        checkAndMoveToNextStream();

        return r;
    }

    /**
     * Once the current stream is fully consumed, moves on to the next one.
     */
    private void checkAndMoveToNextStream() throws IOException {
        // check if we reached the end of current stream and move to the next 
        if (_soff == _slen) {
            moveToNextStream();
        }
    }

    /**
     * Moves to the start of the next stream. After a seek, that stream may have been read before.
     */
    private void moveToNextStream() throws IOException {
        _sidx ++;
        _soff = 0;
        if (_sidx < _streams.size()) {
            _cs = _streams.get(_sidx);
            _slen = _cs.length();
            if (_slen > 0 && _cs.canSeek()) {
                _cs.seek(0);
            }
        } else {
            _cs = null;
        }
    }

    @Override
    public void close() throws IOException {
        if (_streams == null) {
            return;
        }
        for (LongInputStream is : _streams) {
            is.close();
        }
        _cs = null;
        _streams = null;
    }
}
