package ints;

import java.util.List;

/**
 * A List whose iterators, sub-lists and reversed view keep the element type.
 */
public interface TypedList<E> extends List<E> {
	TypedListIterator<E> typedIterator();

	TypedListIterator<E> typedListIterator();

	@Override
	TypedListIterator<E> listIterator(int index);

	TypedList<E> reversed();
}
