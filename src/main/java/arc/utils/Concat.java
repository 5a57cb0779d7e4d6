/*
 * Concatenates two String arrays or two byte arrays into a new array, but returns one argument
 * itself when the other has nothing to add.
 */
package arc.utils;

public class Concat {

    public static String[] concat(String[] a, String[] b) {

        // Both null falls through to the final return null; one null returns the other array
        // itself, not a copy.
        if (a == null || b == null) {
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
        } else { /* both not null */
            String[] r = new String[a.length + b.length];
            int i = 0;
            for (int j = 0; j < a.length; j++, i++) {
                r[i] = a[j];
            }
            for (int k = 0; k < b.length; k++, i++) {
                r[i] = b[k];
            }
            return r;
        }

        return null;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // Empty arrays count like null here, so concat([1, 2], []) returns the first array itself.
        if (a == null || a.length == 0) {
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }

        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);

        return c;
    }

}
