/*
 * Reads a sequence of packets from one input stream, where each packet is a 16-byte header, an
 * optional UTF-8 type string and a body. next() parses the header, builds a Packet whose stream
 * reads the body straight from the shared input, and records how many more packets the sender says
 * will follow; hasNext() turns false once that count reaches zero. Each header is read from where
 * the previous body ended, so a packet's body must be fully read or discarded before next() is
 * called again. Metadata given through associateMetaWithPackets() is handed to packets in the
 * order they arrive.
 */
package arc.message;

import arc.io.DataIo;
import arc.network.ExEOS;
import arc.streams.ChunkedInputStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.SizedInputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.ProgressMonitor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PacketizedInMessage implements InMessage {

    public static final byte NETWORK_PROTOCOL = 1;
    public static final int PACKET_HEAD_SIZE = 16;
    public static final String TYPE_XML = "text/xml";
    public static final String TYPE_UNKNOWN = "content/unknown";

    /* Local state */
    private InputStream _is;
    /**
     * -1 until the first header is read, meaning the count is not yet known; after that, the
     * number of packets still to come after the current one.
     */
    private int _remaining;
    private List _meta;
    private int _metaIdx;
    /**
     * Reused for every header, and also for the type string when it fits in 16 bytes.
     */
    private byte[] _head;
    private boolean _close = false;
    /**
     * Last packet returned, kept so discard() can drain its body before reading further headers.
     */
    private Packet _cp;
    private ProgressMonitor _pm;

    public PacketizedInMessage(InputStream is) {
        _is = new NonCloseInputStream(is);
        _remaining = -1;
        _meta = null;
        _head = new byte[PACKET_HEAD_SIZE];
        _cp = null;
        _pm = null;
    }

    public boolean hasNext() {
        if (_remaining == -1) {
            return true;
        } else if (_remaining > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Header layout: 1 byte protocol, 1 byte flags, 8 byte body length, 4 byte count of packets
     * that follow, 2 byte type length, which adds up to PACKET_HEAD_SIZE.
     */
    public Packet next() throws Throwable {
        if (!hasNext()) {
            return null;
        }
        readPacketHeader();

        /* Protocol identification */
        int bidx = 0;
        byte proto = DataIo.readByte(_head, bidx);
        bidx++;
        if (proto != NETWORK_PROTOCOL) {
            throw new Exception("Unsupported network protocol version (" +
                                proto + ") received from server.");
        }

        /* Flags (bit 0: compressed) */
        byte flags = DataIo.readByte(_head, bidx);
        bidx++;

        /* Packet length */
        long length = DataIo.readLong(_head, bidx);
        bidx += 8;

        /* Number of packets remaining */
        _remaining = DataIo.readInt(_head, bidx);
        bidx += 4;

        /* Type length */
        int tlen = DataIo.readShort(_head, bidx);
        bidx += 2;

        /* Type */
        String mimeType = null;
        // An empty type string is reported as content/unknown.
        if (tlen == 0) {
            mimeType = TYPE_UNKNOWN;
        } else {
            byte[] et;
            if (tlen <= _head.length) {
                et = _head;
            } else {
                et = new byte[tlen];
            }
            readFromStream(et, tlen);
            mimeType = new String(et, 0, tlen, "UTF-8");
        }
        LongInputStream is;
        // A body length of -1 means the body is sent in chunks, so it is read through a chunked
        // stream rather than a fixed-size one.
        if (length == -1) {
            is = new UnsizedInputStream(new ChunkedInputStream(_is));
        } else {
            is = new SizedInputStream(_is, length);
        }
        // A monitor set through setIoMonitor() applies only to packets read after that call.
        if (_pm != null) {
            is = new ProgressMonitoredInputStream(_pm, is, true);
        }
        int mode = Packet.MODE_UNCOMPRESSED;
        if ((flags & 0x1) == 0x1) {
            mode = Packet.MODE_DECOMPRESS;
        }
        Packet pp = new Packet(Packet.TYPE_MIME, mimeType, is, mode);
        // Metadata entries are handed out one per packet in order; once the last is used the list
        // is dropped, so later packets get none and meta(i) returns null.
        if (_meta != null) {
            pp.setMeta(_meta.get(_metaIdx++));
            if (_metaIdx == _meta.size()) {
                _meta = null;
            }
        }
        _cp = pp;
        return pp;
    }

    private void readPacketHeader() throws Throwable {
        readFromStream(_head, PACKET_HEAD_SIZE);
    }

    /**
     * A single read may return fewer bytes than asked for, so the loop continues until length
     * bytes are read; end of stream raises ExEOS.
     */
    private void readFromStream(byte[] b, int length) throws Throwable {
        int nr;
        for (int off = 0; off < length; off += nr) {
            int remaining = (length - off);
            nr = _is.read(b, off, remaining);
            if (nr == -1) {
                throw new ExEOS();
            }
        }
    }

    public void associateMetaWithPackets(Collection meta) throws Throwable {
        _meta = new ArrayList(meta);
        _metaIdx = 0;
    }

    public Object meta(int i) throws Throwable {
        if ((_meta == null) || (i >= _meta.size())) {
            return null;
        }
        return _meta.get(i);
    }

    public void setNbOfPackets(int nb) {
        return;
    }

    public int nbOfPackets() {
        return _remaining;
    }

    public void setCloseAfterExecute(boolean close) {
        _close = close;
        return;
    }

    public boolean closeAfterExecute() {
        return _close;
    }
    
    @Override
    public void discard() throws Throwable {
        // The current packet is drained first so the stream is positioned at the next header, then
        // every remaining packet is read and discarded in turn.
        if (_cp != null) {
            _cp.discard();
        }
        for (Packet pp = next(); pp != null; pp = next()) {
            pp.discard();
        }
    }

    @Override
    public void setIoMonitor(final ProgressMonitor pm) {
        _pm = pm;        
    }

    @Override
    public long modifyTime() {
        return Long.MIN_VALUE;
    }

    @Override
    public String name() {
        return null;
    }
}
