/*
 * Copies bytes from input streams or files into output streams or files, and characters from a
 * Reader to a Writer. Nearly every byte overload funnels into doCopy. doCopy lets a stream that
 * can copy itself do so, or else picks single- or double-buffered copying in bufferCopy. Buffers
 * come from a class-wide pool keyed by the fixed size list, handed out by the synchronized
 * allocate and taken back by deallocate. File destinations can be forced to storage, either once
 * at the end or through an asynchronous forcer fed by each write. The file-to-file copy can also
 * add a checksum wrapper and timing callbacks, and callers can pass periodic abort checks.
 */
package arc.streams;

import arc.clock.SystemClock;
import arc.exception.AbortedException;
import arc.file.sync.FileChannelAsyncForce;
import arc.io.IoInstrumentation;
import arc.utils.Duration;
import arc.utils.FileUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Checksum;

public class StreamCopy {

    /**
     * Chooses how far a written file is pushed to storage: NONE does nothing, DATA forces contents
     * only and META_AND_DATA also forces metadata, the boolean each force method passes on.
     */
    public enum ForceToStorage {

        NONE, DATA, META_AND_DATA;

        public boolean metadata() {
            switch (this) {
            case META_AND_DATA:
                return true;
            case DATA:
            default:
                return false;
            }
        }

        public void force(FileOutputStream os) throws IOException {
            switch (this) {
            case META_AND_DATA:
                os.getChannel().force(true);
                break;
            case DATA:
                os.getChannel().force(false);
                break;
            case NONE:
            default:
                break;
            }
        }

        /**
         * Makes the same choice as the stream version but goes through FileUtil.forceToStorage,
         * passing ioi along with the metadata flag.
         */
        public void force(FileChannel fc, IoInstrumentation ioi) throws IOException {
            switch (this) {
            case META_AND_DATA:
                FileUtil.forceToStorage(fc, true, ioi);
                break;
            case DATA:
                FileUtil.forceToStorage(fc, false, ioi);
                break;
            case NONE:
            default:
                break;
            }
        }
    };

    /**
     * Callback used only by the file-to-file copy, with nanosecond durations from SystemClock. It
     * is called once per opened file and once per write, with the duration of the last read before
     * that write. It is called once more after a data sync.
     */
    public interface ActivityMonitor {

        public void openedSource(long nanoTime);

        public void openedDestination(long nanoTime);

        public void copied(long amount, long readNanoTime, long writeNanoTime);

        public void synced(long amount, long nanoTime);
    }

    /**
     * Polled by the buffered copies. Once at least bytesToCopyBeforeChecking bytes have been read
     * since the last poll, the next read is preceded by hasBeenAborted, and true raises
     * AbortedException.
     */
    public interface AbortCheck {

        public long bytesToCopyBeforeChecking();

        public boolean hasBeenAborted();
    }

    /**
     * Pool size classes, largest first. allocate and bufferSize take the first entry not above the
     * request, falling back to the last entry (1024), and maxBufferSize returns the first.
     */
    public static int[] BUFFER_SIZES = new int[] { 1024 * 1024, 512 * 1024, 256 * 1024, 128 * 1024, 64 * 1024,
            16 * 1024, 8 * 1024, 4 * 1024, 1024 };
    /**
     * One lazily created free list per BUFFER_SIZES entry at the same index, touched only inside
     * the synchronized allocate and deallocate.
     */
    private static List[] _bpools = new List[StreamCopy.BUFFER_SIZES.length];
    /**
     * Class-wide length above which copies are double-buffered; -1 turns this off, and per-call
     * IoPerformanceHints can override it in doCopy.
     */
    private static volatile long _doubleBufferedThreshold = -1;

    public static void copy(InputStream is, byte[] data, int length) throws IOException {
        copy(is, data, 0, length);
    }

