/*
 * Stands in for the next packet of an InMessage and pulls that packet only when one of its
 * forwarding methods is first called, then delegates to it. The call to super(0, null) gives it no
 * stream of its own, so methods not overridden here, such as name(), typeType() and modifyTime(),
 * return this object's own unset fields.
 */
package arc.message;

import arc.exception.ThrowableUtil;
import arc.streams.LongInputStream;
import arc.streams.StreamCopy;

import java.io.OutputStream;

public class ProxyPacket extends Packet {

    private InMessage _in;
    private Packet _p;
    
    public ProxyPacket(InMessage in) throws Throwable {
        super(0, null);
        _in = in;
    }
    
    /**
     * The packet is fetched once and cached; an error from next() is passed to
     * ThrowableUtil.rethrowAsUnchecked so these accessors need not declare it.
     */
    private Packet packet() {
        if (_p == null) {
            try {
                _p = _in.next();
            } catch (Throwable t) {
                ThrowableUtil.rethrowAsUnchecked(t);
            }
        }
        return _p;
    }
    
    @Override
    public String id() {
        return packet().id();
    }
    
    @Override
    public String type() {
        return packet().type();
    }
    
    @Override
    public String typeExt() {
        return packet().typeExt();
    }
    
    @Override
    public long length() {
        return packet().length();
    }
    
    @Override
    public LongInputStream stream() throws Throwable {
        return packet().stream();
    }
    
    @Override
    public Object meta() {
        return packet().meta();
    }

    @Override
    public int compressMode() {
        return packet().compressMode();
    }
    
    @Override
    public String characterEncoding() {
        return packet().characterEncoding();
    }
    
    @Override
    public void discard() throws Throwable {
        packet().discard();
    }
    
    @Override
    public void release() {
        packet().release();
    }
    
    /**
     * Uses the inner packet's copyTo(), so its copy listeners fire, and this proxy's own listeners
     * fire through the outer copyTo().
     */
    @Override
    public void doCopyTo(OutputStream os, final StreamCopy.AbortCheck ac) throws Throwable {
        packet().copyTo(os,ac);
    }
}
