package arc.utils;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A small set backed by an array, that keeps the order in which elements were added.
 */
public class ArraySet<T> extends AbstractSet<T> {

	private ArrayList<T> _items;

	public ArraySet() {
		_items = new ArrayList<T>();
	}

	public ArraySet(Collection<T> c) {
		_items = new ArrayList<T>(c.size());
		addAll(c);
	}

	@Override
	public boolean add(T t) {
		if (_items.contains(t)) {
			return (false);
		}
		return (_items.add(t));
	}

	@Override
	public Iterator<T> iterator() {
		return (_items.iterator());
	}

	@Override
	public int size() {
		return (_items.size());
	}

}
