/*
 * Packets arrive through consume on the receiver thread and are read as bytes by another thread.
 * Both sides share a queue guarded by its own monitor, and the head buffer is read from position
 * _boff. A buffer leaves the queue and is discarded once it has been fully read. terminated makes
 * reads return end of stream and wakes any blocked reader.
 */
package arc.network.udp;

import arc.streams.IsBlockingStream;
import arc.utils.BufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Turns received packets into a byte stream. At most maxNbBuffers packets are queued; when the
 * queue is full, the oldest packet not partly read is dropped to make room for the newest.
 */
public class ChannelInputStream extends InputStream implements ChannelConsumer, IsBlockingStream {

    private LinkedList<BufferPool.Buffer> _bs;
    private int _maxNbBuffers;
    /**
     * _offset counts every byte returned over the stream's life; _boff is the read position within
     * the head buffer only.
     */
    private long _offset;
    private int _boff;
    /**
     * Number of readers blocked in buffer(); consume notifies only when it is non-zero.
     */
    private int _waiting;
    private boolean _terminated;

    public ChannelInputStream(int maxNbBuffers) {
        _bs = new LinkedList<BufferPool.Buffer>();
        _maxNbBuffers = maxNbBuffers;
    }

    public long offset() {
        return _offset;
    }

    /**
     * Returns the head buffer without removing it. Returns null when terminated, or when the queue
     * is empty and block is false. Interruptions while waiting are swallowed, and the wait
     * continues until data arrives or the stream is terminated.
     */
    private BufferPool.Buffer buffer(boolean block) {
        synchronized (_bs) {
            if (_terminated) {
                return null;
            }
            if (_bs.isEmpty()) {
                if (!block) {
                    return null;
                }
                _waiting++;
                try {
                    while (_bs.isEmpty()) {
                        try {
                            _bs.wait();
                        } catch (Throwable e) {
                        }
                        if (_terminated) {
                            break;
                        }
                    }
                } finally {
                    _waiting--;
                }
            }
            return _bs.peekFirst();
        }
    }

    public int read() throws IOException {
        BufferPool.Buffer bb = buffer(true);
        if (bb == null) {
            return -1;
        }
        // Java bytes are signed, so a stored -1 is returned as 255, keeping the InputStream range
        // 0..255.
        int v = (int) bb.array()[_boff++];
        if (v < 0) {
            v += 256;
        }
        if (_boff == bb.length()) {
            consumed(bb);
        }
        _offset++;
        return v;
    }

    /**
     * Blocks only for the first buffer, then takes whatever is already queued. For example, with
     * 100 bytes queued and len 300, it returns 100 instead of waiting.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        BufferPool.Buffer bb = buffer(true);
        if (bb == null) {
            return -1;
        }
        int read = 0;
        int remain = len;
        boolean reading = true;
        while (reading) {
            int chunk = bb.length() - _boff;
            if (chunk > remain) {
                chunk = remain;
            }
            System.arraycopy(bb.array(), _boff, b, off, chunk);
            _boff += chunk;
            if (_boff == bb.length()) {
                consumed(bb);
            }
            _offset += chunk;
            read += chunk;
            off += chunk;
            if (read == len) {
                break;
            }
            remain -= chunk;
            bb = buffer(false);
            if (bb == null) {
                return read;
            }
        }
        return read;
    }

    public void consume(BufferPool.Buffer b) {
        synchronized (_bs) {
            // Check to see if we have too many buffers waiting to be served
            if (_bs.size() == _maxNbBuffers) {
                // We will discard the oldest buffer not being read because we cannot consume
                // or enqueue the new buffer
                int idx = (_boff > 0) ? 1 : 0;
                if (idx >= _bs.size()) {
                    b.discard();
                    return;
                }
                BufferPool.Buffer bb = _bs.remove(idx);
                bb.discard();
            }
            _bs.addLast(b);
            if (_waiting > 0) {
                _bs.notifyAll();
            }
        }
    }

    private void consumed(BufferPool.Buffer b) {
        synchronized (_bs) {
            _bs.remove(b);
            _boff = 0;
            b.discard();
        }
    }

    public void terminated() {
        synchronized (_bs) {
            _terminated = true;
            // Notify any threads waiting for data to arrive
            // that we are terminated
            _bs.notifyAll();
        }
    }

    public synchronized boolean hasDataAvailable() {
        if (_bs.isEmpty()) {
            return false;
        }
        return true;
    }
}
