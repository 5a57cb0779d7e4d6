package arc.visit;

import java.util.Collection;

/**
 * An object that holds a set of values (for example, an XML element and all the values below it)
 * and can be searched for one of them.
 */
public interface ContainerOfValues<T> {

	/**
	 * All the values held.
	 */
	Collection<T> containedValues() throws Throwable;

	/**
	 * True if one of the held values is equal to v.
	 */
	boolean containsValue(Object v) throws Throwable;
}