    /**
     * Loops because a read may return fewer bytes than asked. End of stream before length bytes
     * arrive raises IOException, leaving the bytes already read in the array.
     */
    public static void copy(InputStream is, byte[] data, int off, int length) throws IOException {
        int remain = length;
        while (remain > 0) {
            int nb = is.read(data, off, remain);
            if (nb == -1) {
                throw new IOException("Unexpected end of stream");
            }
            remain -= nb;
            off += nb;
        }
    }

    public static void copy(InputStream in, OutputStream out, int length) throws IOException {
        doCopy(in, out, length, null, null);
    }

    public static long copy(InputStream in, OutputStream out, long length) throws IOException {
        return doCopy(in, out, length, null, null);
    }

    /**
     * The stream's remaining() becomes the known length, so a value of 0 returns at once without
     * reading.
     */
    public static long copy(LongInputStream in, OutputStream out) throws IOException {
        return doCopy(in, out, in.remaining(), null, null);
    }

    public static long copy(LongInputStream in, OutputStream out, AbortCheck ac) throws IOException {
        return doCopy(in, out, in.remaining(), null, ac);
    }

    public static long copy(InputStream in, OutputStream out, IoPerformanceHints phs) throws IOException {
        return doCopy(in, out, -1, phs, null);
    }

    public static long copy(InputStream in, OutputStream out, long length, IoPerformanceHints phs) throws IOException {
        return doCopy(in, out, length, phs, null);
    }

    public static long copy(LongInputStream in, OutputStream out, IoPerformanceHints phs) throws IOException {
        return doCopy(in, out, in.remaining(), phs, null);
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return doCopy(in, out, -1, null, null);
    }

    public static long copy(InputStream in, OutputStream out, AbortCheck ac) throws IOException {
        return doCopy(in, out, -1, null, ac);
    }

    public static long copy(LongInputStream in, OutputStream out, long length) throws IOException {
        return doCopy(in, out, length, null, null);
    }

    public static long copy(LongInputStream in, OutputStream out, long length, AbortCheck ac) throws IOException {
        return doCopy(in, out, length, null, ac);
    }

    public static long copy(InputStream in, File out) throws IOException {
        return copy(in, out, (ForceToStorage) null);
    }

    /**
     * The file stream opened here is closed in finally even when the copy throws, while out stays
     * open for the caller.
     */
    public static long copy(File in, OutputStream out) throws IOException {
        LongInputStream is = new LongFileInputStream(in);
        try {
            return copy(is, out);
        } finally {
            is.close();
        }
    }

    public static long copy(InputStream in, File out, ForceToStorage force) throws IOException {
        return copy(in, out, -1, force);
    }

    public static long copy(InputStream in, File out, long length, ForceToStorage force) throws IOException {
        return copy(in, out, length, null, force);
    }

    public static long copy(InputStream in, File out, IoPerformanceHints phs, ForceToStorage force) throws IOException {
        return copy(in, out, -1, phs, force);
    }

    public static long copy(InputStream in, File out, IoPerformanceHints phs, ForceToStorage force, IoInstrumentation ioi)
            throws IOException {
        return copy(in, out, -1, phs, force);
    }

    public static long copy(InputStream in, File out, long length, IoPerformanceHints phs, ForceToStorage force)
            throws IOException {
        return copy(in, out, length, phs, force, null);
    }

    /**
     * Writes in to a newly created or truncated file, and when force is non-null flushes and
     * forces it before the close in finally. The ioi end call sits in a finally so the force time
     * is reported even when forcing throws. A failed copy leaves the partial file in place.
     */
    public static long copy(InputStream in, File out, long length, IoPerformanceHints phs, ForceToStorage force,
            IoInstrumentation ioi) throws IOException {
        FileOutputStream os;
        if (ioi == null) {
            os = new FileOutputStream(out);
        } else {
            os = new FileOutputStream(out) {
                @Override
                public void write(int b) throws IOException {
                    super.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    super.write(b, off, len);
                }
            };
        }
        try {
            long size = copy(in, os, length, phs);
            if (force != null) {
                os.flush();
                long t1 = 0;
                if (ioi != null) {
                    t1 = SystemClock.nanoTime();
                    ioi.beginForceToStorage();
                }
                try {
                    force.force(os);
                } finally {
                    if (ioi != null) {
                        ioi.endForceToStorage(SystemClock.nanoTime() - t1);
                    }
                }
            }
            return size;
        } finally {
            os.close();
        }
    }

