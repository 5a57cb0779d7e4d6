package arc.utils;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A view of a list that iterates it from the last element to the first.
 */
public class ReverseIterableList<T> extends AbstractCollection<T> {

	private List<T> _l;

	public ReverseIterableList(List<T> l) {
		_l = l;
	}

	@Override
	public Iterator<T> iterator() {
		final ListIterator<T> it = _l.listIterator(_l.size());
		return (new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return (it.hasPrevious());
			}

			@Override
			public T next() {
				return (it.previous());
			}

			@Override
			public void remove() {
				it.remove();
			}
		});
	}

	@Override
	public int size() {
		return (_l.size());
	}

}
