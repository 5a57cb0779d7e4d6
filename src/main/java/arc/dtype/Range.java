package arc.dtype;

import arc.utils.ObjectUtil;
import arc.utils.TypeCast;

/**
 * A class to represent a range of values, possibly including a name. A range is 
 * probably ascending order but that is not required. Some notes about the syntax of 
 * ranges.
 * <ul>
 * <li> Inclusive is indicated by '[' or ']'. '(' or ')' indicates exclusive.
 * <li> "range:" is always the prefix, even if followed immediate by the name.
 * <li> Format must be one of "range:", "range:<name>", "range:[<min>,<max>]", or 
 * 		   "range:<name>:[<min>,<max>]".
 * </ul>
 * Examples.
 * <ul>
 * <li> range: - Any value is OK, and there is no name. Just the range specifier.
 * <li> range:<name> - Any value is OK, but it must have the given name.
 * <li> range:[1,4] - A simple numeric range with no name, min and max included.
 * <li> range:(1.7,3.4) - A simple numeric range where the min and max are not included.
 * <li> range:<name>:[1,4] - A range with a name.
 * <li> range:<name>:[1,4) - Min included, but not max.
 * </ul>
 */
public class Range<T extends Comparable<T>> implements Comparable {
    public static final String RANGE_PREFIX = "range:";

    /**
     * MATCH_ANY marks a missing bound; equals then ignores that side entirely.
     */
    public static final int MATCH_INCLUSIVE = 1;
    public static final int MATCH_EXCLUSIVE = 2;
    public static final int MATCH_ANY = 3;

    private String _name;
    private T _min;
    private int _incMin;
    private T _max;
    private int _incMax;
    
    public static interface ValueParser<T extends Comparable<T>> {
        public T parse(String v) throws Throwable;
    }

    public Range(String name, T min, boolean incMin, T max, boolean incMax) {
        // The public constructor only takes inclusive or exclusive; MATCH_ANY comes only from
        // parse.
        this(name, min, (incMin ? MATCH_INCLUSIVE : MATCH_EXCLUSIVE), max, (incMax ? MATCH_INCLUSIVE
                : MATCH_EXCLUSIVE));
    }

    private Range(String name, T min, int incMin, T max, int incMax) {
        _name = name;
        _min = min;
        _incMin = incMin;
        _max = max;
        _incMax = incMax;
        return;
    }

    public String name() {
        return _name;
    }

    public T min() {
        return _min;
    }

    public boolean incMin() {
        return (_incMin == MATCH_INCLUSIVE);
    }

    public T max() {
        return _max;
    }

    public boolean incMax() {
        return (_incMax == MATCH_INCLUSIVE);
    }

    public boolean equals(Object o) {
        if (o instanceof Range) {
            return equals((Range) o);
        }
        return false;
    }

    /**
     * Wildcards apply only to this range's name: "*" matches anything non-null, "*x" is suffix,
     * "x*" prefix, "*x*" substring. "**" matches all non-null names.
     */
    public boolean nameMatchesIncWildcard(String name) {
        if (ObjectUtil.equals(_name, name)) {
            return true;
        }
        if (_name == null) {
            return false;
        }
        if (name == null) {
            return false;
        }
        if (_name.equals("*")) {
            return true;
        }
        if (_name.startsWith("*")) {
            if (_name.endsWith("*")) {
                if (_name.length() == 2) {
                    return true;
                }
                String ss = _name.substring(1, _name.length() - 1);
                return name.contains(ss);
            }
            return name.endsWith(_name.substring(1));
        }
        if (_name.endsWith("*")) {
            String ss = _name.substring(0, _name.length() - 1);
            return name.startsWith(ss);
        }
        return false;
    }

    /**
     * Not symmetric: a side marked MATCH_ANY here skips the check, and the name wildcard is only
     * on this side.
     */
    public boolean equals(Range r) {
        // Name and min/max values must match.
        if (!nameMatchesIncWildcard(r._name)) {
            return false;
        }
        if (_incMin != MATCH_ANY) {
            if (_incMin != r._incMin) {
                return false;
            }
            if (!ObjectUtil.equals(_min, r._min)) {
                return false;
            }
        }
        if (_incMax != MATCH_ANY) {
            if (_incMax != r._incMax) {
                return false;
            }
            if (!ObjectUtil.equals(_max, r._max)) {
                return false;
            }
        }
        return true;
    }

    public boolean contains(T v) {
        // A null bound leaves that side open; with MATCH_EXCLUSIVE, [1,4) contains 1 but not 4.
        if (_min != null) {
            int c = v.compareTo(_min);
            if (_incMin == MATCH_INCLUSIVE) {
                if (c < 0)
                    return false;
            } else {
                if (c <= 0)
                    return false;
            }
        }
        if (_max != null) {
            int c = v.compareTo(_max);
            if (_incMax == MATCH_INCLUSIVE) {
                if (c > 0)
                    return false;
            } else {
                if (c >= 0)
                    return false;
            }
        }
        return true;
    }

