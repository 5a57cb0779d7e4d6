package arc.utils;

import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Path related helper methods.
 */
public abstract class Path {

    /**
     * Result of components(): parent and child are each null when absent, and both are null for an
     * empty path.
     */
    public static class Components {
        public String parent;
        public String child;
    }

    public abstract String path();

    /**
     * Joins two paths. A null or empty side returns the other side unchanged. When both sides
     * carry a separator at the seam, one is dropped, so combine("a/", "/b", "/") and combine("a",
     * "b", "/") both give "a/b".
     */
    public static String combine(String ppath, String path, String separator) {

        if (path == null || path.length() == 0) {
            return ppath;
        } else if (ppath == null || ppath.length() == 0) {
            return path;
        }

        if (ppath.endsWith(separator)) {
            if (path.startsWith(separator)) {
                path = ppath + path.substring(separator.length());
            } else {
                path = ppath + path;
            }
        } else {
            if (path.startsWith(separator)) {
                path = ppath + path;
            } else {
                path = ppath + separator + path;
            }
        }
        return path;
    }

    /**
     * Everything before the last separator. No separator, or one only at index 0, gives null, so
     * parent("/a", "/") is null, not "/". A trailing separator counts: parent("a/b/", "/") is
     * "a/b".
     */
    public static String parent(String path, String separator) {

        if (path == null) {
            return null;
        }

        int idx = path.lastIndexOf(separator);
        if (idx <= 0) {
            return null;
        }
        return path.substring(0, idx);
    }

    /**
     * Text after the last separator, or the whole path when there is none. A trailing separator
     * gives an empty name: name("a/b/", "/") is "".
     */
    public static String name(String path, String separator) {

        if (path == null) {
            return null;
        }

        int idx = path.lastIndexOf(separator);
        if (idx == -1) {
            return path;
        }
        String name = path.substring(idx + 1);
        while (name.startsWith(separator)) {
            name = name.substring(separator.length());
        }
        return name;
    }

    public static Components components(String path, String separator) {

        return components(path, separator, false);
    }

    /**
     * Splits off one level. Trailing separators are always dropped first. Without longParent,
     * leading separators are dropped too and the split is at the first separator: "/a/b/c" gives
     * parent "a", child "b/c". With longParent the split is at the last one: parent "/a/b", child
     * "c".
     */
    public static Components components(String path, String separator,
            boolean longParent) {

        // Unlike the char overload, a null path gives null rather than an empty Components.
        if (path == null) {
            return null;
        }

        if (!longParent) {
            while (path.startsWith(separator)) {
                path = path.substring(separator.length());
            }
        }
        while (path.endsWith(separator)) {
            path = path.substring(0, path.length() - separator.length());
        }

        Components cs = new Components();
        // The path was empty or made only of separators.
        if (path.length() == 0) {
            cs.parent = null;
            cs.child = null;
        } else {
            int idx;
            if (longParent) {
                idx = path.lastIndexOf(separator);
            } else {
                idx = path.indexOf(separator);
            }
            if (idx == -1) {
                cs.parent = null;
                cs.child = path;
            } else {
                // Only reachable with longParent, because the leading separator was kept: "/a"
                // gives parent null, child "a".
                if (idx == 0) {
                    cs.parent = null;
                } else {
                    cs.parent = path.substring(0, idx);
                }
                cs.child = path.substring(idx + 1);
            }
        }
        return cs;
    }

    public static String trim(String path, String separator) {

        path = trimLeading(path, separator);
        return trimTrailing(path, separator);
    }

    public static String trimLeading(String path, String separator) {

        if (path == null) {
            return path;
        }
        // Stops once the path is exactly one separator, so trimLeading("///", "/") returns "/"
        // rather than an empty string.
        while (path.startsWith(separator)
                && path.length() != separator.length()) {
            path = path.substring(separator.length(), path.length());
        }
        return path;
    }

    public static String trimTrailing(String path, String separator) {

        if (path == null) {
            return path;
        }
        // As in trimLeading, a path made only of separators keeps one.
        while (path.endsWith(separator)
                && path.length() != separator.length()) {
            path = path.substring(0, path.length() - separator.length());
        }
        return path;
    }

    public static Components components(String path, char separator) {
        return components(path, separator, false);
    }

