/*
 * Finds the zero-based offset of the first differing byte between two files, streams or byte
 * arrays, or -1 when they match over the compared range. The file form and the shorter stream
 * forms all delegate to the four-argument stream diff. That method reads both inputs in 4096-byte
 * blocks and can copy bytes from the first difference into a BytesToExtract. main checks that both
 * files exist and prints the offset only when one is found.
 */
package arc.diff;

import arc.streams.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OctetDiff {

    /**
     * Filled by diff from the first difference onward: _a takes bytes of the first input, _b of
     * the second, and _idx counts the pairs stored, which can stay below the capacity if a stream
     * ends early.
     */
    public static class BytesToExtract {
        private byte[] _a, _b;
        private int _idx;

        public BytesToExtract(int nb) {
            _a = new byte[nb];
            _b = new byte[nb];
        }

        public int numberToExract() {
            return _a.length;
        }

        public byte[] a() {
            return _a;
        }

        public byte[] b() {
            return _b;
        }

        public int numberExtracted() {
            return _idx;
        }

        private void add(byte ba, byte bb) {
            _a[_idx] = ba;
            _b[_idx] = bb;
            _idx++;
        }
    }

    public OctetDiff() {
    }

    public static void main(String[] args) {

        if (args.length != 2) {
            System.err.println("Usage: arc.diff.OctetDiff < file a> < file b>");
            System.exit(1);
        }

        File fa = new File(args[0]);
        File fb = new File(args[1]);

        if (!fa.exists()) {
            System.err.println("arc.diff.OctetDiff: error: File not found: " + fa.getAbsolutePath());
            System.exit(1);
        }
        if (!fb.exists()) {
            System.err.println("arc.diff.OctetDiff: error: File not found: " + fb.getAbsolutePath());
            System.exit(1);
        }

        // A -1 result means the files match, so nothing is printed then.
        try {
            long dpos = OctetDiff.diff(fa, fb);
            if (dpos != -1) {
                System.out.println("Files differ at offset: " + dpos);
            }
        } catch (Throwable t) {
            System.err.println("arc.diff.OctetDiff: error:");
            t.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * Opening b inside a's try block means a is still closed if opening b throws.
     */
    public static long diff(File a, File b) throws IOException {

        FileInputStream isa = new FileInputStream(a);
        try {
            FileInputStream isb = new FileInputStream(b);
            try {
                return OctetDiff.diff(isa, isb);
            } finally {
                isb.close();
            }
        } finally {
            isa.close();
        }

    }

    public static long diff(InputStream a, InputStream b) throws IOException {
        return diff(a, b, Long.MAX_VALUE);
    }

    public static long diff(InputStream a, InputStream b, BytesToExtract bte) throws IOException {
        return diff(a, b, Long.MAX_VALUE, bte);
    }

    public static long diff(InputStream a, InputStream b, long dsize) throws IOException {
        return diff(a, b, dsize, null);
    }

    /**
     * Two null inputs count as equal, and a single null counts as differing at offset 0. dsize
     * caps how many bytes are compared, and Long.MAX_VALUE compares to the end.
     */
    public static long diff(InputStream a, InputStream b, long dsize, BytesToExtract bte) throws IOException {

        if (a == null) {
            if (b == null) {
                return -1;
            }
            return 0;
        } else if (b == null) {
            return 0;
        }

        long off = 0;
        byte[] abuf = new byte[4096];
        byte[] bbuf = new byte[4096];

        boolean reading = true;
        while (reading) {

            int size = abuf.length;
            // Shrinks the final read to stay within dsize: with dsize 5000 the passes read 4096
            // then 904 bytes, off reaches 5000 and the result is -1.
            if (dsize - off < size) {
                size = (int) (dsize - off);
            }
            int ar = StreamUtil.readToLength(a, abuf, 0, size);
            int br = StreamUtil.readToLength(b, bbuf, 0, size);
            // Only the overlap of the two reads is compared here; a length mismatch is handled
            // after the loop.
            int len = (ar < br ? ar : br);

            for (int i = 0; i < len; i++, off++) {
                if (abuf[i] != bbuf[i]) {

                    // Pairs are copied from the mismatch onward, refilling both buffers, until the
                    // requested count is stored or a stream runs out. off is not advanced here, so
                    // the first differing offset is still what gets returned.
                    if (bte != null) {
                        int remain = bte.numberToExract();
                        while (remain > 0) {
                            for (; i < len; i++) {
                                bte.add(abuf[i], bbuf[i]);
                                remain--;
                                if (remain == 0) {
                                    break;
                                }
                            }
                            if (remain == 0) {
                                return off;
                            }
                            ar = StreamUtil.readToLength(a, abuf, 0, size);
                            br = StreamUtil.readToLength(b, bbuf, 0, size);
                            len = (ar < br ? ar : br);
                            if (len <= 0) {
                                return off;
                            }
                            i = 0;
                        }
                    }

                    return off;
                }

            }
            // If one input ends first, off equals the common length: 3 matching bytes against a
            // 5-byte stream gives 3.
            if (ar != br) {
                return off;
            }
            // Equal -1 counts mean both streams ended together.
            if (ar == -1) {
                return -1;
            }
            if (off >= dsize) {
                return -1;
            }

        }
        return -1;
    }

    public static int diff(byte[] a, byte[] b) {
        return diff(a, b, Integer.MAX_VALUE);
    }

    /**
     * Returns a zero-based index, as the stream form does. A length difference is reported only
     * when maxLength is Integer.MAX_VALUE: {1,2} against {1,2,3} gives 2 by default but -1 with
     * maxLength 5.
     */
    public static int diff(byte[] a, byte[] b, int maxLength) {
        int len = (a.length < b.length ? a.length : b.length);
        if (len > maxLength) {
            len = maxLength;
        }
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return i;
            }
        }
        if (maxLength == Integer.MAX_VALUE) {
            if (a.length < b.length) {
                return a.length;
            }
            if (b.length < a.length) {
                return b.length;
            }
        }
        return -1;
    }

    public static String bytesToString(File f, long off, int nb) throws Throwable {

        FileInputStream is = new FileInputStream(f);
        try {

            is.skip(off);
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (int i = 0; i < nb; i++) {
                int b = is.read();
                if (b == -1) {
                    break;
                }
                if (i > 0) {
                    sb.append(", ");
                }
                // The cast prints bytes above 127 as negatives, so 255 appears as -1; fewer than
                // nb values appear if the file ends first.
                sb.append((byte) b);
            }
            sb.append("]");
            return sb.toString();

        } finally {
            is.close();
        }

    }

}
