package arc.utils;

import arc.dtype.DateType;
import arc.dtype.LongType;
import arc.exception.ThrowableUtil;

import java.util.Date;

/**
 * Casts values from one type to another.
 */
public class TypeCast {

	/**
	 * Which end of a range (such as a DateTime) a value is cast to.
	 */
	public enum Bound {
		LOWER, UPPER
	}

	/**
	 * Casts the value to the class of like: a Long (LongType.cast), a Date (DateType.cast) or a
	 * String; a value already of that class is returned as is. A range is cast to its lower bound.
	 */
	public static Object castType(Object value, Object like) {
		if (like == null || value == null || like.getClass().isInstance(value)) {
			return (value);
		}
		try {
			if (like instanceof Long) {
				return (LongType.cast(value, Bound.LOWER));
			}
			if (like instanceof Date) {
				return (DateType.cast(value, Bound.LOWER));
			}
			if (like instanceof String) {
				return (value.toString());
			}
		} catch (Throwable t) {
			throw ThrowableUtil.rethrowAsUnchecked(t);
		}
		throw new ClassCastException("Cannot cast " + value.getClass().getName() + " to " + like.getClass().getName());
	}

}
