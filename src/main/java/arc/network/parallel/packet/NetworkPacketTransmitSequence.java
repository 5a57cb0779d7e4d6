/*
 * Tracks packets handed to a NetworkPacketSender until each is discarded, so a caller can block
 * until all of them have gone and learn the byte total. Each packet is wrapped so that its discard
 * reports back. Pending packets sit in a concurrent queue, and waitToComplete sleeps on this
 * object's monitor until that queue is empty.
 */
package arc.network.parallel.packet;

import arc.network.parallel.buffer.DataBufferPool;
import arc.network.parallel.channel.NetworkChannelAdaptor;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NetworkPacketTransmitSequence {
    private NetworkPacketSender _t;
    private DataBufferPool _bp;
    private ConcurrentLinkedQueue<NetworkPacket> _ps;
    private AtomicLong _transmitted;
    private AtomicBoolean _waitingToComplete;
    
    public NetworkPacketTransmitSequence(NetworkPacketSender t,DataBufferPool bp) {
        _transmitted = new AtomicLong();
        _waitingToComplete = new AtomicBoolean(false);
        _t = t;
        _bp = bp;
        _ps = new ConcurrentLinkedQueue<NetworkPacket>();
    }
    
    public void transmit(long streamId,long offset,int priority,int size,byte[] data) throws IOException {
        NetworkPacket p;
        
        // The subclass hooks discard so that freeing the buffer also marks the packet sent. The
        // packet is queued before send so that a discard during send still finds it.
        p = new NetworkPacket(streamId,offset,priority,size,data,_bp) {
            public void discard() {
                super.discard();
                NetworkPacketTransmitSequence.this.packetHasBeenSent(this);
            }
        };
        
        //keep track of packets as they are submitted to the transmitter
        _ps.add(p);
        
        //send packet to be transmitted (will eventually get notified of transmit complete via discard)
        _t.send(p);
    }
    
    private void packetHasBeenSent(NetworkPacket p) {
        // remove matches by equals, that is by stream id and offset, and is true only for the
        // first report of a packet, so its size is counted once.
        if(_ps.remove(p)) {
            _transmitted.addAndGet(p.size());
            if(_waitingToComplete.get() && _ps.isEmpty()) {
                this.notifyCompleted();
            }
        }
        else {
            System.out.println("That is not right!!");
        }
    }
    
    private synchronized void notifyCompleted() {
        notifyAll();
    }
    
    /**
     * The one-second timed wait rechecks the queue even if a notify came before this thread
     * waited. The result is the bytes of all packets discarded so far.
     */
    public synchronized long waitToComplete(NetworkChannelAdaptor ca) throws IOException {
        _waitingToComplete.set(true);
        while(_ps.size() > 0) {
            try { wait(1000); } catch(Throwable t) {}
        }
        return _transmitted.get();
    }
}
