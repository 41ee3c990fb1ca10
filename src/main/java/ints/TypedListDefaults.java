/*
 * Static bodies that an immutable TypedList can forward its List methods to, each taking the list
 * as its first argument. The read methods rest on three members the list supplies itself: indexOf
 * for membership, size for emptiness and for the reversed check, and listIterator(int) for every
 * iterator form, always starting at position 0. Every mutating method throws
 * UnsupportedOperationException naming the operation, without looking at the list or its
 * arguments.
 */
package ints;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * The shared bodies of the TypedList methods of an immutable list: reads go through
 * indexOf, size and listIterator(int), and every change throws UnsupportedOperationException.
 */
public final class TypedListDefaults {
	private TypedListDefaults() {
	}

	/**
	 * Delegates to EmptyImmutableList.emptyList(), typed to the caller's E.
	 */
	public static <E> TypedList<E> empty() {
		return EmptyImmutableList.emptyList();
	}

	/**
	 * Membership is just indexOf's answer, so a list that forwards contains here must not build
	 * its own indexOf on contains, or the two calls recurse without end.
	 */
	public static boolean contains(TypedList<?> list, Object o) {
		return list.indexOf(o) >= 0;
	}

	/**
	 * Stops at the first element of c that the list lacks, at one indexOf call per element
	 * checked; an empty c gives true.
	 */
	public static boolean containsAll(TypedList<?> list, Collection<?> c) {
		for (Object o : c) {
			if (!contains(list, o)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmpty(TypedList<?> list) {
		return list.size() == 0;
	}

	/**
	 * All four iterator forms return the same listIterator(0); since TypedList narrows
	 * listIterator(int) to TypedListIterator, that result also fits the typed forms without a
	 * cast.
	 */
	public static <E> Iterator<E> iterator(TypedList<E> list) {
		return list.listIterator(0);
	}

	public static <E> ListIterator<E> listIterator(TypedList<E> list) {
		return list.listIterator(0);
	}

	public static <E> TypedListIterator<E> typedIterator(TypedList<E> list) {
		return list.listIterator(0);
	}

	public static <E> TypedListIterator<E> typedListIterator(TypedList<E> list) {
		return list.listIterator(0);
	}

	/**
	 * Lists of two or more elements throw here, as no reversed view is built.
	 */
	public static <E> TypedList<E> reversed(TypedList<E> list) {
		// A list of zero or one element reads the same backwards.
		if (list.size() <= 1) {
			return list;
		}
		throw new UnsupportedOperationException("reversed");
	}

	/**
	 * The mutators below throw before touching the list or their arguments, so a null collection
	 * or an out-of-range index still gives UnsupportedOperationException, not NullPointerException
	 * or IndexOutOfBoundsException.
	 */
	public static boolean add(TypedList<?> list, Object element) {
		throw new UnsupportedOperationException("add");
	}

	public static void add(TypedList<?> list, int index, Object element) {
		throw new UnsupportedOperationException("add");
	}

	public static boolean addAll(TypedList<?> list, Collection<?> c) {
		throw new UnsupportedOperationException("addAll");
	}

	public static boolean addAll(TypedList<?> list, int index, Collection<?> c) {
		throw new UnsupportedOperationException("addAll");
	}

	public static void clear(TypedList<?> list) {
		throw new UnsupportedOperationException("clear");
	}

	public static boolean remove(TypedList<?> list, Object o) {
		throw new UnsupportedOperationException("remove");
	}

	/**
	 * Its generic signature matches List.remove(int), but no element is ever returned.
	 */
	public static <E> E remove(TypedList<E> list, int index) {
		throw new UnsupportedOperationException("remove");
	}

	public static boolean removeAll(TypedList<?> list, Collection<?> c) {
		throw new UnsupportedOperationException("removeAll");
	}

	public static boolean removeIf(TypedList<?> list, Predicate<?> filter) {
		throw new UnsupportedOperationException("removeIf");
	}

	public static void replaceAll(TypedList<?> list, UnaryOperator<?> operator) {
		throw new UnsupportedOperationException("replaceAll");
	}

	public static boolean retainAll(TypedList<?> list, Collection<?> c) {
		throw new UnsupportedOperationException("retainAll");
	}

	public static Object set(TypedList<?> list, int index, Object element) {
		throw new UnsupportedOperationException("set");
	}

	public static void sort(TypedList<?> list, Comparator<?> c) {
		throw new UnsupportedOperationException("sort");
	}
}
