/*
 * Compresses a whole input stream in memory with GZIP or plain Deflate and returns the compressed
 * bytes as a LongInputStream. Output buffers are pooled in a static stack shared by all threads
 * behind synchronized get and put; each call takes a buffer at the start and pushes it back in
 * finally.
 */
package arc.utils;

import arc.streams.ByteOutputStream;
import arc.streams.LongByteInputStream;
import arc.streams.LongInputStream;
import arc.streams.StreamCopy;

import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Computes the compressed version of an input-stream.
 */

public class Compress {

    /**
     * Raw Stack of ByteOutputStream; it grows by one buffer for each call running at the same time
     * and is only shrunk by get.
     */
    private static Stack _buffers = new Stack();

    public static LongInputStream gzip(InputStream is) throws Throwable {
        // The initial size is half of available(), truncated, e.g. 1001 bytes gives 500;
        // available() may be 0 for streams that can't tell.
        ByteOutputStream out = get((int) (is.available() * .5));
        try {
            GZIPOutputStream gout = new GZIPOutputStream(out);
            StreamCopy.copy(is, gout);
            // Closing finishes the GZIP stream and writes its trailer before the bytes are read;
            // toByteArray must run inside try, because finally hands the buffer back for another
            // call to reuse.
            gout.close();
            return new LongByteInputStream(out.toByteArray());
        } finally {
            put(out);
        }
    }

    public static LongInputStream deflate(InputStream is) throws Throwable {
        ByteOutputStream out = get((int) (is.available() * .5));
        try {
            DeflaterOutputStream gout = new DeflaterOutputStream(out);
            StreamCopy.copy(is, gout);
            gout.close();
            return new LongByteInputStream(out.toByteArray());
        } finally {
            put(out);
        }
    }

    private static synchronized ByteOutputStream get(int size) {
        if (_buffers.isEmpty()) {
            return new ByteOutputStream(size);
        }
        ByteOutputStream out = (ByteOutputStream) _buffers.pop();
        out.reset(size);
        return out;
    }

    private static synchronized void put(ByteOutputStream b) {
        _buffers.push(b);
    }
}
