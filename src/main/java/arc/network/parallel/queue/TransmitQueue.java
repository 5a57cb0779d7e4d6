/*
 * A bounded priority queue between packet producers and a transmitting consumer, where higher
 * priority values sit nearer the front and equal priorities keep arrival order. transmit blocks
 * while the queue holds maxSize packets, and next blocks while it is empty; both use one monitor
 * and the _waiting count of blocked threads. After terminate, blocked and later calls return at
 * once, and next returns null.
 */
package arc.network.parallel.queue;

import arc.network.parallel.packet.NetworkPacket;

import java.util.LinkedList;
import java.util.ListIterator;

public class TransmitQueue {
    private LinkedList<NetworkPacket> _q;
    private int _maxSize;
    private boolean _terminated;
    /**
     * Counts threads blocked in transmit or next; notifications are sent only when it is above
     * zero.
     */
    private int _waiting;
    
    public TransmitQueue(int maxSize) {
        _q = new LinkedList<NetworkPacket>();
        _maxSize = maxSize;
    }
    
    public synchronized int size() {
        return _q.size();
    }
    
    public synchronized void transmit(NetworkPacket p) {
        boolean isFirst;
        
        if(_terminated) return;
        
        // Interrupts are swallowed and the wait resumes, so only a free slot or terminate releases
        // a producer.
        while(_q.size() >= _maxSize) {
            _waiting++;
            try { this.wait(); } catch(Throwable t) {}
            finally {
                _waiting--;
            }
            if(_terminated) return;
        }
        
        if(_q.isEmpty()) {
            _q.add(p);
        }
        else {
            int priority = p.priority();
            if(priority <= _q.getLast().priority()) {
                //goes on back
                _q.addLast(p);
            }
            else if(priority <= _q.getFirst().priority()) {
                isFirst = true;
                
                ListIterator<NetworkPacket> it = _q.listIterator();
                while(it.hasNext()) {
                    NetworkPacket pp = it.next();
                    if(isFirst) {
                        isFirst = false;
                        continue;
                    }
                    if(priority > pp.priority()) {
                        //goes before pp
                        it.previous();
                        it.add(p);
                        break;
                    }
                }
            }
            else {
                //goes on front
                _q.addFirst(p);
            }
        }

        if(_waiting > 0) {
            this.notify();
        }
    }
    
    public synchronized NetworkPacket next() {
        NetworkPacket np;
        
        if(_terminated) return null;
        
        if(_q.isEmpty()) {
            _waiting++;
            try {
                while(_q.isEmpty()) {
                    try { this.wait(); } catch(Throwable t) {}
                    if(_terminated) return null;
                }
            }
            finally {
                _waiting--;
            }
        }
        
        np = _q.removeFirst();
        // notifyAll wakes any producer blocked on a full queue, now that a slot is free.
        if(_waiting > 0) {
            this.notifyAll();
        }
        return np;
    }
    
    public synchronized void terminate() {
        _terminated = true;
        this.notifyAll();
    }
}
