/*
 * Holds a fixed snapshot of an input channel's packet count, total bytes received, and the last
 * receive error with the time it was recorded.
 */
package arc.network.udp;

public class ChannelStatistics {

    private long _nbPackets;
    private long _length;
    private Throwable _error;
    private long _errorTime;

    public ChannelStatistics(long nbPackets, long length, Throwable error, long errorTime) {
        _nbPackets = nbPackets;
        _length = length;
        _error = error;
        _errorTime = errorTime;
    }

    public long nbPackets() {
        return _nbPackets;
    }

    public long length() {
        return _length;
    }

    public Throwable error() {
        return _error;
    }

    public long errorTime() {
        return _errorTime;
    }
}
