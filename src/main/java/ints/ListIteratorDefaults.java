package ints;

import java.util.ListIterator;

/**
 * The shared bodies of the ListIterator methods that would change an immutable list.
 */
public final class ListIteratorDefaults {
	private ListIteratorDefaults() {
	}

	public static void add(ListIterator<?> iterator, Object element) {
		throw new UnsupportedOperationException("add");
	}

	public static void remove(ListIterator<?> iterator) {
		throw new UnsupportedOperationException("remove");
	}

	public static void set(ListIterator<?> iterator, Object element) {
		throw new UnsupportedOperationException("set");
	}
}
