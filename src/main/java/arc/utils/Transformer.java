package arc.utils;

/**
 * Transforms a value of one type into another.
 */
public interface Transformer<F, T> {

	T transform(F input) throws Throwable;

}