    public static Components components(String path, char separator,
            boolean longParent) {

        // Null, empty or a lone separator give a Components with both fields null, never null
        // itself.
        Components cs = new Components();
        if (path == null || path.length() == 0
                || (path.length() == 1 && path.charAt(0) == separator)) {
            cs.parent = null;
            cs.child = null;
            return cs;
        }

        if (!longParent) {
            while (path.length() > 0 && path.charAt(0) == separator) {
                path = path.substring(1);
            }
        }
        while (path.length() > 0 && path.charAt(path.length() - 1) == separator) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.length() == 0) {
            cs.parent = null;
            cs.child = null;
        } else {
            int idx;
            if (longParent) {
                idx = path.lastIndexOf(separator);
            } else {
                idx = path.indexOf(separator);
            }
            if (idx == -1) {
                cs.parent = null;
                cs.child = path;
            } else {
                if (idx == 0) {
                    cs.parent = null;
                } else {
                    cs.parent = path.substring(0, idx);
                }
                cs.child = path.substring(idx + 1);
            }
        }
        return cs;
    }

    public static String convertToAbsolute(String path, char separator) {

        // path must not be null. An empty path becomes the separator alone.
        if (path.length() == 0) {
            return String.valueOf(separator);
        } else if (path.charAt(0) == separator) {
            return path;
        }
        return separator + path;
    }

    public static String convertToAbsoluteTrimTrailing(String path,
            char separator) {

        String ss = new String();
        ss = ss + separator;
        if (path.length() == 0) {
            return ss;
        }
        if (path.charAt(0) != separator) {
            path = ss + path;
        }

        // Strip off trailing separator
        int idx;
        // Stops at index 0, so the leading separator always survives: "///" gives "/", and "a//"
        // gives "/a".
        for (idx = path.length() - 1; idx > 0; idx -= 1) {
            if (path.charAt(idx) != separator) {
                break;
            }
        }
        if (idx != path.length() - 1) {
            path = path.substring(0, idx + 1);
        }
        return path;
    }

    public static boolean isDescendant(String pathA, String pathB,
            String separator) {

        // The root is an ancestor of every path.
        if (pathB.equals(separator)) {
            return true;
        }

        if (pathA.equals(pathB)) {
            return true;
        }

        // Requiring a separator right after the prefix keeps "/ab" from counting as a descendant
        // of "/a".
        if (pathA.startsWith(pathB) && pathA.regionMatches(pathB.length(),
                separator, 0, separator.length())) {
            return true;
        }

        return false;
    }

    public static String withoutExtension(String path) {

        // The last "." anywhere counts, including one in a directory name: "a.b/c" gives "a".
        int idx = path.lastIndexOf(".");
        if (idx == -1) {
            return path;
        }
        return path.substring(0, idx);
    }

    /**
     * The contents after the last "." in the string are returned as a suffix. If
     * there is no "." then null is returned.
     */
    public static String extension(String path) {

        if (path == null) {
            return null;
        }

        // A trailing "." yields an empty extension, not null.
        int idx = path.lastIndexOf(".");
        if (idx == -1) {
            return null;
        }
        return path.substring(idx + 1);
    }

    /**
     * Compacts a path (elements split by separator) so that redundant copies of
     * the separator are removed. If the path starts with or ends with the
     * separator, those are preserved in the response. null is returned when the
     * input is empty or null.
     */
    public static String compress(String path, String separator)
            throws Throwable {
        return compress(path, separator, null, null);
    }

    /**
     * Compacts a path (elements split by separator) so that redundant copies of
     * the separator are removed. If the path starts with or ends with the
     * separator, those are preserved in the response. null is returned when the
     * input is empty or null. When self is not null, nodes named self are
     * dropped and each node named parent removes the node before it (names are
     * compared ignoring case). An exception is thrown if there are more parent
     * nodes than nodes to remove.
     * 
     * Usage example, with self = "." and parent = "..":
     * 
     * compress("path/a/b/../c/./d", "/", ".", "..") => "path/a/c/d"
     * compress("../a", "/", ".", "..") => exception thrown, too many '..'.
     * 
     * @param path
     *            - a path whether already canonical or no.
     * @param separator
     *            - path element separator.
     * @param self
     *            - name of the 'self' node.
     * @param parent
     *            - name of the 'parent' node.
     */
    public static String compress(String path, String separator, String self,
            String parent) throws Throwable {

        if (StringUtil.isEmptyOrNull(path)) {
            return null;
        }
        if (path.equals(separator)) {
            return separator;
        }

        /*
         * keep track of separators at start and end of path string, to add them
         * back to resulting string, if present.
         */
        StringBuilder sb = new StringBuilder(path.length());
        if (path.startsWith(separator)) {
            sb.append(separator);
        }

        // StringTokenizer treats each character of separator as a delimiter and yields no empty
        // tokens, so runs of separators collapse: "/a//b/" gives "/a/b/".
        StringTokenizer st = new StringTokenizer(path, separator);
        Stack<String> toks = new Stack<String>();
        while (st.hasMoreTokens()) {
            String n = st.nextToken();
            // parent is only honoured when self is non-null, and a null parent matches no token.
            if (self != null) {
                if (n.length() > 0 && !n.equalsIgnoreCase(self)) {
                    if (n.equalsIgnoreCase(parent)) {
                        if (toks.empty()) {
                            throw new Exception("Too many '" + parent
                                    + "' encountered in path: '" + path + "'");
                        }
                        toks.pop();
                        continue;
                    }
                    toks.push(n);
                }
            } else {
                if (n.length() > 0) {
                    toks.push(n);
                }
            }
        }

        // Stack.get walks from the bottom, so elements come out in path order.
        for (int i = 0; i < toks.size(); i++) {
            String n = toks.get(i);
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(n);
        }

        // re-append trailing separator, if present at the end of the original
        // string.
        if (path.endsWith(separator)) {
            sb.append(separator);
        }

        return sb.toString();
    }

    public static String canonicalize(String path, String separator,
            String self, String parent) throws Throwable {
        return Path.compress(path, separator, self, parent);
    }

    /**
     * Given a relative path appends a leading separator so that it becomes
     * absolute and returns it. If the input path is absolute already it is
     * returned untouched.
     */
    public static String absolute(String path, String separator) {

        if (path.startsWith(separator)) {
            return path;
        }
        return separator + path;
    }

    /**
     * Returns the highest common root of two paths or null if not applicable.
     */
    public static String commonRoot(String first, String second,
            String separator) {
        if (first == null) {
            return null;
        }
        if (second == null) {
            return null;
        }
        if (first.equals(second)) {
            return first;
        }
        // Delimiters are returned as tokens, so separators are compared and kept too: "/a/b/c" and
        // "/a/b/d" give "/a/b/", and "/a/bc" with "/a/bd" gives "/a/".
        StringTokenizer at = new StringTokenizer(first, separator, true);
        StringTokenizer bt = new StringTokenizer(second, separator, true);
        StringBuffer cr = new StringBuffer();
        while (at.hasMoreTokens() && bt.hasMoreTokens()) {
            String aa = at.nextToken();
            String bb = bt.nextToken();
            if (!aa.equals(bb)) {
                break;
            }
            cr.append(aa);
        }
        // Nothing in common, not even a leading separator.
        if (cr.length() == 0) {
            return null;
        }
        return cr.toString();
    }

    /**
     * Returns true if the two path strings, made absolute and without trailing
     * separators, are identical, false otherwise.
     */
    public static boolean equals(String a, String b, char separator) {

        // Neither argument may be null. "a/" and "/a" compare equal.
        String aa = Path.convertToAbsoluteTrimTrailing(a, separator);
        String bb = Path.convertToAbsoluteTrimTrailing(b, separator);
        return aa.equals(bb);
    }

    public static String trimToMaxDepth(String path, String separator,
            int maxPathDepth) {

        // Integer.MAX_VALUE means no depth limit.
        if (maxPathDepth < Integer.MAX_VALUE) {
            // String.split takes a regular expression and drops trailing empty parts. A leading
            // separator yields an empty first part that counts as one level.
            String[] parts = path.split(separator);
            if (parts.length <= maxPathDepth) {
                return path;
            }
            StringBuffer sb = new StringBuffer();
            // Keeps the last maxPathDepth parts: "a/b/c/d" with depth 2 gives "c/d". A leading
            // separator is not carried over.
            for (int i = parts.length - maxPathDepth; i < parts.length; i++) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(parts[i]);
            }
            // Reached, for example, when maxPathDepth is zero or negative, since no part is
            // copied.
            if (sb.length() == 0) {
                return null;
            }
            path = sb.toString();
        }
        return path;
    }

}
