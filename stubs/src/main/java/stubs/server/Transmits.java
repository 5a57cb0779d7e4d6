// Stand-in for the remote data server, which can't be had here: receiving bulk transmissions (data.transmit) into the asset store.
package stubs.server;

import arc.io.NetworkDataBuffer;
import arc.xml.XmlStringWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Receive sessions and the raw record protocol that network.protocol.connect starts on a
 * connection. Collections become namespaces and objects become assets under the session's
 * destination namespace; symbolic links are counted.
 */
class Transmits {

    static final int MAGIC = 1589186782;
    static final int MSG_TRANSMIT = 2;
    static final int MSG_END = Integer.MAX_VALUE;
    static final int TYPE_COLLECTION = 1;
    static final int TYPE_OBJECT = 2;
    static final int TYPE_FIRST_PART = 3;
    static final int TYPE_NEXT_PART = 4;
    static final int TYPE_SYMLINK = 5;
    static final int TYPE_END = 65535;
    static final int PART_SIZE = 256 * 1024;
    static final int MAX_CONNECTIONS = 4;

    /**
     * An object sent in parts. Parts travel on several connections, so a later part can arrive
     * before the first one, which carries the path and length; it waits in early until then.
     */
    private static class Partial {
        String path;
        byte[] data;
        long received;
        final List<Object[]> early = new ArrayList<Object[]>();
    }

    static class Receive {
        final String tid;
        final String dst;
        final boolean csum;
        final long stime = System.currentTimeMillis();
        long etime;
        int connections;
        int connected;
        long collections;
        long objects;
        long symlinks;
        long size;
        long failures;
        final Map<Long, Partial> partials = new HashMap<Long, Partial>();

        Receive(String tid, String dst, boolean csum) {
            this.tid = tid;
            this.dst = dst;
            this.csum = csum;
        }

        synchronized boolean completed() {
            return connected > 0 && connections == 0 && partials.isEmpty();
        }
    }

    private final AssetStore _assets;
    private final Map<String, Receive> _receives = new HashMap<String, Receive>();
    private final SecureRandom _random = new SecureRandom();

    Transmits(AssetStore assets) {
        _assets = assets;
    }

    synchronized Receive create(String dst, boolean csum) {
        byte[] b = new byte[8];
        _random.nextBytes(b);
        Receive r = new Receive(java.util.HexFormat.of().formatHex(b), dst == null ? "/" : dst, csum);
        _receives.put(r.tid, r);
        return r;
    }

    synchronized Receive get(String tid) throws Call.Failure {
        Receive r = _receives.get(tid);
        if (r == null) {
            throw new Call.Failure(Services.EX_INVALID_ARGUMENT, "No transmit session " + tid);
        }
        return r;
    }

    synchronized boolean destroy(String tid) {
        return _receives.remove(tid) != null;
    }

    /**
     * Waits up to the given time for the session to complete and describes it.
     */
    void waitToComplete(Call c, Receive r, long maxWait, boolean destroy) throws Throwable {
        long until = System.currentTimeMillis() + maxWait;
        synchronized (r) {
            while (!r.completed() && System.currentTimeMillis() < until) {
                r.wait(Math.max(1, Math.min(200, until - System.currentTimeMillis())));
            }
            XmlStringWriter w = c.w;
            w.add("completed", String.valueOf(r.completed()));
            if (!r.completed()) {
                return;
            }
            w.add("stime", new String[] { "millisec", String.valueOf(r.stime) }, String.valueOf(r.stime / 1000));
            w.add("etime", new String[] { "millisec", String.valueOf(r.etime) }, String.valueOf(r.etime / 1000));
            w.add("total-transmit-time", new String[] { "ms", String.valueOf(r.etime - r.stime) },
                    String.valueOf((r.etime - r.stime) / 1000.0));
            w.add("transmitted", String.valueOf(r.collections + r.objects + r.symlinks));
            w.add("collections", String.valueOf(r.collections));
            w.add("objects", String.valueOf(r.objects));
            w.add("total-object-size", String.valueOf(r.size));
            w.add("symlinks", String.valueOf(r.symlinks));
            w.add("failures", String.valueOf(r.failures));
        }
        if (destroy) {
            destroy(r.tid);
        }
    }

