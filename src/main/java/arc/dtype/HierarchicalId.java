/*
 * Represents a dotted path of long components such as 1.2.3, held in one array whose first element
 * is the root and whose last is the leaf. Ids are ordered component by component, and a prefix
 * sorts before its extensions. So a parent sorts just before its descendants, and max gives an
 * upper bound for them. parse and parseNe build ids from text, and isValid only checks the text.
 * Several methods share the array or change it in place.
 */
package arc.dtype;

import java.util.StringTokenizer;

public class HierarchicalId implements Comparable {
    public static class ExNotHierarchicalId extends Throwable {
        public ExNotHierarchicalId(String id) {
            super("Expected hierarchical identifier of the form: N.N.N - found: " + id);
        }
    }

    public HierarchicalId(long id) {
        _ids = new long[] { id };
    }

    /**
     * Copies the parent's components and appends id; a null parent makes a single-level id.
     */
    public HierarchicalId(HierarchicalId pid, long id) {
        if (pid == null) {
            _ids = new long[1];
            _ids[0] = id;
        }
        else {
            long[] pids = pid.toArray();
            _ids = new long[pids.length + 1];
            for (int i = 0; i < pids.length; i++)
                _ids[i] = pids[i];
            _ids[_ids.length - 1] = id;
        }
    }

    /**
     * Keeps the given array itself, so later changes to that array show in this id.
     */
    public HierarchicalId(long[] ids) {
        _ids = ids;
    }

    /**
     * Returns the internal array, not a copy, so writing through it changes this id.
     */
    public long[] toArray() {
        return _ids;
    }

    public long get(int idx) {
        return _ids[idx];
    }
    
    public long leaf() {
        return _ids[depth() - 1];
    }
    
    /**
     * Changes the id in place; for a one-level id this also changes hashCode.
     */
    public void setLeaf(long id) {
        _ids[depth() - 1] = id;
    }
    
