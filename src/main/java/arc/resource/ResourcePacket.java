/*
 * A packet whose content is reached through a ResourceLocator rather than held in memory. It
 * reports itself as not transmissible. save writes a resource element holding the locator's
 * protocol, its full description, and any offset and length.
 */
package arc.resource;

import arc.message.Packet;
import arc.streams.StreamCopy;
import arc.xml.XmlWriter;

import java.io.OutputStream;

/**
 * This packet uses a resource as its content source.
 */
public class ResourcePacket extends Packet {

    public ResourcePacket(int version_mode, String type_id, ResourceLocator rl, long offset, long length) throws Throwable {
        super(version_mode, type_id, null, length, 1);
        _offset = offset;
        _rl = rl;
    }
    public String protocol() {
        return _rl.protocol();
    }
    public boolean transmissible() {
        return false;
    }
    public ResourceLocator locator() {
        return _rl;
    }

    public void doCopyTo(OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
    }
    public void save(XmlWriter w) throws Throwable {
        super.save(w);
        w.push("resource", new String[]{"proto", _rl.protocol()});
        _rl.describe(w, true);
        if (_offset > 0) {
            w.add("offset", _offset);
        }
        long length = length();
        // Long.MAX_VALUE is treated as an unknown length, so no length element is written.
        if (length != Long.MAX_VALUE) {
            w.add("length", length);
        }
        w.pop();
    }

    private ResourceLocator _rl;
    private long _offset;
};
