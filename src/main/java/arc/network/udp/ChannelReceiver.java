/*
 * Runs an InputChannel's receive loop on its own thread. Each datagram goes into a fresh pooled
 * buffer whose length is set to the bytes received, and that buffer is handed to the consumer.
 * Failures are reported to the channel unless the loop was aborted, and on exit the channel is
 * told the receiver has ended.
 */
package arc.network.udp;

import arc.utils.BufferPool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ChannelReceiver implements Runnable {

    private InputChannel _c;
    private boolean _aborted;
    private DatagramSocket _s;
    private BufferPool _bp;
    private int _bufferSize;
    private ChannelConsumer _cs;

    public ChannelReceiver(InputChannel c, DatagramSocket s, BufferPool bp, int bufferSize, ChannelConsumer cs) {
        _c = c;
        _s = s;
        _bp = bp;
        _bufferSize = bufferSize;
        _cs = cs;
    }

    public synchronized void abort() {
        _aborted = true;
    }

    private synchronized boolean aborted() {
        return _aborted;
    }

    public void run() {
        while (true) {
            // The abort flag is seen only between receives, so stopping also relies on closing the
            // socket to end a blocked receive.
            if (aborted()) {
                break;
            }
            BufferPool.Buffer b = _bp.get(_bufferSize);
            // Receive directly into the pooled buffer's array
            byte[] data = b.array();
            DatagramPacket dp = new DatagramPacket(data, data.length);
            try {
                _s.receive(dp);
                dp.getOffset();
                int length = dp.getLength();
                _c.received(length);
                b.setLength(length);
                BufferPool.Buffer cb = b;
                // Once consumed, the buffer belongs to the consumer.
                b = null;
                _cs.consume(cb);
            } catch (Throwable t) {
                if (b != null) {
                    b.discard();
                }
                if (!aborted()) {
                    _c.ioFailure(t);
                }
            }
        }
        _c.terminated(this);
    }
}
