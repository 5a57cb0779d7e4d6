/*
 * Client side of the data.transmit wire protocol for one connection: opening it through the
 * server's network.protocol.connect service, a hello and transmit handshake, one record per item,
 * and a closing exchange. Each record is built in a reused NetworkDataBuffer from position 0,
 * starting with an int type and an int length placeholder. updateLength patches the length at
 * offset 4. When checksums are on, addCheckSum appends a CRC32 over the header past offset 8 plus
 * the content. Content is written straight from the caller's array after the header and is not
 * placed in the buffer.
 */
package arc.mf.client.transmit.active;

import arc.exception.RecoveryException;
import arc.io.NetworkDataBuffer;
import arc.mf.client.NetworkProtocolHandler;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.transmit.ObjectAttributes;
import arc.mf.client.transmit.TransmitFileTime;
import arc.streams.StreamUtil;
import arc.xml.XmlStringWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class NetworkProtocol {

    public static final String PROTOCOL_NAME = "data.transmit";

    /**
     * The int form is sent and expected as the first int of the handshake and end messages.
     */
    private static final long MAGIC_LONG = 1589186782;
    private static final int MAGIC_INTEGER = (int) MAGIC_LONG;

    /**
     * Message types for connection-level framing, separate from the per-record TYPE_ codes below.
     */
    private static final int MSG_TYPE_HELLO = 1;
    private static final int MSG_TYPE_TRANSMIT = 2;
    private static final int MSG_TYPE_END = Integer.MAX_VALUE;

    private static final int TYPE_COLLECTION = 1;
    private static final int TYPE_OBJECT_WITH_CONTENT = 2;
    private static final int TYPE_OBJECT_INITIAL_PART = 3;
    private static final int TYPE_OBJECT_SUBSEQUENT_PART = 4;
    private static final int TYPE_SYMLINK = 5;
    private static final int TYPE_END = 65535;

    protected static void connectWithProtocol(final TransmitSession ts, final DestinationTransmitter dt,
            final DestinationTransmitter.TransmitTask tt, ServerEndPoint ep, int readTimeout) throws Throwable {
        // Adapts the handler so the connection's streams reach handle together with this session,
        // transmitter and task.
        connectWithProtocol(dt, ep, readTimeout, new NetworkProtocolHandler() {
            @Override
            public void handle(OutputStream os, InputStream is) throws Throwable {
                NetworkProtocol.handle(ts, dt, tt, os, is);
            }
        });
    }

    /**
     * Opens a connection, records its send buffer size on the transmitter, then runs the protocol
     * connect request, which hands the streams to nph for the whole transfer.
     */
    private static void connectWithProtocol(DestinationTransmitter dt, ServerEndPoint ep, int readTimeout,
            NetworkProtocolHandler nph) throws Throwable {
        ServerClient.Connection cxn = null;
        try {
            cxn = ep.connect();
            try {
                dt.setSendBufferSize(cxn.sendBufferSize());
                XmlStringWriter w = new XmlStringWriter();
                w.add("protocol", PROTOCOL_NAME);
                w.add("read-timeout", readTimeout);
                cxn.executeWithProtocol("network.protocol.connect", w.document(), nph);
            } catch (RemoteServer.ExConnect ec) {
                throw ec;
            } catch (Throwable t) {
                try {
                    cxn.close(true);
                } catch (Throwable tt) {
                    throw new RecoveryException(tt, t);
                } finally {
                    cxn = null;
                }
                throw t;
            } finally {
                if (cxn != null) {
                    cxn.close(true);
                }
            }
        } catch (RemoteServer.ExConnect ec) {
            throw ec;
        }
    }

    private static void handle(TransmitSession ts, DestinationTransmitter dt, DestinationTransmitter.TransmitTask tt,
            OutputStream os, InputStream is) throws Throwable {
        // One buffer serves every record on this connection, which is why each writer resets the
        // position to 0 first.
        NetworkDataBuffer db = new NetworkDataBuffer(64);
        // Expect hello
        StreamUtil.readFully(is, db.data(), 0, 8);
        // Hello must be exactly the magic value followed by a zero length; anything else fails
        // before a transmit request is sent.
        int magic = db.getInt();
        if (magic != MAGIC_INTEGER) {
            throw new Exception("Protocol error - failed to establish connection");
        }
        int length = db.getInt();
        if (length != 0) {
            throw new Exception("Protocol error - failed to establish connection");
        }
        // Send transmit request
        db.setPosition(0);
        db.putInt(MAGIC_INTEGER);
        db.putInt(MSG_TYPE_TRANSMIT);
        db.putInt(0);
        db.put(ts.tid());
        // Back-patches the body length at offset 8, counting only the bytes after the 12-byte
        // header: if tid leaves the position at 20, 8 is written.
        int pos = db.position();
        db.setPosition(8);
        db.putInt(pos - 12);
        db.setPosition(pos);
        os.write(db.data(), 0, db.position());
        os.flush();
        // Enter transmit loop
        dt.transmit(tt, db, os, is);
        // Reached only when transmit returns normally, after TERMINATE; a failure rethrown from
        // transmit skips this end message.
        db.setPosition(0);
        db.putInt(MAGIC_INTEGER);
        db.putInt(MSG_TYPE_END);
        db.putInt(0);
        os.write(db.data(), 0, db.position());
        os.flush();
    }

    /**
     * With null attributes, sentinel values are written: -1 times, Long.MIN_VALUE longs and -1
     * int. Non-null attributes are written with the same sentinel layout.
     */
    private static void saveAttributes(NetworkDataBuffer db, ObjectAttributes attrs) {
        // Layout is two file times of 16 bytes each, two longs, an int and a flag byte, 53 bytes
        // in all.
        if (attrs == null) {
            saveFileTime(db, null);
            saveFileTime(db, null);
            db.putLong(Long.MIN_VALUE);
            db.putLong(Long.MIN_VALUE);
            db.putInt(-1);
            db.putBooleanAsByte(false);
        } else {
            saveAttributes(db, null);
        }
    }

    private static void saveFileTime(NetworkDataBuffer db, TransmitFileTime ft) {
        if (ft == null) {
            db.putLong(-1); // time
            db.putLong(-1); // nanoTime
        } else {
            db.putLong(ft.milliSeconds());
            db.putLong(ft.nanoSeconds());
        }
    }

    /**
     * The length counts bytes after the 8-byte type and length prefix, plus the 8-byte CRC that
     * follows when checksums are on: a header ending at 40 stores 32 without a checksum and 40
     * with one. Returns the header end, which is the number of header bytes to write.
     */
    private static int updateLength(NetworkDataBuffer db, boolean checkSum) {
        int pos = db.position();
        db.setPosition(4);
        int length = checkSum ? pos : pos - 8;
        db.putInt(length);
        db.setPosition(pos);
        return pos;
    }

    /**
     * The CRC covers the header from offset 8 up to rlen, then the content. It is appended at
     * rlen, so the returned size includes it. The content is not counted in the length field and
     * follows the CRC on the wire.
     */
    private static int addCheckSum(NetworkDataBuffer db, int rlen, byte[] data, int length) {
        CRC32 crc = new CRC32();
        // Add header
        crc.update(db.data(), 8, rlen - 8);
        // Add content
        if (length > 0) {
            crc.update(data, 0, length);
        }
        rlen += 8;
        db.putLong(crc.getValue());
        return rlen;
    }

    /**
     * Returns the header size, unlike the object methods, which return the content length; these
     * values feed the per-thread byte counters.
     */
    public static long transmitCollection(NetworkDataBuffer db, OutputStream os, long oid, String path,
            boolean checkSum, ObjectAttributes attrs) throws Throwable {
        db.setPosition(0);
        db.putInt(TYPE_COLLECTION);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, null, 0);
        }
        os.write(db.data(), 0, rlen);
        return rlen;
    }

    public static long transmitObject(NetworkDataBuffer db, OutputStream os, long oid, String path, byte[] data,
            int length, boolean checkSum, ObjectAttributes attrs) throws Throwable {
        db.setPosition(0);
        db.putInt(TYPE_OBJECT_WITH_CONTENT);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        // Every record that carries content has a constant false byte just before the content
        // length.
        db.putBooleanAsByte(false);
        db.putInt(length);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, data, length);
        }
        os.write(db.data(), 0, rlen);
        // A zero-length object sends only the header and, if enabled, the CRC.
        if (length > 0) {
            os.write(data, 0, length);
        }
        return length;
    }

    public static long transmitObjectInitialPart(NetworkDataBuffer db, OutputStream os, long oid, String path,
            long nbParts, long objectLength, byte[] data, int length, boolean checkSum, ObjectAttributes attrs)
            throws Throwable {
        db.setPosition(0);
        db.putInt(TYPE_OBJECT_INITIAL_PART);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        // The initial part carries the total part count and the full object length; subsequent
        // parts carry only oid and offset, with no path or attributes.
        db.putLong(nbParts);
        db.putLong(objectLength);
        db.putBooleanAsByte(false);
        db.putInt(length);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, data, length);
        }
        os.write(db.data(), 0, rlen);
        os.write(data, 0, length);
        return length;
    }

    public static long transmitObjectSubsequentPart(NetworkDataBuffer db, OutputStream os, long oid, long offset,
            byte[] data, int length, boolean checkSum) throws Throwable {
        db.setPosition(0);
        db.putInt(TYPE_OBJECT_SUBSEQUENT_PART);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.putLong(offset);
        db.putBooleanAsByte(false);
        db.putInt(length);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, data, length);
        }
        os.write(db.data(), 0, rlen);
        os.write(data, 0, length);
        return length;
    }

    public static long transmitSymlink(NetworkDataBuffer db, OutputStream os, long oid, String path, String target,
            boolean checkSum, ObjectAttributes attrs) throws Throwable {
        db.setPosition(0);
        db.putInt(TYPE_SYMLINK);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        db.put(target);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, null, 0);
        }
        os.write(db.data(), 0, rlen);
        return rlen;
    }

    /**
     * The end record is the bare 8-byte prefix with type 65535 and length 0; it is flushed because
     * a reply is read next.
     */
    public static void transmitObjectEnd(NetworkDataBuffer db, OutputStream os) throws IOException {
        db.setPosition(0);
        db.putInt(TYPE_END);
        db.putInt(0);
        os.write(db.data(), 0, 8);
        os.flush();
    }

    /**
     * The reply header is 9 bytes: an ignored int, a type byte and an int length. Only type 2 is
     * acted on: its payload is read as a string and thrown as ExTransmitRemoteError. Other types
     * return without reading any payload.
     */
    public static void readReply(NetworkDataBuffer db, InputStream is) throws IOException {
        db.setPosition(0);
        StreamUtil.readFully(is, db.data(), 0, 9);
        db.getInt();
        byte type = db.getByte();
        int length = db.getInt(); // length
        if (type == 2) { // remote error
            if (length < 0) {
                throw new IOException("Protocol error - invalid reply length: " + length);
            }
            db.setPosition(0);
            // Grows the buffer to hold the error text before reading it.
            db.ensure(length);
            StreamUtil.readFully(is, db.data(), 0, length);
            String error = db.getString();
            throw new ExTransmitRemoteError(error);
        }
    }

}