    public static long copy(LongInputStream in, File out) throws IOException {
        return copy(in, out, in.remaining());
    }

    public static long copy(LongInputStream in, File out, long length) throws IOException {
        return copy(in, out, length, null);
    }

    public static long copy(LongInputStream in, File out, long length, ForceToStorage force) throws IOException {
        return copy(in, out, length, (IoPerformanceHints) null, force);
    }

    public static void copy(LongInputStream in, File out, long length, ForceToStorage force, Long autoForceAfter)
            throws IOException {
        StreamCopy.copy(in, out, length, null, force, autoForceAfter);
    }

    public static long copy(LongInputStream in, File out, long length, OutputStreamWrapper wf, ForceToStorage force,
            Long autoForceAfter) throws IOException {
        return copy(in, out, length, wf, force, (IoInstrumentation) null, autoForceAfter);
    }

    /**
     * Copies through a LongFileOutputStream, optionally wrapped by wf, so the data passes through
     * the wrapper while forcing still targets the underlying channel. With force and
     * autoForceAfter both set, a FileChannelAsyncForce is given each written chunk and synced at
     * the end. Without autoForceAfter, one direct force is done after the copy. Any failure closes
     * the stream, deletes the partial file and rethrows as an IOException naming it.
     */
    public static long copy(LongInputStream in, File out, long length, OutputStreamWrapper wf, ForceToStorage force,
            IoInstrumentation ioi, Long autoForceAfter) throws IOException {
        LongFileOutputStream fos = new LongFileOutputStream(out, ioi);
        OutputStream os = fos;
        try {
            if (wf != null) {
                os = wf.wrap(fos);
            }
            FileChannelAsyncForce af = null;
            // autoForceAfter only matters when force is set; with force null nothing is forced at
            // all.
            if (force != null) {
                if (autoForceAfter != null) {
                    af = new FileChannelAsyncForce(fos.channel(), autoForceAfter.longValue(), force.metadata(), ioi);
                }
            }
            long copied = doCopy(in, os, length, null, null, af);
            // Flushing first moves bytes still held by the wrapper down to fos, because forcing
            // the channel covers only what has reached the file.
            os.flush();
            if (force != null) {
                if (af == null) {
                    force.force(fos.channel(), ioi);
                } else {
                    af.sync();
                }
            }
            return copied;
        } catch (Throwable t) {
            os.close();
            os = null;
            FileUtil.delete(out);
            throw new IOException("Copying input stream to file: " + out, t);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public static void copy(LongDataInputStream in, OutputStream out, long length) throws IOException {
        doCopy(in, out, length, null, null);
    }

    public static void copy(Reader in, Writer out) throws IOException {
        doCopy(in, out);
    }

    public static void copy(File src, File dst) throws IOException {
        copy(src, dst, (Checksum) null, false, null, null);
    }

    public static void copy(File src, File dst, IoPerformanceHints phs) throws IOException {
        copy(src, dst, (Checksum) null, phs);
    }

    public static void copy(File src, File dst, Checksum csum) throws IOException {
        copy(src, dst, csum, false, null, null);
    }

    public static void copy(File src, File dst, Checksum csum, boolean dataSync, ActivityMonitor pm) throws IOException {
        StreamCopy.copy(src, dst, csum, dataSync, null, pm);
    }

    public static void copy(File src, File dst, Checksum csum, IoPerformanceHints phs) throws IOException {
        copy(src, dst, csum, false, phs, null);
    }

    /**
     * Pairs read and write timings for ActivityMonitor. Each read overwrites the stored duration
     * and ignores its byte count, so a write reports its own duration with only the most recent
     * read's duration.
     */
    private static class CopyProgressMonitor {

        private ActivityMonitor _pm;
        private long _readTime;

        public CopyProgressMonitor(ActivityMonitor pm) {
            _pm = pm;
        }

        public void read(long amount, long nanoTime) {
            _readTime = nanoTime;
        }

        public void wrote(long amount, long nanoTime) {
            _pm.copied(amount, _readTime, nanoTime);
        }
    }

    /**
     * Copies src to dst, timing each stage when pm is given. The length taken from FileUtil.length
     * fixes how many bytes are read, so a source that shrinks meanwhile ends in EOFException and
     * bytes appended later are not copied. With csum, the source is wrapped in a CsumInputStream
     * that takes over the read timing. With dataSync, the destination is flushed and its data
     * forced before closing. Open and close failures are rethrown as IOException naming the
     * absolute path.
     */
    public static void copy(File src, File dst, Checksum csum, boolean dataSync, IoPerformanceHints phs,
            ActivityMonitor pm) throws IOException {
        final CopyProgressMonitor cpm = pm == null ? null : new CopyProgressMonitor(pm);
        long t1 = 0;
        if (pm != null) {
            t1 = SystemClock.nanoTime();
        }
        LongInputStream is;
        try {
            is = new LongFileInputStream(src) {
                @Override
                public int read() throws IOException {
                    // When csum is set, the outer CsumInputStream does the timing, so skipping it
                    // here keeps one read from being timed at both layers.
                    if (cpm == null || csum != null)
                        return super.read();
                    long t1 = SystemClock.nanoTime();
                    int r = super.read();
                    if (r >= 0) {
                        cpm.read(1, SystemClock.nanoTime() - t1);
                    }
                    return r;
                }

                @Override
                public int read(byte[] data, int off, int length) throws IOException {
                    if (cpm == null || csum != null)
                        return super.read(data, off, length);
                    long t1 = SystemClock.nanoTime();
                    int r = super.read(data, off, length);
                    // A read of 0 bytes or end of stream (-1) records nothing, leaving the
                    // previous read time for the next write report.
                    if (r > 0) {
                        cpm.read(r, SystemClock.nanoTime() - t1);
                    }
                    return r;
                }
            };
        } catch (Throwable t) {
            throw new IOException("Failed to open (for read): " + src.getAbsolutePath(), t);
        }
        if (pm != null) {
            pm.openedSource(SystemClock.nanoTime() - t1);
        }
        try {
            if (csum != null) {
                is = new CsumInputStream(is, csum) {
                    @Override
                    public int read() throws IOException {
                        if (cpm == null)
                            return super.read();
                        long t1 = SystemClock.nanoTime();
                        int r = super.read();
                        if (r >= 0) {
                            cpm.read(1, SystemClock.nanoTime() - t1);
                        }
                        return r;
                    }

                    @Override
                    public int read(byte[] data, int off, int length) throws IOException {
                        if (cpm == null)
                            return super.read(data, off, length);
                        long t1 = SystemClock.nanoTime();
                        int r = super.read(data, off, length);
                        if (r > 0) {
                            cpm.read(r, SystemClock.nanoTime() - t1);
                        }
                        return r;
                    }
                };
            }
            if (pm != null) {
                t1 = SystemClock.nanoTime();
            }
            FileOutputStream os;
            try {
                os = new FileOutputStream(dst) {
                    @Override
                    public void write(int data) throws IOException {
                        if (cpm == null) {
                            super.write(data);
                            return;
                        }
                        long t1 = SystemClock.nanoTime();
                        super.write(data);
                        cpm.wrote(1, SystemClock.nanoTime() - t1);
                    }

                    @Override
                    public void write(byte[] data, int off, int length) throws IOException {
                        if (cpm == null) {
                            super.write(data, off, length);
                            return;
                        }
                        long t1 = SystemClock.nanoTime();
                        super.write(data, off, length);
                        // Reports the requested length, since FileOutputStream.write either writes
                        // every byte or throws.
                        cpm.wrote(length, SystemClock.nanoTime() - t1);
                    }
                };
            } catch (Throwable t) {
                throw new IOException("Failed to open (for write): " + dst.getAbsolutePath(), t);
            }
            if (pm != null) {
                pm.openedDestination(SystemClock.nanoTime() - t1);
            }
            try {
                // The source length selects the known-length path in bufferCopy. An empty source
                // returns 0 at once, leaving dst created but empty.
                long length = doCopy(is, os, FileUtil.length(src), phs, null);
                if (dataSync) {
                    if (pm != null) {
                        t1 = SystemClock.nanoTime();
                    }
                    os.flush();
                    // force(false) syncs contents only, and the measured time is reported with the
                    // copied byte count.
                    os.getChannel().force(false);
                    if (pm != null) {
                        pm.synced(length, SystemClock.nanoTime() - t1);
                    }
                }
            } finally {
                // An exception thrown here replaces any exception already propagating from the
                // copy.
                try {
                    os.close();
                } catch (Throwable t) {
                    throw new IOException("Failed to close (destination): " + dst.getAbsolutePath(), t);
                }
            }
        } finally {
            try {
                is.close();
            } catch (Throwable t) {
                throw new IOException("Failed to close (source): " + src.getAbsolutePath(), t);
            }
        }
    }

    private static long doCopy(InputStream in, OutputStream out, long length, IoPerformanceHints phs, AbortCheck ac)
            throws IOException {
        return doCopy(in, out, length, phs, ac, null);
    }

    /**
     * A DirectCopyTo source, checked first, or a DirectCopyFrom destination copies itself,
     * skipping hints, abort checks and the asynchronous forcer. Otherwise double buffering is used
     * only when a threshold is in effect and length exceeds it. With threshold 1048576, a length
     * of 2000000 is double-buffered, while 1048576 or -1 (unknown) is not.
     */
    private static long doCopy(InputStream in, OutputStream out, long length, IoPerformanceHints phs, AbortCheck ac,
            FileChannelAsyncForce af) throws IOException {
        // Zero length returns before either stream is inspected, so nothing is read or written,
        // not even by a direct copier.
        if (length == 0) {
            return 0;
        }

        if (in instanceof DirectCopyTo) {
            DirectCopyTo dc = (DirectCopyTo) in;
            return dc.copyTo(out);
        }
        if (out instanceof DirectCopyFrom) {
            DirectCopyFrom dc = (DirectCopyFrom) out;
            return dc.copyFrom(in);
        }

        long dbth = _doubleBufferedThreshold;
        long blockSize = 512;
        long maxIoSize = Long.MAX_VALUE;
        // Hints replace the defaults. Without asyncIO double buffering is off whatever the global
        // setting, and with asyncIO the hint's threshold wins only if it has one. The hint's I/O
        // multiple and maximum I/O size replace the 512 block size and the unlimited cap.
        if (phs != null) {
            if (phs.asyncIO) {
                if (phs.haveDoubleBufferedThreshold()) {
                    dbth = phs.doubleBufferThreshold;
                }
            } else {
                dbth = -1;
            }
            blockSize = phs.preferredIoMultiple;
            maxIoSize = phs.maxIoSize;
        }
        boolean doubleBuffer = false;
        if (dbth != -1) {
            if (length > dbth) {
                doubleBuffer = true;
            }
        }

        if (doubleBuffer) {
            return doubleBufferedCopy(in, out, length, blockSize, maxIoSize, ac, af);
        }
        return singleBufferCopy(in, out, length, blockSize, maxIoSize, ac, af);
    }

    private static long singleBufferCopy(InputStream in, OutputStream out, long length, long blockSize, long maxIoSize,
            AbortCheck ac, FileChannelAsyncForce af) throws IOException {
        return bufferCopy(in, out, length, blockSize, maxIoSize, ac, false, af);
    }

    /**
     * With a known length, exactly length bytes are read and written in chunks of at most the
     * pooled buffer's size. With -1, the source is read until it reports end of data, and each
     * full or partly filled buffer is written. When doubleBuffered, output goes through an
     * AsynchronousOutputStream and two buffers alternate. Buffers return to the pool in finally.
     */
    private static long bufferCopy(InputStream in, OutputStream out, long length, long blockSize, long maxIoSize,
            AbortCheck ac, boolean doubleBuffered, FileChannelAsyncForce af) throws IOException {

        IsBlockingStream ib = null;
        boolean knownLength;
        long bsize;
        // Unknown length starts from blockSize, then takes the stream's own preferred multiple, or
        // else its available count if larger. Available 70000 with block 512 requests 70000, which
        // allocate rounds down to 65536.
        if (length == -1) {
            knownLength = false;
            bsize = blockSize;
            if (in instanceof HasPreferredIoMultiple) {
                HasPreferredIoMultiple pim = (HasPreferredIoMultiple) in;
                bsize = pim.preferredIoMultiple();
            } else {
                int avail = in.available();
                if (avail > bsize) {
                    bsize = avail;
                }
            }
            // A blocking-aware source lets a partly filled buffer be written as soon as no more
            // data is ready, instead of waiting to fill it.
            if (in instanceof IsBlockingStream) {
                ib = (IsBlockingStream) in;
            }
        } else {
            knownLength = true;
            // For a known length the whole length is requested and allocate rounds it down. 300000
            // bytes get a 262144-byte buffer and are copied as 262144 then 37856.
            bsize = length;
        }

        byte[] b1 = allocate(bsize, maxIoSize);
        byte[] b2 = null;
        AsynchronousOutputStream aos = null;

        // The second buffer means the next chunk is read into a different array from the one just
        // handed to the asynchronous output stream.
        if (doubleBuffered) {
            b2 = allocate(bsize, maxIoSize);
            aos = new AsynchronousOutputStream(out, false);
            out = aos;
        }
        try {
            long startTime = System.currentTimeMillis();
            if (knownLength) {
                long total = length;
                // A bytesToCopyBeforeChecking of 0 makes the poll run before every read.
                long abortCheckSize = ac == null ? Long.MAX_VALUE : ac.bytesToCopyBeforeChecking();
                long copiedBeforeAbortCheck = 0;
                byte[] buffer = null;
                while (length > 0) {
                    // The first pass takes b1; later passes swap buffers only when
                    // double-buffered, otherwise b1 is reused.
                    if (buffer == null) {
                        buffer = b1;
                    } else if (doubleBuffered) {
                        if (buffer == b1) {
                            buffer = b2;
                        } else {
                            buffer = b1;
                        }
                    }
                    long size = length;
                    if (size > buffer.length) {
                        size = buffer.length;
                    }
                    int off = 0;
                    int chunk = (int) size;
                    int rsize = chunk;
                    long readStartTime = System.currentTimeMillis();
                    // Reads until the chunk is full. The abort poll comes before a read: with a
                    // check size of 65536 and 16384-byte reads, the fifth read is preceded by the
                    // poll.
                    while (rsize > 0) {
                        if (ac != null) {
                            if (copiedBeforeAbortCheck >= abortCheckSize) {
                                if (ac.hasBeenAborted()) throw new AbortedException();
                                copiedBeforeAbortCheck = 0;
                            }
                        }
                        int read;
                        try {
                            read = in.read(buffer, off, rsize);
                        } catch (AbortedException ae) {
                            throw ae;
                        } catch (Throwable t) {
                            throw new IOException("Failed to read from source: " + t.getMessage(), t);
                        }
                        // The length was promised, so end of data or a zero-byte read before the
                        // chunk fills is an EOFException.
                        if (read <= 0) {
                            throw new EOFException();
                        }
                        off += read;
                        rsize -= read;
                        copiedBeforeAbortCheck += read;
                    }
                    long readEndStartWriteTime = System.currentTimeMillis();
                    // Write failures are rethrown with progress and timings. For a 300000-byte
                    // copy failing on its second chunk, the message says it was attempting 37856
                    // bytes with 262144 written out of 300000. It also gives times in ms since the
                    // copy, the last read and the failed write began.
                    try {
                        out.write(buffer, 0, off);
                        if (af != null) {
                            af.wrote(off);
                        }
                    } catch (AbortedException ae) {
                        throw ae;
                    } catch (Throwable t) {
                        long failTime = System.currentTimeMillis();
                        long totalTime = failTime - startTime;
                        long lastReadTime = readEndStartWriteTime - readStartTime;
                        long writeTime = failTime - readEndStartWriteTime;
                        throw new IOException("Failed to write to destination (attempting to write " + off
                                + " byte(s). Written " + (total - length) + " out of " + total + "). Total read/write time: "
                                + Duration.duration(totalTime) + " [" + totalTime + " ms], last read time: "
                                + Duration.duration(lastReadTime) + " [" + lastReadTime + " ms], last write time: "
                                + Duration.duration(writeTime) + " [" + writeTime + " ms]: " + t.getMessage(), t);
                    }
                    length -= size;
                }
                return total;
            }
            // total counts bytes read and is the return value. Each buffer is written once it is
            // full, the source has nothing ready, or data ends.
            long total = 0;
            long abortCheckSize = ac == null ? Long.MAX_VALUE : ac.bytesToCopyBeforeChecking();
            long copiedBeforeAbortCheck = 0;
            byte[] buffer = null;
            boolean reading = true;
            while (reading) {
                if (buffer == null) {
                    buffer = b1;
                } else if (doubleBuffered) {
                    if (buffer == b1) {
                        buffer = b2;
                    } else {
                        buffer = b1;
                    }
                }
                long size = buffer.length;
                int off = 0;
                int chunk = (int) size;
                int rsize = chunk;
                // ctotal keeps total as it was when this buffer started, so total != ctotal means
                // the buffer already holds bytes.
                long ctotal = total;
                while (rsize > 0) {
                    if (ac != null) {
                        if (copiedBeforeAbortCheck >= abortCheckSize) {
                            if (ac.hasBeenAborted()) throw new AbortedException();
                            copiedBeforeAbortCheck = 0;
                        }
                    }
                    int read = in.read(buffer, off, rsize);
                    // A read of 0 or -1 ends the copy. With nothing available, the partly filled
                    // buffer is written and total returned; this is the normal finish and how an
                    // empty source yields 0. If the source still reports available bytes, ending
                    // before any byte was read raises EOFException.
                    if (read <= 0) {
                        if (in.available() <= 0) {
                            if (off > 0) {
                                out.write(buffer, 0, off);
                                if (af != null) {
                                    af.wrote(off);
                                }
                            }
                            return total;
                        }
                        if (total == 0) {
                            throw new EOFException();
                        }
                        if (total != ctotal && off > 0) {
                            // Only write out the remainder of the data
                            // if some of it has successfully been read
                            out.write(buffer, 0, off);
                            if (af != null) {
                                af.wrote(off);
                            }
                        }
                        return total;
                    }
                    off += read;
                    rsize -= read;
                    total += read;
                    copiedBeforeAbortCheck += read;
                    // Stops filling once a blocking-aware source has no data ready, writing what
                    // was read, for example 100 bytes of a 1024-byte buffer.
                    if (ib != null) {
                        if (!ib.hasDataAvailable()) {
                            break;
                        }
                    }
                }
                out.write(buffer, 0, off);
                if (af != null) {
                    af.wrote(off);
                }
            }
            return total;
        } catch (AbortedException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        } finally {
            // Buffers go back to the pool on every exit, including aborts and failures.
            deallocate(b1);
            if (b2 != null) {
                deallocate(b2);
            }
            if (aos != null) {
                aos.close(false);
            }
        }
    }

    private static long doubleBufferedCopy(InputStream in, OutputStream out, long length, long blockSize, long maxIoSize,
            AbortCheck ac, FileChannelAsyncForce af) throws IOException {
        return bufferCopy(in, out, length, blockSize, maxIoSize, ac, true, af);
    }

    /**
     * Copies in 512-char reads until end of stream, skipping zero-length reads, without flushing
     * or closing either side.
     */
    private static void doCopy(Reader in, Writer out) throws IOException {
        char[] buf = new char[512];
        for (int nb = in.read(buf); nb != -1; nb = in.read(buf)) {
            if (nb > 0) {
                out.write(buf, 0, nb);
            }
        }
    }

    /**
     * Returns the largest predefined buffer size that does not exceed the
     * specified size, or the smallest predefined size if none does.
     */
    public static int bufferSize(long size) {
        // 5000 stops the scan at 4096, while 100 matches nothing and falls back to 1024, so the
        // result can exceed size.
        int idx = 0;
        for (; idx < BUFFER_SIZES.length; idx++) {
            if (size >= BUFFER_SIZES[idx]) {
                break;
            }
        }
        if (idx == BUFFER_SIZES.length) {
            idx = BUFFER_SIZES.length - 1;
        }
        return BUFFER_SIZES[idx];
    }

    /**
     * Using size as its own cap leaves it uncapped, so the size class is the one bufferSize would
     * return.
     */
    public static byte[] allocate(long size) {
        return allocate(size, size);
    }

    /**
     * Takes a buffer of the size class for min(size, maxIoSize), and a maxIoSize of 0 or less
     * means no cap. Size 2000000 with maxIoSize 100000 yields a 65536-byte array. Arrays come back
     * exactly as returned to the pool, so they may still hold bytes from an earlier copy.
     */
    public static synchronized byte[] allocate(long size, long maxIoSize) {
        if (maxIoSize > 0) {
            if (size > maxIoSize) {
                size = maxIoSize;
            }
        }
        int idx = 0;
        for (; idx < BUFFER_SIZES.length; idx++) {
            if (size >= BUFFER_SIZES[idx]) {
                break;
            }
        }
        if (idx == BUFFER_SIZES.length) {
            idx = BUFFER_SIZES.length - 1;
        }
        int bsize = BUFFER_SIZES[idx];
        // A pool is created on first use of its size class and grows by one new array whenever it
        // is empty.
        List buffers = _bpools[idx];
        if (buffers == null) {
            buffers = new LinkedList();
            _bpools[idx] = buffers;
        }
        if (buffers.size() == 0) {
            buffers.add(new byte[bsize]);
        }
        return (byte[]) buffers.remove(0);
    }

    /**
     * The buffer must come from allocate: its length has to equal a BUFFER_SIZES entry whose pool
     * already exists.
     */
    public static synchronized void deallocate(byte[] buffer) {
        int idx = 0;
        for (; idx < BUFFER_SIZES.length; idx++) {
            if (buffer.length == BUFFER_SIZES[idx]) {
                break;
            }
        }
        List buffers = _bpools[idx];
        buffers.add(buffer);
    }

    public static long doubleBufferedThreshold() {
        return _doubleBufferedThreshold;
    }

    /**
     * Class-wide default read by doCopy on each call. Setting -1 disables double buffering unless
     * hints with asyncIO supply their own threshold.
     */
    public static void setDoubleBufferedThreshold(long threshold) {
        _doubleBufferedThreshold = threshold;
    }

    /**
     * The largest pool size, the first BUFFER_SIZES entry (1048576 as declared).
     */
    public static int maxBufferSize() {
        return BUFFER_SIZES[0];
    }
}
