/*
 * Receives UDP packets on the descriptor's address and port. start opens the socket and runs a
 * ChannelReceiver on a new thread; the receiver counts packets and passes them to a
 * ChannelMultiConsumer that feeds each stream returned by connect. The receiver updates the
 * counters and the error under this object's monitor. stop waits on that monitor until the
 * receiver reports that it has ended.
 */
package arc.network.udp;

import arc.clock.SystemClock;
import arc.utils.BufferPool;

import java.io.IOException;
import java.net.DatagramSocket;

public class InputChannel extends Channel {

    /**
     * A timeout of 0 makes receive wait without limit. A non-zero timeout makes idle receives fail
     * and be recorded as errors while the loop continues.
     */
    public static final int DEFAULT_TIMEOUT = 0;

    private ChannelReceiver _cr;
    private ChannelMultiConsumer _mc;
    private BufferPool _bp;
    private int _maxNbBuffers;
    private int _timeout;

    private long _nb;
    private long _length;
    private Throwable _error;
    private long _errorTime;

    protected InputChannel(ChannelDescriptor cd, final int bufferSize, final int maxNbBuffers, final int timeout) {
        super(cd);

        _bp = new BufferPool(bufferSize, Integer.MAX_VALUE);
        _maxNbBuffers = maxNbBuffers;
        _timeout = timeout;
        _mc = new ChannelMultiConsumer();
    }

    public Direction direction() {
        return Direction.INPUT;
    }

    public int bufferSize() {
        return _bp.minBufferSize();
    }

    public int maxNbBuffers() {
        return _maxNbBuffers;
    }

    public int numberOfConsumers() {
        return _mc.numberOfConsumers();
    }

    public synchronized boolean start() throws Throwable {
        if (_cr != null) {
            return false;
        }

        ChannelDescriptor cd = descriptor();
        DatagramSocket s = createLocalSocket(cd.address(), cd.port(), _timeout);
        _cr = new ChannelReceiver(this, s, _bp, _bp.minBufferSize(), _mc);
        Thread t = new Thread(_cr, "UDP Input Channel: " + name());
        t.start();
        return true;
    }

    public synchronized ChannelStatistics statistics() {
        return new ChannelStatistics(_nb, _length, _error, _errorTime);
    }

    /**
     * Streams may be connected before or after start. Closing one removes it from the fan-out even
     * if the base close throws.
     */
    public synchronized ChannelInputStream connect() {
        ChannelInputStream is = new ChannelInputStream(_maxNbBuffers) {

            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    closedInputStream(this);
                }
            }
        };

        _mc.add(is);
        return is;
    }

    private synchronized void closedInputStream(ChannelInputStream is) {
        _mc.remove(is);
    }

    public synchronized boolean stop() {
        if (_cr == null) {
            return false;
        }

        // Closing the socket unblocks a receive in progress. That failure can arrive before the
        // abort flag is set, so the recorded error is cleared at the end.
        closeSocket();
        _cr.abort();
        // wait releases the monitor, letting the receiver thread enter terminated, clear _cr and
        // notify.
        while (_cr != null) {
            try {
                wait();
            } catch (Throwable e) {
            }
        }
        try {
            _mc.terminated();
        } catch (Throwable t1) {
        }
        _error = null;
        return true;
    }

    public static InputChannel create(ChannelDescriptor cd, final int bufferSize, final int maxNbBuffers, final int timeout) {
        InputChannel c = new InputChannel(cd, bufferSize, maxNbBuffers, timeout);
        addToChannels(c);
        return c;
    }

    protected synchronized void received(long length) {
        _nb++;
        _length += length;
    }

    protected synchronized void terminated(ChannelReceiver cr) {
        _cr = null;
        notifyAll();
    }

    protected synchronized void ioFailure(Throwable t) {
        _error = t;
        _errorTime = SystemClock.currentTimeMillis();
    }
}
