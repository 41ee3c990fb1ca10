/*
 * Provides one shared empty TypedList, plus a matching empty list iterator and spliterator. Each
 * is reached through a generic static accessor that casts a single Object-typed instance to any
 * element type. Queries answer directly from the size being 0, while mutators and several views
 * delegate to TypedListDefaults with this list as argument. listIterator(int) hands out the shared
 * EmptyListIterator and spliterator() the shared EmptySpliterator. None of the three types has
 * instance fields, so one object of each is reused by every caller.
 */
package ints;

import annotation.Immutable;
import checks.Preconditions;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class EmptyImmutableList implements TypedList<Object> {
	/**
	 * Shared instance returned by emptyList(); with no per-instance state, one object serves every
	 * element type.
	 */
	public static final @NotNull EmptyImmutableList INSTANCE = new EmptyImmutableList();
	/**
	 * Returned by toArray() itself, so every call gets this same zero-length array rather than a
	 * new one.
	 */
	public static final @NotNull Object[] EMPTY_ARRAY = {};

	@NotNull
	public static <E> TypedList<E> emptyList() {
		@SuppressWarnings("unchecked")
		// 元素为 0 个，因此强制类型转换是安全的
		final TypedList<E> result = (TypedList<E>) INSTANCE;
		return result;
	}

	@Override
	public void add(int index, Object element) {
		TypedListDefaults.add(this, index, element);
	}

	@Override
	public boolean addAll(int index, Collection<?> c) {
		return TypedListDefaults.addAll(this, index, c);
	}

	@Override
	public void clear() {
		TypedListDefaults.clear(this);
	}

	@Override
	public boolean contains(Object o) {
		return TypedListDefaults.contains(this, o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return TypedListDefaults.containsAll(this, c);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof List)) {
			return false;
		}
		final List<?> other = (List<?>) o;
		return other.size() == 0;
	}

	@Override
	public void forEach(@Nullable Consumer<? super Object> action) {
		Preconditions.checkNotNull(action, "Consumer");
	}

	@NotNull
	@Override
	public Object get(int index) {
		throw new IndexOutOfBoundsException("Empty list");
	}

	@Override
	public int hashCode() {
		return 1;
	}

	@Override
	public int indexOf(@Nullable Object o) {
		return -1;
	}

	@Override
	public boolean isEmpty() {
		return TypedListDefaults.isEmpty(this);
	}

	@Override
	public Iterator<Object> iterator() {
		return TypedListDefaults.iterator(this);
	}

	@Override
	public int lastIndexOf(@Nullable Object o) {
		return -1;
	}

	@Override
	public ListIterator<Object> listIterator() {
		return TypedListDefaults.listIterator(this);
	}

	@Override
	public Object remove(int index) {
		return TypedListDefaults.remove(this, index);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return TypedListDefaults.removeAll(this, c);
	}

	@Override
	public boolean removeIf(Predicate<? super Object> filter) {
		return TypedListDefaults.removeIf(this, filter);
	}

	@Override
	public void replaceAll(UnaryOperator<Object> operator) {
		TypedListDefaults.replaceAll(this, operator);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return TypedListDefaults.retainAll(this, c);
	}

	@Override
	public Object set(int index, Object element) {
		return TypedListDefaults.set(this, index, element);
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void sort(Comparator<? super Object> c) {
		TypedListDefaults.sort(this, c);
	}

	@NotNull
	@Override
	public Spliterator<Object> spliterator() {
		return EmptySpliterator.empty();
	}

	@NotNull
	@Override
	public Object[] toArray() {
		return EMPTY_ARRAY;
	}

	@NotNull
	@Override
	public String toString() {
		return "[]";
	}

	@Override
	public TypedList<Object> reversed() {
		return TypedListDefaults.reversed(this);
	}

	@Override
	public boolean add(Object o) {
		return TypedListDefaults.add(this, o);
	}

	@Override
	public boolean addAll(Collection<?> c) {
		return TypedListDefaults.addAll(this, c);
	}

	@Override
	public TypedListIterator<Object> typedIterator() {
		return TypedListDefaults.typedIterator(this);
	}

	@Override
	public TypedListIterator<Object> typedListIterator() {
		return TypedListDefaults.typedListIterator(this);
	}

	@Override
	public boolean remove(Object o) {
		return TypedListDefaults.remove(this, o);
	}

	@NotNull
	@Override
	public TypedList<Object> subList(int fromIndex, int toIndex) {
		Preconditions.checkPositionIndexes(fromIndex, toIndex, 0);
		return this;
	}

	@Override
	public <T> T[] toArray(T[] a) {
		Preconditions.checkNotNull(a, "Array");
		if (a.length > 0) {
			a[0] = null;
		}
		return a;
	}

	@NotNull
	@Override
	public TypedListIterator<Object> listIterator(int index) {
		Preconditions.checkPositionIndex(index, 0);
		return EmptyListIterator.empty();
	}

	/**
	 * Iterator over zero elements with no cursor: nextIndex is fixed at 0 and previousIndex at -1,
	 * next and previous throw NoSuchElementException, and add, remove and set go to
	 * ListIteratorDefaults.
	 */
	public static class EmptyListIterator implements TypedListIterator<Object> {
		@NotNull
		public static final EmptyListIterator INSTANCE = new EmptyListIterator();

		@NotNull
		public static <E> TypedListIterator<E> empty() {
			@SuppressWarnings("unchecked")
			// 子列表为 0 个元素，因此强制类型转换是安全的
			final TypedListIterator<E> result = (TypedListIterator<E>) INSTANCE;
			return result;
		}

		@Override
		public void add(Object o) {
			ListIteratorDefaults.add(this, o);
		}

		@Override
		public void forEachRemaining(@Nullable Consumer<? super Object> action) {
			Preconditions.checkNotNull(action, "Consumer");
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public boolean hasPrevious() {
			return false;
		}

		@NotNull
		@Override
		public Object next() {
			throw new NoSuchElementException();
		}

		@Override
		public int nextIndex() {
			return 0;
		}

		@NotNull
		@Override
		public Object previous() {
			throw new NoSuchElementException();
		}

		@Override
		public int previousIndex() {
			return -1;
		}

		@Override
		public void remove() {
			ListIteratorDefaults.remove(this);
		}

		@Override
		public void set(Object e) {
			ListIteratorDefaults.set(this, e);
		}
	}

	/**
	 * Spliterator over zero elements, shared because it never changes; size queries report 0 and
	 * tryAdvance never calls its action.
	 */
	public static class EmptySpliterator implements Spliterator<Object> {
		@NotNull
		public static final EmptySpliterator INSTANCE = new EmptySpliterator();

		@NotNull
		public static <E> Spliterator<E> empty() {
			@SuppressWarnings("unchecked")
			// 拆分器为 0 个元素，因此强制类型转换是安全的
			final Spliterator<E> result = (Spliterator<E>) INSTANCE;
			return result;
		}

		@Override
		public int characteristics() {
			// Flags describe the empty source: a known size of 0 that stays 0 in any split, with
			// no duplicates, nulls or changes possible.
			return Spliterator.SUBSIZED
					  | Spliterator.DISTINCT
					  | Spliterator.IMMUTABLE
					  | Spliterator.NONNULL
					  | Spliterator.ORDERED
					  | Spliterator.SIZED;
		}

		@Override
		public long estimateSize() {
			return 0;
		}

		@Override
		public void forEachRemaining(@Nullable Consumer<? super Object> action) {
			Preconditions.checkNotNull(action, "Consumer");
		}

		@Override
		public long getExactSizeIfKnown() {
			return 0;
		}

		@Override
		public boolean tryAdvance(@Nullable Consumer<? super Object> action) {
			Preconditions.checkNotNull(action, "Consumer");
			return false;
		}

		@Nullable
		@Override
		public Spliterator<Object> trySplit() {
			return null;
		}
	}
}
