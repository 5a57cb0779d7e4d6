/*
 * Sends datagrams to the descriptor's address and port from a socket bound to an ephemeral port on
 * the local host. Data comes either from a ChannelOutputStream or from buffers passed to consume,
 * and start must come before any send. When the descriptor gives a time per packet, sends are
 * paced: the send of packet n returns no earlier than n intervals after the first packet's start
 * time.
 */
package arc.network.udp;

import arc.clock.SystemClock;
import arc.utils.BufferPool;
import arc.utils.ThreadUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class OutputChannel extends Channel implements ChannelConsumer {

    private DatagramSocket _s;
    private int _bufferSize;
    private ChannelOutputStream _os;
    private InetAddress _dstAddr;
    private int _dstPort;
    private long _timePerPacket; // in nano seconds
    private long _nbPackets;
    private long _packetStartTime; // in nano seconds

    protected OutputChannel(ChannelDescriptor cd, final int bufferSize) {
        super(cd);
        _bufferSize = bufferSize;
        _dstAddr = cd.address();
        _dstPort = cd.port();
        _timePerPacket = cd.timePerPacket();
    }

    public Direction direction() {
        return Direction.OUTPUT;
    }

    public boolean start() throws Throwable {
        if (_s == null) {
            // Default to an anonymous port
            _s = createLocalSocket(java.net.InetAddress.getLocalHost(), 0, 0);
            return true;
        }
        return false;
    }

    /**
     * Restarts pacing; the next send takes a new start time.
     */
    public void reset() {
        _nbPackets = 0;
    }

    public ChannelOutputStream output() {
        if (_os == null) {
            _os = new ChannelOutputStream(this, _bufferSize);
        }

        return _os;
    }

    /**
     * Clears the local reference before closing, so a later start opens a fresh socket.
     */
    public boolean stop() {
        _s = null;
        return closeSocket();
    }

    public static OutputChannel create(ChannelDescriptor cd, final int bufferSize) {
        OutputChannel c = new OutputChannel(cd, bufferSize);
        addToChannels(c);
        return c;
    }

    public void consume(BufferPool.Buffer b) throws Throwable {
        try {
            // Send the data out
            send(b.array(), 0, b.length());
        } finally {
            // No matter what happens release the buffer
            b.discard();
        }
    }

    public void send(byte[] data, int off, int length) throws IOException {
        DatagramPacket dp = new DatagramPacket(data, off, length);
        dp.setAddress(_dstAddr);
        dp.setPort(_dstPort);
        if (_timePerPacket == 0) {
            _s.send(dp);
        } else {
            if (_nbPackets++ == 0) {
                _packetStartTime = SystemClock.nanoTime();
            }
            // Send the packet
            _s.send(dp);

            long t2 = SystemClock.nanoTime();
            // For example, with 1,000,000 ns per packet, if the third packet finishes 2,000,000 ns
            // after the start, the end time is start plus 3,000,000 ns and the thread sleeps
            // 1,000,000 ns. A packet that finishes late causes no sleep.
            long endTimeForPacket = _packetStartTime + _nbPackets * _timePerPacket;
            if (t2 < endTimeForPacket) {
                long wt = endTimeForPacket - t2;
                // Sleep
                ThreadUtil.sleepForNanoSeconds(wt);
            }
        }


    }

    public void terminated() throws Throwable {
        stop();
    }
}
