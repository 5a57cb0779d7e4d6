/*
 * Null-tolerant static helpers for collections, maps, varargs and lists: size, emptiness, first
 * and last element, membership, set-like operations, appending, joining and copying. Many helpers
 * treat null as empty, and the builders such as addTo create an ArrayList when handed null, so
 * callers can carry a null list around as long as they keep the returned reference. Several
 * helpers return null instead of an empty collection, and some return one of their arguments
 * itself rather than a copy, so callers must check for null and must not assume the result is
 * independent of the inputs.
 */
package arc.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

    /**
     * Returns 0 for a null collection instead of throwing, so unset lists can be passed directly.
     */
    public static int size(Collection c) {
        if (c == null) {
            return 0;
        }
        return c.size();
    }

    /**
     * Same null-as-zero rule for maps.
     */
    public static int size(Map c) {
        if (c == null) {
            return 0;
        }
        return c.size();
    }

    /**
     * Retrieves the first element of a collection. If the collection is empty, null is returned.
     */
    public static <T> T first(Collection<T> c) {
        // Null also counts as empty here. For an unordered collection such as a HashSet, the
        // result is whatever the iterator yields first.
        if (isEmpty(c)) {
            return null;
        }

        return c.iterator().next();
    }

    /**
     * Retrieves the first element of a list. If the list is empty, null is returned.
     */
    public static <T> T first(List<T> l) {
        // Picked over the Collection overload when the static type is List; reads index 0 instead
        // of creating an iterator.
        if (isEmpty(l)) {
            return null;
        }

        return l.get(0);
    }

    /**
     * Retrieves the last element of a collection/list. If the collection/list is empty, null is returned.
     */
    public static <T> T last(Collection<T> c) {
        // The collection must be non-null, as isEmpty is called on it directly.
        if (c.isEmpty()) {
            return null;
        }

        // Lists are read by index in one step; other collections are walked to the end, so a
        // 1000-element set costs 1000 next() calls.
        if (c instanceof List) {
            List<T> l = (List<T>) c;
            return l.get(l.size() - 1);
        }
        Iterator<T> itr = c.iterator();
        T item = itr.next();
        while (itr.hasNext()) {
            item = itr.next();
        }
        return item;
    }

    /**
     * Compares membership, not order: null equals only null, sizes must match, then each side must
     * contain all of the other. Duplicate counts are not compared, so [x, x, y] and [x, y, y]
     * compare equal.
     */
    public static <T> boolean equals(Collection<T> a, Collection<T> b) {
        if (a == null) {
            return (b == null);
        }
        if (b == null) {
            return false; // a not null
        }

        // The size check is a cheap exit before the two containsAll passes.
        if (a.size() != b.size()) {
            return false;
        }

        // Unfortunately, this algo is quadratic, but maybe with a bias
        // towards linear for most cases

        if (!a.containsAll(b)) {
            return false;
        }
        if (!b.containsAll(a)) {
            return false;
        }

        return true;
    }

    /**
     * Same test as equals(a, b), but membership is decided by e instead of each element's own
     * equals; each containsAll pass scans b once per element of a, so two lists of n elements cost
     * up to 2·n² calls to e.
     */
    public static <T> boolean equals(Collection<T> a, Collection<T> b, Equality<T> e) {
        if (a == null) {
            return (b == null);
        }
        if (b == null) {
            return false; // a not null
        }

        if (a.size() != b.size()) {
            return false;
        }

        // Unfortunately, this algo is quadratic, but maybe with a bias
        // towards linear for most cases

        if (!containsAll(a, b, e)) {
            return false;
        }
        if (!containsAll(b, a, e)) {
            return false;
        }

        return true;
    }

    /**
     * The direction differs from containsAll(a, b) below: true when every element of a is found in
     * b by e. Null on either side gives false, but a non-null empty a gives true.
     */
    public static <T> boolean containsAll(Collection<T> a, Collection<T> b, Equality<T> e) {
        if (a == null) {
            return false;
        }
        if (b == null) {
            return false;
        }

        for (T o : a) {
            if (!contains(b, o, e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan calling e.equals with the collection element first and o second; e must be
     * non-null whenever c is.
     */
    public static <T> boolean contains(Collection<T> c, T o, Equality<T> e) {
        if (c == null) {
            return false;
        }

        for (T co : c) {
            if (e.equals(co, o)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean isEmpty(Collection<T> l) {
        if (l == null) {
            return true;
        }
        return l.isEmpty();
    }

    public static <T> boolean isNotEmpty(Collection<T> c) {
        if (c == null) {
            return false;
        }
        if (c.isEmpty()) {
            return false;
        }
        return true;
    }

    public static <K, V> boolean isEmpty(Map<K, V> m) {
        if (m == null) {
            return true;
        }
        return m.isEmpty();
    }

    public static <K, V> boolean isNotEmpty(Map<K, V> m) {
        if (m == null) {
            return false;
        }
        return !m.isEmpty();
    }

    /**
     * A null varargs array counts as all empty, as does any null entry; true when no argument
     * holds an element.
     */
    public static boolean allAreEmpty(Collection<?>... cs) {
        if (cs == null) {
            return true;
        }
        for (Collection<?> c : cs) {
            if (isNotEmpty(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null array gives false, and so does any null or empty entry. With no arguments at all the
     * loop never runs and the result is true.
     */
    public static boolean allAreNotEmpty(Collection<?>... cs) {
        if (cs == null) {
            return false;
        }
        for (Collection<?> c : cs) {
            if (isEmpty(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When one side is null the other is returned itself, not copied; otherwise a new list holds
     * all of a, duplicates included, followed by members of b not yet present. Example: a = [1,
     * 1], b = [2, 2, 1] gives [1, 1, 2].
     */
    public static <T> Collection<T> union(Collection<T> a, Collection<T> b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }

        // Elements of b already present are not added again
        List<T> u = new ArrayList<T>(a.size() + b.size());
        u.addAll(a);
        for (T o : b) {
            if (!u.contains(o)) {
                u.add(o);
            }
        }
        return u;
    }

    /**
     * Returns the intersection of colls a and b.
     */
    public static <T> Collection<T> intersectionWith(Collection<T> a, Collection<T> b) {
        // Either side null gives null.
        if (a == null) {
            return null;
        }
        if (b == null) {
            return null;
        }

        // The result follows b's order and keeps b's duplicates, and r stays null when nothing
        // matches, so an empty intersection comes back as null. Example: a = [1, 2], b = [2, 2, 3]
        // gives [2, 2].
        List<T> r = null;
        for (T o : b) {
            if (a.contains(o)) {
                r = ListUtil.addTo(r, o);
            }
        }

        return r;
    }

    /**
     * Returns the difference: a - b
     */
    public static <T> Collection<T> differenceBetween(Collection<T> a, Collection<T> b) {
        // Null or empty a both give null, even when a non-null empty a was passed.
        if (isEmpty(a)) {
            return null;
        }

        // With nothing to remove, a itself is returned, so later changes to the result change a.
        if (isEmpty(b)) {
            return a;
        }

        // Keeps a's order and duplicates; r stays null when every element of a is in b, e.g. a =
        // [1, 2], b = [2, 1] gives null.
        List<T> r = null;
        for (T o : a) {
            if (!b.contains(o)) {
                r = ListUtil.addTo(r, o);
            }
        }

        return r;
    }

    /**
     * A null o gives false even when c holds a null element.
     */
    public static <T> boolean contains(Collection<T> c, T o) {
        if (isEmpty(c)) {
            return false;
        }
        if (o == null) {
            return false;
        }
        return c.contains(o);
    }

    /**
     * Null or empty on either side gives false; otherwise stops at the first element of b found in
     * a.
     */
    public static <T> boolean containsAny(Collection<T> a, Collection<T> b) {
        if (isEmpty(a)) {
            return false;
        }
        if (isEmpty(b)) {
            return false;
        }

        for (T o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every element of b is in a. A null or empty b gives false rather than the vacuous
     * true, so containsAll(x, []) is false.
     */
    public static <T> boolean containsAll(Collection<T> a, Collection<T> b) {
        if (isEmpty(a)) {
            return false;
        }
        if (isEmpty(b)) {
            return false;
        }

        for (T o : b) {
            if (!a.contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds to l in place and returns it; a null l is replaced by a new ArrayList, so callers must
     * keep the result, as in list = addTo(list, v).
     */
    public static <T> Collection<T> addTo(Collection<T> l, T v) {
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.add(v);
        return l;
    }

    /**
     * List overload of the same rule, picked when the static type is List so the result stays a
     * List.
     */
    public static <T> List<T> addTo(List<T> l, T v) {
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.add(v);
        return l;
    }

    /**
     * Inserting at index 0 shifts every element of an ArrayList, so building a list front-first
     * costs quadratic time.
     */
    public static <T> List<T> addToFront(List<T> l, T v) {
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.add(0, v);
        return l;
    }

    public static <T> boolean remove(Collection<T> c, T o) {
        if (c == null) {
            return false;
        }
        return c.remove(o);
    }

    /**
     * A null c or null os gives false without touching c.
     */
    public static <T> boolean removeAll(Collection<T> c, Collection<T> os) {
        if (c == null) {
            return false;
        }
        if (os == null) {
            return false;
        }
        return c.removeAll(os);
    }

    /**
     * Returns a new list of the non-null elements in iteration order, or null when l is null or
     * holds no non-null element, e.g. [null, null] gives null.
     */
    public static <T> List<T> removeNulls(Collection<T> l) {
        if (l == null) {
            return null;
        }

        List<T> nl = null;
        for (T li : l) {
            if (li != null) {
                if (nl == null) {
                    nl = new ArrayList<T>();
                }
                nl.add(li);
            }
        }
        return nl;
    }

    /**
     * Joins elements with separator between them, e.g. [a, b, c] with ", " gives "a, b, c"; a null
     * or empty collection gives "". Elements must be non-null since toString is called on each
     * directly.
     */
    public static <T> String toString(Collection<T> collection, String separator) {
        StringBuilder sb = new StringBuilder();

        if (collection != null) {
            int i = 0;
            for (T t : collection) {
                // i counts the elements written so far, so the separator goes only between
                // elements.
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(t.toString());
                i++;
            }
        }

        return sb.toString();
    }

    public static <T> String toString(Collection<T> collection) {
        return toString(collection, ", ");
    }

    public static boolean anyAreNotNull(Object... vs) {
        if (vs == null) {
            return false;
        }
        for (Object v : vs) {
            if (v != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike allAreEmpty, a null varargs array gives false here, while an empty one gives true.
     */
    public static boolean allAreNull(Object... vs) {
        if (vs == null) {
            return false;
        }

        for (Object v : vs) {
            if (v != null) {
                return false;
            }
        }
        return true;
    }

    public static int numberNotNull(Object... vs) {
        if (vs == null) {
            return 0;
        }
        int nb = 0;

        for (Object v : vs) {
            if (v != null) {
                nb++;
            }
        }
        return nb;
    }

    /**
     * Mutates and returns a; a null a becomes a new ArrayList copy of b, and a null b returns a
     * unchanged, even when a is null.
     */
    public static <T> Collection<T> addAllTo(Collection<T> a, Collection<T> b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            a = new ArrayList<T>(b);
        } else {
            a.addAll(b);
        }
        return a;
    }

    /**
     * Adds each non-null element of b not already in a, in b's order, so duplicates within b are
     * added once. Nulls are skipped first because contains answers false for null and the null
     * would otherwise be added. A null a becomes a plain copy of b, keeping its nulls and
     * duplicates.
     */
    public static <T> Collection<T> addAllNewTo(Collection<T> a, Collection<T> b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            a = new ArrayList<T>(b);
        } else {
            for (T bi : b) {
                if (bi == null) {
                    continue;
                }
                if (!contains(a, bi)) {
                    a.add(bi);
                }
            }
        }
        return a;
    }

    /**
     * List overload of the same rule, picked when a is statically a List.
     */
    public static <T> List<T> addAllNewTo(List<T> a, Collection<T> b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            a = new ArrayList<T>(b);
        } else {
            for (T bi : b) {
                if (bi == null) {
                    continue;
                }
                if (!contains(a, bi)) {
                    a.add(bi);
                }
            }
        }
        return a;
    }

    /**
     * List counterpart of addAllTo(Collection, Collection), with the same null rules.
     */
    public static <T> List<T> addAllTo(List<T> l, Collection<T> vs) {
        if (vs == null) {
            return l;
        }
        if (l == null) {
            l = new ArrayList<T>(vs);
        } else {
            l.addAll(vs);
        }
        return l;
    }

    /**
     * Shallow copy into a new HashSet, so iteration order may differ from s; null gives null.
     */
    public static <T> Set<T> copyOf(Set<T> s) {
        if (s == null) {
            return null;
        }
        Set<T> os = new HashSet<T>();
        os.addAll(s);
        return os;
    }

    /**
     * Shallow copy into a new ArrayList keeping order; null gives null.
     */
    public static <T> List<T> copyOf(List<T> l) {
        if (l == null) {
            return null;
        }
        List<T> ol = new ArrayList<T>();
        ol.addAll(l);
        return ol;
    }

}