    /**
     * Open-ended parsed ranges print no closing bracket, e.g. "range:[5", which parse reads back
     * as min only.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(RANGE_PREFIX);
        if (_name != null) {
            sb.append(_name);
            if (_min != null || _max != null) {
                sb.append(":");
            }
        }
        if (_min != null) {
            if (_incMin == MATCH_INCLUSIVE) {
                sb.append('[');
            } else {
                sb.append('(');
            }
            sb.append(_min.toString());
        }
        if (_max != null) {
            sb.append(",");
            sb.append(_max.toString());
            if (_incMax == MATCH_INCLUSIVE) {
                sb.append(']');
            } else {
                sb.append(')');
            }
        }
        return sb.toString();
    }

    public static boolean isRange(String v) {
        if (v.startsWith(RANGE_PREFIX)) {
            return true;
        }
        return false;
    }

    public static <T extends Comparable<T>> Range<T> parse(String v, ValueParser<T> vp) throws Throwable {
        if (!isRange(v)) {
            return null;
        }
        if (v.length() == RANGE_PREFIX.length()) {
            return new Range<T>(null, null, false, null, false);
        }
        String name = null;
        // The first ':' after the prefix ends the name; so "range:a:b:[1,2]" gives name "a" and
        // then looks for '[' after it.
        int idx = v.indexOf(':', RANGE_PREFIX.length());
        if (idx == -1) {
            idx = v.indexOf('[', RANGE_PREFIX.length());
            if (idx == -1) {
                idx = v.indexOf('(', RANGE_PREFIX.length());
                if (idx == -1) {
                    // If hit this then there is only a name, and the min and max
                    // don't exist.
                    name = v.substring(RANGE_PREFIX.length());
                    return new Range<T>(name, null, MATCH_ANY, null, MATCH_ANY);
                }
            }
        } else {
            name = v.substring(RANGE_PREFIX.length(), idx);
            int ename = idx + 1;
            idx = v.indexOf('[', ename);
            if (idx == -1) {
                idx = v.indexOf('(', ename);
                if (idx == -1) {
                    throw new Exception("Range syntax error. Expected one of 'range:<name>', 'range:(min,max]' or 'range:<name>:(min,max]'. Found: "
                            + v);
                }
            }
        }
        int ch = v.charAt(idx);
        boolean incMin = false;
        if (ch == '[') {
            incMin = true;
        }
        // Parse the min value.
        idx++;
        // Without a comma the rest of the string is the min value, with no closing bracket
        // expected.
        int idx2 = v.indexOf(',', idx);
        if (idx2 == -1) {
            // If hit this then there is no max value. Means any ending.
            String mins = v.substring(idx);
            return new Range<T>(name, vp.parse(mins), (incMin ? MATCH_INCLUSIVE : MATCH_EXCLUSIVE),
                    null, MATCH_ANY);
        }
        String mins = v.substring(idx, idx2);
        // Parse the max value.
        idx = idx2 + 1;
        // ')' is searched first, so a ')' anywhere after the comma wins over an earlier ']'.
        idx2 = v.indexOf(')', idx);
        if (idx2 == -1) {
            idx2 = v.indexOf(']', idx);
        }
        if (idx2 == -1) {
            throw new Exception("Range syntax error. Expected one of 'range:<name>', 'range:(min,max]' or 'range:<name>:(min,max]'. Found: "
                    + v);
        }
        String maxs = v.substring(idx, idx2);
        ch = v.charAt(idx2);
        boolean incMax = false;
        if (ch == ']') {
            incMax = true;
        }

        return new Range<T>(name, vp.parse(mins), incMin, vp.parse(maxs), incMax);
    }

    /** Compares c with co after casting co to the type of c. */
    public static int compare(Comparable c, Object co) {
        Comparable o = (Comparable) TypeCast.castType(co, c);
        return c.compareTo(o);
    }

    /**
     * Returns 0 on equality, -1 or 1 when one lies beyond the other, and Integer.MIN_VALUE when
     * both of r's bounds fall within this range's bounds as checked below.
     */
    public int compareTo(Range r) {
        // Exact equals match a special case of include match so include the
        // magic value.
        if (equals(r)) {
            return 0;
        }
        boolean minInRange = false;
        boolean maxInRange = false;
        // See if min matches.
        if (_min != null) {
            if (r._min != null) {
                int c = compare(_min, r._min);
                if (c == 0) {
                    // If they are equal then both must be included or there is
                    // no way they can include each other.
                    if (_incMin == MATCH_EXCLUSIVE) {
                        return -1;
                    }
                } else if (c < 0) {
                    return -1;
                }
                minInRange = true;
            }
            if (r._max != null) {
                int c = compare(_min, r._max);
                if (c == 0) {
                    if (_incMin == MATCH_EXCLUSIVE) {
                        return -1;
                    }
                } else if (c > 0) {
                    return 1;
                }
            }
        }
        if (_max != null) {
            if (r._min != null) {
                int c = compare(r._min, _max);
                if (c == 0) {
                    if (_incMax == MATCH_EXCLUSIVE) {
                        return 1;
                    }
                } else if (c > 0) {
                    return 1;
                }
                maxInRange = true;
            }
            if (r._max != null) {
                int c = compare(r._max, _max);
                if (c == 0) {
                    if (_incMax == MATCH_EXCLUSIVE) {
                        return 1;
                    }
                } else if (c < 0) {
                    return -1;
                }
            }
        }
        if (minInRange && maxInRange) {
            // Sentinel for containment, distinct from ordinary ordering results.
            return Integer.MIN_VALUE;
        }
        return -1;
    }

    public int compareTo(Comparable co) {
        // Ranges never compare against plain values; every such call yields -1.
        return -1;
    }

    public int compareTo(Object o) {
        if (o instanceof Range) {
            Range r = (Range) o;
            return compareTo(r);
        }
        if (o instanceof Comparable) {
            return compareTo((Comparable) o);
        }
        // Neither a Range nor Comparable: sentinel result.
        return Integer.MIN_VALUE;
    }
}
