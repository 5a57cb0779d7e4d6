package arc.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import arc.exception.ThrowableUtil;

public class Transform {

	/**
	 * Transforms each of the values, in order. A null collection gives null.
	 */
	public static <F, T> List<T> transform(Collection<F> c, Transformer<F, T> t) throws Throwable {
		if (c == null) {
			return (null);
		}
		List<T> r = new ArrayList<T>(c.size());
		for (F f : c) {
			r.add(t.transform(f));
		}
		return (r);
	}

	/**
	 * As transform, but anything thrown is rethrown unchecked (NE: no exception).
	 */
	public static <F, T> List<T> transformNE(Collection<F> c, Transformer<F, T> t) {
		try {
			return (transform(c, t));
		} catch (Throwable e) {
			throw ThrowableUtil.rethrowAsUnchecked(e);
		}
	}

	/**
	 * The values that the predicate accepts, in order. A null list gives null.
	 */
	public static <T> List<T> filter(List<T> l, Predicate<T> p) {
		if (l == null) {
			return (null);
		}
		List<T> r = new ArrayList<T>(l.size());
		for (T t : l) {
			if (p.doEval(t)) {
				r.add(t);
			}
		}
		return (r);
	}

}