    /**
     * Runs the record protocol on the connection, before the reply to network.protocol.connect.
     */
    void receive(InputStream rin, OutputStream rout) throws Throwable {
        DataInputStream in = new DataInputStream(rin);
        DataOutputStream out = new DataOutputStream(rout);
        out.writeInt(MAGIC);
        out.writeInt(0);
        out.flush();
        if (in.readInt() != MAGIC || in.readInt() != MSG_TRANSMIT) {
            throw new IOException("data.transmit: expected a transmit request");
        }
        byte[] tb = new byte[in.readInt()];
        in.readFully(tb);
        Receive r = get(new NetworkDataBuffer(tb).getString());
        synchronized (r) {
            r.connections++;
            r.connected++;
        }
        String error = null;
        try {
            while (true) {
                int type = in.readInt();
                int hlen = in.readInt();
                if (type == TYPE_END) {
                    break;
                }
                byte[] h = new byte[hlen];
                in.readFully(h);
                boolean csum = h[0] == 1;
                int hend = csum ? hlen - 8 : hlen;
                byte[] data = new byte[0];
                if (type == TYPE_OBJECT || type == TYPE_FIRST_PART || type == TYPE_NEXT_PART) {
                    data = new byte[at(h, hend - 4).getInt()];
                    in.readFully(data);
                }
                if (csum) {
                    CRC32 crc = new CRC32();
                    crc.update(h, 0, hend);
                    crc.update(data);
                    if (crc.getValue() != at(h, hend).getLong()) {
                        error = "Check sum mismatch in record of type " + type;
                        break;
                    }
                }
                record(r, type, at(h, 0), hend, data);
            }
        } catch (Throwable t) {
            error = String.valueOf(t.getMessage());
            throw t;
        } finally {
            synchronized (r) {
                r.connections--;
                r.etime = System.currentTimeMillis();
                r.notifyAll();
            }
        }
        if (error == null) {
            out.writeInt(0);
            out.writeByte(1);
            out.writeInt(44);
            out.writeInt(0);
            synchronized (r) {
                out.writeLong(r.collections);
                out.writeLong(r.objects);
                out.writeLong(r.symlinks);
                out.writeLong(r.size);
                out.writeLong(r.failures);
            }
        } else {
            NetworkDataBuffer eb = new NetworkDataBuffer(64);
            eb.put(error);
            out.writeInt(0);
            out.writeByte(2);
            out.writeInt(eb.position());
            out.write(eb.data(), 0, eb.position());
        }
        out.flush();
        if (in.readInt() != MAGIC || in.readInt() != MSG_END) {
            throw new IOException("data.transmit: expected the end of transmission");
        }
        in.readInt();
    }

    private static NetworkDataBuffer at(byte[] b, int position) {
        NetworkDataBuffer db = new NetworkDataBuffer(b);
        db.setPosition(position);
        return db;
    }

    /**
     * The header holds: the check sum flag, the object id, then by type the path (and attributes),
     * part counts, offset and data length.
     */
    private void record(Receive r, int type, NetworkDataBuffer h, int hend, byte[] data) throws Throwable {
        h.getByte();
        long oid = h.getLong();
        switch (type) {
        case TYPE_COLLECTION:
            collection(r, h.getString());
            break;
        case TYPE_OBJECT:
            object(r, h.getString(), data);
            break;
        case TYPE_FIRST_PART: {
            String path = h.getString();
            h.setPosition(hend - 13);
            part(r, oid, path, h.getLong(), 0, data);
            break;
        }
        case TYPE_NEXT_PART:
            part(r, oid, null, -1, h.getLong(), data);
            break;
        case TYPE_SYMLINK:
            synchronized (r) {
                r.symlinks++;
            }
            break;
        default:
            throw new IOException("data.transmit: unknown record type " + type);
        }
    }

    /**
     * Places one part; the first part (with a path) gives the object's length.
     */
    private void part(Receive r, long oid, String path, long length, long offset, byte[] data) throws Throwable {
        Partial p;
        synchronized (r) {
            p = r.partials.computeIfAbsent(oid, k -> new Partial());
            if (path != null) {
                p.path = path;
                p.data = new byte[(int) length];
                for (Object[] e : p.early) {
                    place(p, (Long) e[0], (byte[]) e[1]);
                }
                p.early.clear();
            }
            if (p.data == null) {
                p.early.add(new Object[] { offset, data });
                return;
            }
            place(p, offset, data);
            if (p.received < p.data.length) {
                return;
            }
            r.partials.remove(oid);
        }
        object(r, p.path, p.data);
    }

    private static void place(Partial p, long offset, byte[] data) throws IOException {
        if (offset < 0 || offset + data.length > p.data.length) {
            throw new IOException("data.transmit: part outside the object " + p.path);
        }
        System.arraycopy(data, 0, p.data, (int) offset, data.length);
        p.received += data.length;
    }

    private void collection(Receive r, String path) {
        String ns = AssetStore.normalise(r.dst + "/" + path);
        synchronized (r) {
            try {
                if (!_assets.namespaceExists(ns)) {
                    _assets.createNamespace(ns, true);
                }
                r.collections++;
            } catch (Throwable t) {
                r.failures++;
            }
        }
    }

    private void object(Receive r, String path, byte[] data) {
        String full = AssetStore.normalise(r.dst + "/" + path);
        int idx = full.lastIndexOf('/');
        synchronized (r) {
            try {
                _assets.create(idx == 0 ? "/" : full.substring(0, idx), true, full.substring(idx + 1), null, null,
                        false, data);
                r.objects++;
                r.size += data.length;
            } catch (Throwable t) {
                r.failures++;
            }
            r.notifyAll();
        }
    }

}
