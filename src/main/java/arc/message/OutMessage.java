/*
 * Holds an ordered list of packets and hands them out one at a time through a read cursor, so a
 * message built in memory can be consumed like one read from a stream. hasNext(), next(),
 * nbOfPackets(), name(), moveTo(), copyTo() and associateMetaWithPackets() all work from the
 * cursor onward, while length(), packet(i), meta(i) and modifyTime() look at the whole list.
 * reset() rewinds the cursor without removing anything. discard() can be suppressed by nested
 * disable calls, and when it runs it tells any registered discard listeners.
 */
package arc.message;

import arc.utils.CollectionUtil;
import arc.utils.ListUtil;
import arc.utils.ProgressMonitor;
import arc.xml.XmlDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OutMessage implements InMessage {
  
    private List<Packet> _packets;
    /**
     * Read cursor into _packets: next() advances it, and reset() puts it back to zero without
     * removing packets.
     */
    private int _packetIdx;
    /**
     * Expected output counts are stored as given with no range check; expectedNbOfOutputs()
     * reports only the minimum.
     */
    private int _minNbOutputs;
    private int _maxNbOutputs;
    /**
     * Count of disableDiscard() calls not yet matched by enableDiscard(); discard() does nothing
     * while it is above zero.
     */
    private int _discard;
    private Collection<String> _supportedProtocols;
    /**
     * Stays null until the first listener is added; removeAllDiscardListeners() sets it back to
     * null.
     */
    private List<OutputDiscardListener> _dls;
    

    public OutMessage() {
        this(0, 0);
    }
    
    public OutMessage(int min, int max) {
        _packets = new ArrayList<Packet>(2);
        _minNbOutputs = min;
        _maxNbOutputs = max;
        _discard = 0;
    }
    
    public void setExpectedNbOfOutputs(int min, int max) {
        _minNbOutputs = min;
        _maxNbOutputs = max;
    }
    
    public int minNbOfOutputs() {
        return _minNbOutputs;
    }
    
    public int maxNbOfOutputs() {
        return _maxNbOutputs;
    }
    
    public Collection<String> supportedProtocols() {
        return _supportedProtocols;
    }
    
    /**
     * Looks in the collection given to setSupportedProtocols(), which is null until that call.
     */
    public boolean supportsProtocol(String protocol) {
        return CollectionUtil.contains(_supportedProtocols,protocol);
    }
    
    public void setSupportedProtocols(Collection<String> protocols) {
        _supportedProtocols = protocols;
    }
    
    /**
     * Existing packets shift up one place, so with the cursor at 1 after reading A, adding B to
     * the front gives B, A and next() returns A again.
     */
    public void addToFront(Packet packet) {
        _packets.add(0, packet);
    }

    public void add(Packet packet) {
        _packets.add(packet);
    }
    
    /**
     * Sums every packet, including those already read.
     */
    public long length() {
        long length = 0L;
        for (int i = 0; i < _packets.size(); i++) {
            length += _packets.get(i).length();
        }
        return length;        
    }

    public Packet packet(int i) {
        return _packets.get(i);
    }
    
    public Iterator<Packet> packets() {
        return _packets.iterator();
    }

    public long totalLength() {
        long s = 0L;
        for (Packet p : _packets) {
            s += p.length();
        }
        return s;
    }
    
    public int numberOfPackets() {
        return _packets.size();
    }    

    public void reset() {
        _packetIdx = 0;
    }
    
    @Override
    public boolean hasNext() {
        return (_packetIdx < numberOfPackets());
    }

    /**
     * Returns null at the end instead of throwing; moveTo() and copyTo() use that null to end
     * their loops.
     */
    @Override
    public Packet next() {
        if(!hasNext()) {
            return null;
        }
        return _packets.get(_packetIdx++);
    }

    /**
     * Only packets from the cursor onward go to om, but afterwards the whole list is emptied,
     * including packets already read.
     */
    public void moveTo(OutMessage om) {
        for (Packet p = next(); p != null; p = next()) {
            om.add(p);
        }
        _packets.clear();
    }
    
    /**
     * Advances this message's cursor to the end, so a second call adds nothing until reset() is
     * called.
     */
    public void copyTo(OutMessage om) {
        for (Packet p = next(); p != null; p = next()) {
            om.add(p);
        }
    }
    
    public void clear() {
        _packets.clear();
    }
    
    /**
     * Packets stay in the list after this runs; an error from one packet is ignored so the others
     * are still discarded, and the listeners are told afterwards.
     */
    public void discard() {
        if (_discard > 0) {
            return;
        }
        Iterator it = _packets.iterator();
        while (it.hasNext()) {
            Packet p = (Packet) it.next();
            try {
                p.discard();
            } catch (Throwable e) {
            }
        }
        discarded();
    }

    public void enableDiscard() {
        _discard--;
    }

    public void disableDiscard() {
        _discard++;
    }

    /**
     * Each entry is cast to XmlDoc.Element and given, in order, to the packets from the cursor
     * onward; packets before the cursor keep their metadata.
     */
    public void associateMetaWithPackets(Collection meta) throws Throwable {
        if ((meta == null) || (meta.size() == 0)) {
            return;
        }

        if ((_packets == null) || (_packetIdx >= _packets.size())) {
            return;
        }

        Iterator mit = meta.iterator();
        for (int i = _packetIdx; i < _packets.size(); i++) {
            Packet p = _packets.get(i);
            p.setMeta((XmlDoc.Element)mit.next());
        }
    }

    public Object meta(int i) throws Throwable {
        Packet p = _packets.get(i);
        return p.meta();
    }

    /**
     * Counts unread packets, e.g. 5 packets with the cursor at 2 gives 3.
     */
    public int nbOfPackets() {
        return _packets.size() - _packetIdx;
    }

    /**
     * Ignored, because the count always comes from the packet list.
     */
    public void setNbOfPackets(int nb) {
        return;
    }

    public void setCloseAfterExecute(boolean close) {
        return;
    }
    
    public boolean closeAfterExecute() {
        return false;
    }
    
    @Override
    public void setIoMonitor(final ProgressMonitor pm) {
        return;
    }

    public int expectedNbOfOutputs() {
        return _minNbOutputs;
    }
    
    public void addDiscardListener(OutputDiscardListener cl) {
        _dls = ListUtil.addTo(_dls, cl);
    }
    
    public void removeDiscardListener(OutputDiscardListener cl) {
        ListUtil.remove(_dls, cl);
    }
    
    public void removeAllDiscardListeners() {
        _dls = null;
    }
    
    /**
     * Called only from discard(), after every packet has been asked to discard.
     */
    private void discarded() {
        if (_dls != null) {
            for (OutputDiscardListener cl : _dls) {
                cl.discarded();
            }
        }
    }

    /**
     * Latest time among packets that have one, e.g. 100 and 250 give 250; Long.MIN_VALUE when none
     * has a time or the list is empty.
     */
    @Override
    public long modifyTime() {
        long mtime = Long.MIN_VALUE;
        for (Packet p : _packets) {
            if (p.hasModifyTime()) {
                long pmt = p.modifyTime();
                if (pmt > mtime) {
                    mtime = pmt;
                }
            }
        }
        return mtime;
    }

    /**
     * Name of the packet under the cursor, or null once every packet has been read.
     */
    @Override
    public String name() {
        if (_packetIdx < _packets.size()) {
            return _packets.get(_packetIdx).name();
        }
        return null;
    }
}
