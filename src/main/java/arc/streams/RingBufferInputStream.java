/*
 * Exposes a RingBuffer as an InputStream: array reads and skip go through readBlocking, while
 * read() and available() delegate directly.
 */
package arc.streams;

import arc.io.RingBuffer;

import java.io.IOException;
import java.io.InputStream;

/** Returns an InputStream that reads from the given ringbuffer */
public class RingBufferInputStream extends InputStream {
    final private RingBuffer _ringBuffer;

    public RingBufferInputStream(RingBuffer ringBuffer) {
        _ringBuffer = ringBuffer;
    }

    @Override
    public int available() {
        return _ringBuffer.available();
    }

    @Override
    public int read() throws IOException {
        return _ringBuffer.read();
    }

    @Override
    public int read(byte[] b) {
        return _ringBuffer.readBlocking(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return _ringBuffer.readBlocking(b, off, len);
    }

    @Override
    public long skip(long n) {
        // Skips by reading into a throwaway buffer of up to 10000 bytes at a time, e.g. skipping
        // 25000 takes reads of 10000, 10000 and 5000; on -1 it returns the count skipped so far.
        byte[] drop = new byte[10000];

        long done = 0;
        while (done < n) {
            long max = Math.min(drop.length, n - done);
            int skipped = _ringBuffer.readBlocking(drop, 0, (int) max);
            if (skipped == -1) {
                return done;
            } else {
                done += skipped;
            }
        }
        return done;
    }

    @Override
    public String toString() {
        return "RBInputStream: " + _ringBuffer;
    }
}