    public HierarchicalId max() {
        long[] ids = toArray();
        long[] mids = new long[ids.length+1];
        for (int i = 0; i < ids.length; i++)
            mids[i] = ids[i];
        mids[mids.length-1] = Long.MAX_VALUE;
        return new HierarchicalId(mids);
    }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof HierarchicalId) {
            HierarchicalId oid = (HierarchicalId) o;
            return equals(oid);
        }
        else
            return false;        
    }

    public boolean equals(HierarchicalId oid) {
        if (depth() != oid.depth())
            return false;
        long[] aa = toArray();
        long[] ab = oid.toArray();
        for (int i = 0; i < aa.length; i++)
            if (aa[i] != ab[i])
                return false;
        return true;
    }

    /**
     * The argument is cast without a check, so a non-HierarchicalId throws ClassCastException.
     */
    public int compareTo(Object o) {
        HierarchicalId oid = (HierarchicalId) o;

        /*
         * First compare to the shortest sequence
         */
        int size = (depth() < oid.depth()) ? depth() : oid.depth();

        /*
         * Compare to end of shortest sequence
         */
        long[] aa = toArray();
        long[] ab = oid.toArray();
        // The first differing component decides, compared as numbers, so 1.5 sorts before 1.10. If
        // one id is a prefix of the other, the depth difference decides, so 1.2 against 1.2.3
        // gives -1.
        for (int i = 0; i < size; i++) {
            if (aa[i] != ab[i]) {
                if (aa[i] < ab[i])
                    return -1;
                else
                    return 1;
            }
        }

        /*
         * Depth is determining factor; shallow before deep.
         */
        return depth() - oid.depth();
    }

    public int depth() {
        return _ids.length;
    }

    /**
     * Is <b>this</b> hierarchical id a descendant of the given hierarchical id? 
     */
    public boolean isDescendantOf(HierarchicalId cid) {
        // The id must be strictly deeper and prefixed by cid: 1.2.3 is a descendant of 1.2, but
        // 1.2 is not a descendant of itself.
        if (depth() <= cid.depth())
            return false;
        long[] aa = toArray();
        long[] ba = cid.toArray();
        for (int i = 0; i < ba.length; i++)
            if (aa[i] != ba[i])
                return false;
        return true;
    }

    public HierarchicalId parent() {
        // A root id has no parent, so null is returned.
        if (_ids.length == 1)
            return null;
        long[] ids = new long[_ids.length - 1];
        for (int i = 0; i < _ids.length - 1; i++)
            ids[i] = _ids[i];
        return new HierarchicalId(ids);
    }

    /**
     * Drops the first length components, so 1.2.3 with length 1 gives 2.3. Length 0 gives an id
     * sharing this array, and removing every component gives null.
     */
    public HierarchicalId withoutPrefix(int length) {
        if (length == 0)
            return new HierarchicalId(toArray());
        long[] pids = toArray();
        if (pids.length == length)
            return null;
        long[] ids = new long[pids.length - length];
        int j = length;
        for (int i = 0; i < ids.length; i++)
            ids[i] = pids[j++];
        return new HierarchicalId(ids);
    }

    /**
     * Mutates this id, so its hashCode can change; an id held in a hashed collection must not be
     * prepended to.
     */
    public void prepend(HierarchicalId id) {
        long[] pids = id.toArray();
        long[] ids = new long[pids.length + _ids.length];
        int i = 0;
        for (int j = 0; j < pids.length; j++)
            ids[i++] = pids[j];
        for (int j = 0; j < _ids.length; j++)
            ids[i++] = _ids[j];
        _ids = ids;
    }

    public int hashCode() {
        // Only the root component feeds the hash, which keeps it consistent with equals, but every
        // id under one root lands in the same bucket.
        return (int) (_ids[0] % Integer.MAX_VALUE);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _ids.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(_ids[i]);
        }
        return sb.toString();
    }
    
    public static String toString(long a, long b) {
        return String.valueOf(a) + '.' + String.valueOf(b);
    }
    
    /**
     * Dots come back as tokens, and a dot is accepted only right after a number part, so a leading
     * dot or two dots in a row fail.
     */
    public static boolean isValid(String id) {
        boolean wantDot = false;

        String dot = String.valueOf(DOT);
        StringTokenizer t = new StringTokenizer(id, dot, true);
        while (t.hasMoreTokens()) {
            String idp = t.nextToken();
            if (idp.equals(dot)) {
                if (!wantDot)
                    return false;
                wantDot = false;
            }
            else {
                if (!isNumber(idp))
                    return false;
                wantDot = true;
            }
        }

        return true;
    }

    private static boolean isNumber(String id) {
        for (int i = 0; i < id.length(); i++)
            if (!Character.isDigit(id.charAt(i)))
                return false;
        return true;
    }
    
    public static HierarchicalId parse(String id) throws Throwable {
        if (id == null)
            return null;
        HierarchicalId cid = parseNe(id);
        if (cid == null)
            throw new ExNotHierarchicalId(id);
        return cid;
    }

    /**
     * Does not throw on malformed input; returns null instead.
     */
    public static HierarchicalId parseNe(String id) throws Throwable {
        if (id == null)
            return null;
        return parseId(id);
    }

    /**
     * A first pass rejects any character other than digits and dots. The text is then split at its
     * last dot; the prefix is parsed recursively as the parent and the rest as the leaf. For 1.2.3
     * the recursion builds 1, then 1.2, then 1.2.3.
     */
    private static HierarchicalId parseId(String id) {
        int i = 0;
        while (i < id.length()) {
            switch (id.charAt(i)) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case DOT:
                i++;
                break;
            default:
                return null;
            }
        }

        HierarchicalId pid = null;
        int idx = id.lastIndexOf(DOT);
        if (idx != -1) {
            pid = parseId(id.substring(0, idx));
            if (pid == null)
                return null;
            id = id.substring(idx + 1);
        }
        // An empty part, as in 1..2, or a part too large for a long makes parseLong fail, and the
        // whole parse returns null.
        try {
            long iid = Long.parseLong(id);
            return new HierarchicalId(pid, iid);
        } catch (Throwable t) {}

        return null;
    }
    
    /**
     * parseId uses this as a case label, so it must stay a compile-time constant.
     */
    public static final char DOT = '.';

    private long[] _ids;

}
