package arc.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListUtil {

	/**
	 * To use anywhere a list is needed; null elements are skipped
	 */
	public static <T> List<T> list(@SuppressWarnings("unchecked") T ... ts) {
		// A null array gives null rather than an empty list; an empty array gives an empty list.
		if (ts == null) return null;
		List<T> tss = new ArrayList<T>(ts.length);
		for (T t : ts) {
			if (t == null) continue;
			tss.add(t);
		}
		return tss;
	}

	/**
	 * Same as list, but the result is typed as the supertype T, so a list of subtypes can be used
	 * where a List<T> is expected.
	 */
	public static <T,TT extends T> List<T> listOfSubType(@SuppressWarnings("unchecked") TT ... ts) {
		if (ts == null) return null;
		List<T> tss = new ArrayList<T>(ts.length);
		for (T t : ts) {
			if (t == null) continue;
			tss.add(t);
		}
		return tss;
	}

	/**
	 * null safe
	 */
	@Deprecated
	public static <T> boolean isEmpty(Collection<T> l) {
		if (l == null) return true;
		return l.isEmpty();
	}

	@Deprecated
	public static <K,V> boolean isEmpty(Map<K,V> m) {
		if (m == null) return true;
		return m.isEmpty();
	}

	public static <A,B> boolean sizeEquals(List<A> a, List<B> b) {
		if (a == null) {
			if (b == null) return true;
			else
								return false;
		} else {
			if (b == null) return false;
		}
		if (a.size() != b.size()) return false;
		return true;
	}

	/**
	 * nullsafe sameness in contents non identity
	 */
	public static <T> boolean equals(List<T> a, List<T> b) {
		if (a == null) {
			if (b == null) return true;
			else
								return false;
		} else {
			if (b == null) return false;
		}
		if (!sizeEquals(a, b)) return false;
		for (int i = 0; i < a.size(); i++) {
			if (!a.get(i).equals(b.get(i))) return false;
		}
		return true;
	}

	public static <T> boolean notEquals(List<T> a, List<T> b) {
		return !equals(a, b);
	}

	/**
	 * null safe
	 */
	public static <T> List<T> copyOf(Collection<T> l) {
		if (l == null) return null;
		return new ArrayList<T>(l);
	}

	/**
	 * null safe
	 */
	public static <T> List<T> reverse(List<T> l) {
		if (l == null) return null;
		List<T> ll = new ArrayList<T>(l);
		Collections.reverse(ll);
		return ll;
	}

	/**
	 * null safe
	 */
	public static <T> List<T> addTo(List<T> l, T v) {
		if (v == null) return l;
		if (l == null) l = new ArrayList<T>();
		l.add(v);
		return l;
	}

	public static <T> List<T> addTo(List<T> l, T v, int idx) {
		if (v == null) return l;
		if (l == null) l = new ArrayList<T>();
		l.add(idx, v);
		return l;
	}

	/**
	 * Unlike addTo, a null value is added, and a null list becomes a new list holding it. contains
	 * makes each call linear in the list size.
	 */
	public static <T> List<T> addToIfNotAlready(List<T> l, T v) {
		if (l == null) {
			l = new ArrayList<T>();
			l.add(v);
		} else if (!l.contains(v)) {
			l.add(v);
		}
		return l;
	}

	public static <T,TT extends T> List<T> addAllTo(List<T> l, Collection<TT> vs) {
		if (vs == null) return l;
		if (l == null) {
			l = new ArrayList<T>(vs);
		} else {
			l.addAll(vs);
		}
		return l;
	}

	public static <T,TT extends T> List<T> addAllToIfNotAlready(List<T> l, Collection<TT> vs) {
		if (vs == null) return l;
		if (l == null) {
			l = new ArrayList<T>(vs);
		} else {
			// Duplicates are checked against l as it grows, so repeated elements inside vs are
			// added only once.
			for (T v : vs) addToIfNotAlready(l, v);
		}
		return l;
	}

	/**
	 * List.remove drops only the first match, so each element of vs removes at most one
	 * occurrence. The count is the number of removals made.
	 */
	public static <T,TT extends T> int removeAllFrom(List<T> l, Collection<TT> vs) {
		if (vs == null) return 0;
		if (l == null) return 0;
		int nb = 0;
		for (T v : vs) {
			if (l.remove(v)) nb++;
		}
		return nb;
	}

	/**
	 * null safe
	 */
	public static <T> List<T> addToCheckExists(List<T> l, T v) {
		if (l == null) l = new ArrayList<T>();
		if (!l.contains(v)) l.add(v);
		return l;
	}

	/**
	 * handles nulls carefully
	 */
	public static <T> List<T> add(List<T> a, List<T> b) {
		if (a == null) return b;
		if (b == null) return a;
		List<T> l = new ArrayList<T>(a);
		l.addAll(b);
		return l;
	}

	/**
	 * null safe
	 */
	public static <T> boolean isEmpty(List<T> l) {
		if (l == null) return true;
		return l.isEmpty();
	}

	public static <T> boolean isNotEmpty(List<T> l) {
		if (l == null) return false;
		if (l.isEmpty()) return false;
		return true;
	}

	/**
	 * in must be always defined
	 */
	public static <T> List<T> subList(List<T> in, Collection<Integer> mask) {
		if (CollectionUtil.isEmpty(mask)) {
			return new ArrayList<T>(0);  // return an empty list
		}
		List<T> out = new ArrayList<T>(mask.size());
		for (int i : mask) {
			out.add(in.get(i));
		}
		return out;
	}

	/**
	 * concatenate two lists without duplicates
	 * return a copy of a, completed with the elements of b not already present
	 */
	public static <T> List<T> union(List<T> a, List<T> b) {
		// As with add, a null side returns the other list itself rather than a copy.
		if (a == null) return b;
		if (b == null) return a;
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
	 * return all elements of A that are contained in B (A & B !!!)
	 */
	public static <T> List<T> insersectionWith(List<T> a, List<T> b) {
		if (a == null) return a;
		List<T> r = new ArrayList<T>();
		for (T o : a) {
			if (b.contains(o)) {
				r.add(o);
			}
		}
		return r;
	}

	/**
	 * null safe
	 */
	public static <T> boolean remove(List<T> l, T o) {
		if (l == null) return false;
		return l.remove(o);
	}

	/**
	 * Create a proxy to a list which iterate in reverse order
	 * can be mutated by underlying list
	 */
	public static <T> Collection<T> reverseIterableCollection(List<T> l) {
		return new ReverseIterableList<T>(l);
	}

	/**
	 * null safe
	 */
	public static <T> int size(List<T> l) {
		if (l == null) return 0;
		return l.size();
	}

	/**
	 * preserve order of b
	 * null safe
	 * intersection = a & b = return elements in b common to a, or null if none
	 */
	public static <T> List<T> intersectionWith(Collection<T> a, Collection<T> b) {
		if (a == null) return null;
		if (b == null) return null;
		List<T> r = null;
		for (T o : b) {
			if (a.contains(o)) {
				r = addTo(r, o);
			}
		}
		return r;
	}

	public static <T> List<T> duplicate(List<T> l) {
		if (l == null) return null;
		return new ArrayList<T>(l);
	}

	/**
	 * moves the element at index FROM in L to just before the element previously at index TO
	 */
	public static <T> void move(List<T> l, int from, int to) {
		T v = l.remove(from);
		if (to <= from) {
			l.add(to, v);
		} else {
			l.add(to-1, v);
		}
	}

	/**
	 * Easy cast a collection to a list
	 * null safe
	 */
	public static <T> List<T> cast(Collection<T> c) {
		if (c == null) return null;
		// A List argument is returned as is, so the result is the caller's collection, not a copy.
		if (c instanceof List) return (List<T>) c;
		return new ArrayList<T>(c);
	}

	/**
	 * null safe
	 */
	public static <T> int indexOf(List<T> l, T o) {
		if (l == null) return -1;
		return l.indexOf(o);
	}

	public static <T> T first(List<T> l) {
		if (l == null || l.isEmpty()) return null;
		return l.get(0);
	}

	public static <T> T last(List<T> l) {
		if (l == null || l.isEmpty()) return null;
		return l.get(l.size()-1);
	}

}
