/*
 * Represents one unit of message content: a typed input stream with a byte length, plus an
 * optional id, name, metadata, character encoding and modify time. The constructor can wrap the
 * stream so it compresses or inflates the data, and takes the length from the stream when none is
 * given. discard() drains unread data within a time limit before closing the stream. copyTo()
 * writes the stream to an output and then tells registered copy listeners whether the copy
 * succeeded or failed.
 */
package arc.message;

import arc.clock.SystemClock;
import arc.streams.LongInputStream;
import arc.streams.StreamCopy;
import arc.streams.UnsizedInputStream;
import arc.utils.Compress;
import arc.xml.XmlWriter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class Packet {

    /**
     * Values for typeType; the type string is read as a MIME type or a URI.
     */
    public static final int TYPE_MIME = 1;
    public static final int TYPE_URI = 2;

    /**
     * Values for cmode, which the main constructor reads to choose how to wrap the stream.
     */
    public static final int MODE_UNCOMPRESSED = 1;
    public static final int MODE_COMPRESS = 2;
    public static final int MODE_DECOMPRESS = 3;

    /**
     * Time limit that discard() with no argument passes to discard(long).
     */
    public static final long DEFAULT_DISCARD_TIMEOUT = 1000;  // 1 second

    private String _id;
    private String _name;
    private int _typet;
    private String _type;
    private LongInputStream _in;
    private long _length;
    /**
     * Long.MIN_VALUE means there is no modify time; hasModifyTime() tests for exactly this value.
     */
    private long _modifyTime = Long.MIN_VALUE;
    private Object _meta;
    private int _cmode;
    private String _characterEncoding;
    private List<PacketCopyListener> _pcl;
    
    public Packet(int typeType, String type)
            throws Throwable {
        this(typeType, type, null, MODE_UNCOMPRESSED);
    }

    public Packet(int typeType, String type, LongInputStream in)
            throws Throwable {
        this(typeType, type, in, MODE_UNCOMPRESSED);
    }

    public Packet(int typeType, String type, LongInputStream in, int cmode)
            throws Throwable {
        this(typeType, type, in, -1, cmode);
    }

    /**
     * The modify time is read from the stream as passed in, before any compress or inflate wrapper
     * hides it. A length of -1 means the length is taken from the final stream; with a null
     * stream, the length stays as passed in.
     */
    public Packet(int typeType, String type, LongInputStream in, long length, int cmode)
            throws Throwable {
        if (in != null && in.hasModificationTime()) {
            _modifyTime = in.modificationTime();
        }
        switch (cmode) {
            case MODE_COMPRESS:
                in = Compress.deflate(in);
                break;
            case MODE_DECOMPRESS:
                in = new UnsizedInputStream(new InflaterInputStream(in));
                break;
            case MODE_UNCOMPRESSED:
            default:
                break;
        }
        _in = in;
        _length = length;
        if (_in != null) {
            _in.setType(type);
            if (_length == -1) {
                _length = _in.length();
            }
        }
        _typet = typeType;
        _type = type;
        _meta = null;
        _id = null;
        _cmode = cmode;
        _characterEncoding = null;
    }

    public String id() {
        return _id;
    }

    /**
     * Numeric ids are kept as decimal strings, so 42 is stored as "42".
     */
    public void setId(long id) {
        setId(String.valueOf(id));
    }

    public void setId(String id) {
        _id = id;
    }
    
    public String name() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public int typeType() {
        return _typet;
    }

    public String type() {
        return _type;
    }

    /**
     * Returns null when the packet has no stream, for example after discard() or release().
     */
    public String typeExt() {
        if(_in == null) {
            return null;
        }
        return _in.typeExt();
    }

    public long length() {
        return _length;
    }

    public LongInputStream stream() throws Throwable {
        return _in;
    }

    public boolean hasModifyTime() {
        return _modifyTime != Long.MIN_VALUE;
    }
    
    public long modifyTime() {
        return _modifyTime;
    }
    
    public void setModifyTime(long time) {
        _modifyTime = time;
    }
    
    public Object meta() {
        return _meta;
    }

    public void setMeta(Object meta) {
        _meta = meta;
    }

    public int compressMode() {
        return _cmode;
    }
    
    public String characterEncoding() {
        return _characterEncoding;
    }
    
    public void setCharacterEncoding(String encoding) {
        _characterEncoding = encoding;
    }

    public String packetType() {
        return null;
    }

    public String protocol() {
        return null;
    }

    public boolean transmissible() {
        return true;
    }

    /**
     * Uses the 1000 ms default and drops the success flag.
     */
    public void discard() throws Throwable {
        discard(DEFAULT_DISCARD_TIMEOUT);
    }
    
    /**
     * Discards itself. If it cannot be discarded it within the
     * specified time, it returns false.
     * 
     * @param maxDiscardTimeInMilliseconds -- maximum discard time, in milliseconds.
     * 
     * @return boolean -- true if it was successfully discarded.
     * 
     * @throws Throwable thrown on error.
     */
    public boolean discard(long maxDiscardTimeInMilliseconds) throws Throwable {
        if (_in != null) {
            // On success the stream is closed and dropped, so later calls return true at once;
            // when the time runs out, consumeUnreadInputData has already closed and dropped it.
            if (consumeUnreadInputData(maxDiscardTimeInMilliseconds)) {
              _in.close();
              _in = null;
              return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Consumes (reads and discards) unread input data from 
     * the packet. If the time runs out, the input stream is
     * closed and released.
     * 
     * @param maxDiscardTimeInMilliseconds -- the maximum 
     *       time that can be spent on consuming the input data.
     * 
     * @return boolean -- whether the input data was
     *       successfully consumed.
     * 
     * @throws Throwable
     */
    protected boolean consumeUnreadInputData(long maxDiscardTimeInMilliseconds) throws Throwable {
        if (_in == null) {
            return true;
        }
        long t1 = SystemClock.currentTimeMillis();
        try {
            long remaining = _in.remaining();
            // -1 means the amount left is unknown; treating it as unbounded makes reading stop
            // only at end of stream or when the time runs out.
            if (remaining == -1) {
                remaining = Long.MAX_VALUE;
            }
            if (remaining > 0) {
                byte[] b = new byte[1024];
                do {
                    if (remaining <= 0) {
                        return true;
                    }
                    // Each read asks for at most 1024 bytes, so 2500 remaining bytes are read as
                    // 1024, 1024 and 452.
                    long size = remaining;
                    if (size > b.length) {
                        size = b.length;
                    }
                    int nb = _in.read(b, 0, (int) size);
                    if (nb == -1) {
                        return true;
                    }
                    // A read of zero bytes leaves remaining unchanged, and the loop keeps going
                    // until the time check ends it.
                    if (nb > 0) {
                        remaining -= nb;
                        if (remaining == 0) {
                            return true;
                        }
                    }
                } while ((SystemClock.currentTimeMillis() - t1) <= maxDiscardTimeInMilliseconds);
                _in.close();
                _in = null;
                return false;
            }
        } catch (Throwable t) {
            // Any error gives false, and the stream is not closed on this path.
            return false;
        }
        // Reached when nothing was left unread.
        return true;
    }

    /**
     * Drops the stream reference without draining or closing it.
     */
    public void release() {
        _in = null;
    }

    /**
     * The listener list is created on the first registration.
     */
    public void addCopyListener(PacketCopyListener pcl) {
        if (_pcl == null) {
            _pcl = new ArrayList<PacketCopyListener>(1);
        }
        _pcl.add(pcl);
    }

    protected void copied() {
        if (_pcl != null) {
            for (PacketCopyListener pcl : _pcl) {
                pcl.copied(this);
            }
        }
    }
    
    private void failedToCopy(Throwable t) {
        if (_pcl!=null) {
            for (PacketCopyListener pcl : _pcl) {
                pcl.failed(this, t);
            }            
        }
    }
    
    /**
     * Final, so subclasses change the copy through doCopyTo(); success listeners run only if the
     * copy returns normally, and failure listeners run before the error is rethrown.
     */
    public final void copyTo(OutputStream os, final StreamCopy.AbortCheck ac) throws Throwable {
        try {
            doCopyTo(os, ac);
            copied();
        } catch (Throwable t) {
            failedToCopy(t);
            throw t;
        }
    }
    
    protected void doCopyTo(OutputStream os, final StreamCopy.AbortCheck ac) throws Throwable {
        StreamCopy.copy(stream(), os, ac);
    }

    /**
     * Records only the type and the byte length.
     */
    public void save(XmlWriter w) throws Throwable {
        w.add("type", type());
        w.add("size", length());
    }

    /* Allow ways to convert a packet to a stream */
    public ConversionToStream convertToStream(ConversionToStreamFactory of) throws Throwable {
        // Returns null when the packet has no stream; otherwise the existing stream is wrapped as
        // it is.
        LongInputStream is = stream();
        if (is == null) {
            return null;
        }
        return new ConversionToStream(is, false);
    }
}
