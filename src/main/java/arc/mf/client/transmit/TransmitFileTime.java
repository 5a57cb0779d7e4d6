/*
 * File timestamp in milliseconds with an optional nanosecond part; the one-argument constructor
 * leaves nanoseconds at zero.
 */
package arc.mf.client.transmit;

public class TransmitFileTime {
    
    private long _ms;
    private long _ns;
    
    public TransmitFileTime(long ms) {
        _ms = ms;
    }
    
    public TransmitFileTime(long ms, long ns) {
        _ms = ms;
        _ns = ns;
    }
    
    public long milliSeconds() {
        return _ms;
    }
    
    public long nanoSeconds() {
        return _ns;
    }
}
