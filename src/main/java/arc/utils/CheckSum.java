package arc.utils;

import arc.exception.AbortedException;
import arc.streams.StreamCopy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Wrap the Java java.util.zip.Checksum -- CRC32 -- class.
 * 
 * Implement a simple CRC32 (CRC-32 ISO) calculation.
 * 
 * This wrapper brings additional utility methods.
 * 
 * The internal java.util.zip.Checksum cannot be accessed directly.
 */
public class CheckSum implements Checksum {

    /**
     * Strings are checksummed over their UTF-8 bytes, so results do not depend on the platform
     * default charset.
     */
    private static Charset UTF_8 = Charset.forName("UTF-8");

    public static class LengthAndCheckSum {
        private long _length;
        private long _csum;

        public LengthAndCheckSum(long length, long csum) {
            super();

            this._length = length;
            this._csum = csum;
        }

        public long length() {
            return this._length;
        }

        public long checkSum() {
            return this._csum;
        }
    }

    private Checksum _cs;

    /*
     * Internal "crc" field of java.util.zip.CRC32, used to set a starting value.
     * 
     * null if not found ..
     */
    private static Field ZIP_CRC_FIELD = lookupZipField();

    /**
     * Reflection into the private field can fail, e.g. under module access rules. The field is
     * then null, and seeded construction uses arc.utils.crc.CRC32 instead.
     */
    private static Field lookupZipField() {
        try {
            Field field = CRC32.class.getDeclaredField("crc");
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    public CheckSum() {
        this._cs = new CRC32();
    }

    public CheckSum(long value) {
        // 0 is CRC32's own initial state, so a fresh CRC32 already equals one seeded with 0.
        if (value == 0) {
            /*
             * A zero starting value needs no seeding
             */
            this._cs = new CRC32();
        } else {
            if (ZIP_CRC_FIELD != null) {
                try {
                    Checksum cs = new CRC32();
                    // The internal field is an int, so only the low 32 bits of value are kept. A
                    // CRC32 value fits in those bits.
                    ZIP_CRC_FIELD.set(cs, (int) value);
                    this._cs = cs;
                } catch (Throwable t) {
                    /*
                     * fall back to our own CRC32
                     */
                    this._cs = new arc.utils.crc.CRC32(value);
                }
            } else {
                this._cs = new arc.utils.crc.CRC32(value);
            }
        }
    }

    /**
     * @return the checksum computed on a string
     */
    public static long compute(String s) {

        byte[] bs = s.getBytes(UTF_8);
        return compute(bs, 0, bs.length);
    }

    /**
     * update a checksum computed on a string
     */
    public static void update(Checksum cs, String s) {

        byte[] bs = s.getBytes(UTF_8);
        cs.update(bs, 0, bs.length);
    }

    /**
     * @return the checksum computed on a sequence
     */
    public static long compute(byte[] data, int off, int length) {
        // Static computes always start from a fresh, unseeded CRC32.
        CRC32 crc = new CRC32();
        crc.update(data, off, length);
        return crc.getValue();
    }

    /**
     * @return the general checksum
     */
    public static long compute(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        try {
            return compute(is);
        } finally {
            is.close();
        }
    }

    /**
     * Reads to end of file. Throws AbortedException if ac reports an abort during reading.
     */
    public static long compute(File f, StreamCopy.AbortCheck ac) throws IOException {
        FileInputStream is = new FileInputStream(f);
        try {
            return computeLengthAndCheckSum(is, Long.MAX_VALUE, ac).checkSum();
        } finally {
            is.close();
        }
    }

    /**
     * Compute a checksum on the entire stream and return it.
     */
    public static long compute(InputStream in) throws IOException {
        return compute(in, Long.MAX_VALUE);
    }

    /**
     * Compute a checksum on a <b>length</b> of a stream.
     * @return checksum, the last one computed.
     */
    public static long compute(InputStream in, long length) throws IOException {
        // length caps the bytes read. A shorter stream yields the checksum of what was actually
        // read.
        return computeLengthAndCheckSum(in, length).checkSum();
    }

    /**
     * Compute a checksum on a <b>length</b> of a stream with a starting value.
     * @return checksum, the last one computed.
     */
    public static long compute(Checksum crc, InputStream in, long length)
            throws  IOException {

        return computeLengthAndCheckSum(crc, in, length, null).checkSum();
    }

    /**
     * Compute a checksum on the entire stream and return its length and checksum over the whole lenght
     * @return the length and the checksum
     */
    public static LengthAndCheckSum computeLengthAndCheckSum(InputStream in)
            throws IOException {

        return computeLengthAndCheckSum(in, Long.MAX_VALUE);
    }

    /**
     * Compute a checksum on a <b>length</b> of a stream and return its length and the last checksum.
     * @return the length and the checksum
     */
    public static LengthAndCheckSum computeLengthAndCheckSum(InputStream in,
            long length) throws IOException {

        return computeLengthAndCheckSum(in, length, null);
    }

    /**
     * same with an alternative checksum 
     */
    public static LengthAndCheckSum computeLengthAndCheckSum(Checksum crc,
            InputStream in, long length) throws IOException {

        return computeLengthAndCheckSum(crc, in, length, null);
    }
    
    /**
     * @return the length and the checksum computed on bytes from an input stream.
     */
    public static LengthAndCheckSum computeLengthAndCheckSum(InputStream in,
            long length, StreamCopy.AbortCheck ac) throws IOException {

        return computeLengthAndCheckSum(null, in, length, ac);
    }

    /**
     * Compute a checksum on a <b>length</b> of a stream with a starting
     * value(can be set to anything) and return its length and the last checksum.
     * 
     * @return the length and the checksum
     */
    public static LengthAndCheckSum computeLengthAndCheckSum(Checksum crc,
            InputStream in, long length, StreamCopy.AbortCheck ac) throws IOException {

        // Null means a fresh CRC32. A passed checksum is updated in place, so its current state is
        // the starting value.
        if (crc==null) {
            
            crc = new CRC32();
        }
        // The buffer is sized before -1 is mapped to Long.MAX_VALUE. It is released in finally
        // even when a read or abort throws.
        byte[] buf = StreamCopy.allocate(length);
        try {

            // -1 means the whole stream
            if (length == -1) {
                length = Long.MAX_VALUE;
            }
            
            // Without an abort check, the threshold is Long.MAX_VALUE and is never reached.
            final long abortCheckSize = ac==null ? Long.MAX_VALUE : ac.bytesToCopyBeforeChecking();
            long copiedBeforeAbortCheck = 0;

            long total = 0;
            boolean reading = true;
            while (reading) {
                int rsize = buf.length;
                // The last read shrinks so total never passes length. E.g. with a 4096-byte buffer
                // and length 10000, reads ask for 4096, 4096, then 1808.
                if ((total + rsize) > length) {
                    rsize = (int) (length - total);
                }

                // test if we must check for an copy abort
                if( ac!=null && copiedBeforeAbortCheck >= abortCheckSize ) {
                        
                    // Checked only between reads, after at least abortCheckSize bytes have passed
                    // since the last check. The counter then restarts.
                    if (ac.hasBeenAborted()) {
                        
                        // report, so that caller is certain we aborted
                        throw new AbortedException();
                    }
                    copiedBeforeAbortCheck = 0;
                }
                
                // read may return fewer bytes than asked, so only r bytes are fed to the checksum.
                // A length of 0 gives rsize 0, a read of 0, and an exit through the length test.
                int r = in.read(buf, 0, rsize);
                // End of stream before length is normal. The result carries the shorter total.
                if (r == -1) {
                    break;
                }
                
                crc.update(buf, 0, r);
                total = total + r;
                
                // was that all the bytes requested ?
                if (total >= length) {
                    break;
                }
                // Reached only when more bytes are still wanted, so the final chunk never triggers
                // an abort check.
                copiedBeforeAbortCheck = copiedBeforeAbortCheck + r;
            }

            return new LengthAndCheckSum(total, crc.getValue());
        } finally {
            StreamCopy.deallocate(buf);
        }
    }

    /**
     * Return this checksum value.
     */
    public long value() {
        // Same as getValue(), kept as a shorter name.
        return getValue();
    }

    /**
     * Null in gives null out.
     */
    public static String toHexString(Long csum) {
        if (csum == null) {
            return null;
        }
        // Upper-case hex without leading zeros, e.g. 2748 gives "ABC".
        return Long.toHexString(csum).toUpperCase();
    }

    public static String toHexString(long csum) {
        return Long.toHexString(csum).toUpperCase();
    }

    @Override
    public void update(int b) {
        this._cs.update(b);
    }

    public void update(byte[] b) {
        this._cs.update(b,0,b.length);
    }

    @Override
    public void update(byte[] b, int off, int len) {
        this._cs.update(b, off, len);
    }

    @Override
    public long getValue() {
        return this._cs.getValue();
    }

    @Override
    public void reset() {
        this._cs.reset();
    }
}
