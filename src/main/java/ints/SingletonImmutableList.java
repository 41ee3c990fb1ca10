/*
 * Immutable TypedList holding one non-null element, with a list iterator and a spliterator as
 * inner classes that read that element from the enclosing list. The factories of and ofChecked
 * pass the element through a null check before constructing, while the constructor stores its
 * argument as given. Index, hash and equality answers come from the single element; mutators and
 * several views delegate to TypedListDefaults. Unlike the empty list, each listIterator or
 * spliterator call creates a new object, because both carry a position that changes as they
 * advance.
 */
package ints;

import annotation.Immutable;
import checks.Preconditions;
import java.lang.reflect.Array;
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
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class SingletonImmutableList<E> implements TypedList<E> {
	@NotNull
	public final E element;

	public SingletonImmutableList(@NotNull E element) {
		this.element = element;
	}

	@Contract("null -> fail")
	@NotNull
	public static <E> TypedList<E> of(@Nullable E element) {
		return ofChecked(element, "Immutable list");
	}

	@Contract("null, _ -> fail")
	@NotNull
	public static <E> TypedList<E> ofChecked(@Nullable E e, @NotNull String paramName) {
		return new SingletonImmutableList<>(Preconditions.checkElementNotNull(e, paramName, 0));
	}

	@Override
	public void add(int index, Object element) {
		TypedListDefaults.add(this, index, element);
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		return TypedListDefaults.addAll(this, index, collection);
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
	public boolean containsAll(Collection<?> collection) {
		return TypedListDefaults.containsAll(this, collection);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof List)) {
			return false;
		}
		final List<?> that = (List<?>) o;
		return that.size() == 1 && this.element.equals(that.get(0));
	}

	@Override
	public void forEach(@Nullable Consumer<? super E> action) {
		Preconditions.checkNotNull(action, "Consumer");
		action.accept(this.element);
	}

	@Override
	@NotNull
	public E get(int index) {
		// Only index 0 passes the check against size 1.
		Preconditions.checkElementIndex(index, 1);
		return this.element;
	}

	@Override
	public int hashCode() {
		return 31 + this.element.hashCode();
	}

	@Override
	public int indexOf(@Nullable Object o) {
		if (this.element.equals(o)) {
			return 0;
		}
		return -1;
	}

	@Override
	public boolean isEmpty() {
		return TypedListDefaults.isEmpty(this);
	}

	@Override
	public Iterator<E> iterator() {
		return TypedListDefaults.iterator(this);
	}

	@Override
	public int lastIndexOf(@Nullable Object o) {
		return indexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		return TypedListDefaults.listIterator(this);
	}

	@Override
	public E remove(int index) {
		return TypedListDefaults.remove(this, index);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return TypedListDefaults.removeAll(this, collection);
	}

	@Override
	public boolean removeIf(Predicate<? super E> filter) {
		return TypedListDefaults.removeIf(this, filter);
	}

	@Override
	public void replaceAll(UnaryOperator<E> operator) {
		TypedListDefaults.replaceAll(this, operator);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return TypedListDefaults.retainAll(this, collection);
	}

	@Override
	public Object set(int index, Object element) {
		return TypedListDefaults.set(this, index, element);
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void sort(Comparator<? super E> c) {
		TypedListDefaults.sort(this, c);
	}

	@NotNull
	@Override
	public Spliterator<E> spliterator() {
		return new SingletonSpliterator();
	}

	@NotNull
	@Override
	public Object[] toArray() {
		return new Object[] {this.element};
	}

	@NotNull
	@Override
	public String toString() {
		return "[" + this.element + "]";
	}

	@Override
	public TypedList<E> reversed() {
		return TypedListDefaults.reversed(this);
	}

	@Override
	public boolean add(E e) {
		return TypedListDefaults.add(this, e);
	}

	@Override
	public boolean addAll(Collection<? extends E> elements) {
		return TypedListDefaults.addAll(this, elements);
	}

	@Override
	public TypedListIterator<E> typedIterator() {
		return TypedListDefaults.typedIterator(this);
	}

	@Override
	public TypedListIterator<E> typedListIterator() {
		return TypedListDefaults.typedListIterator(this);
	}

	@Override
	public boolean remove(Object o) {
		return TypedListDefaults.remove(this, o);
	}

	@NotNull
	@Override
	public TypedList<E> subList(int fromIndex, int toIndex) {
		// Ranges 0..0 and 1..1 are empty and yield the empty list from TypedListDefaults; 0..1
		// covers the whole list, so this instance is returned.
		Preconditions.checkPositionIndexes(fromIndex, toIndex, 1);
		if (toIndex == fromIndex) {
			return TypedListDefaults.empty();
		} else {
			return this;
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		Preconditions.checkNotNull(a, "Array");

		final int size = 1;
		// A too-short array is replaced by a new one of the same component type and length 1; a
		// longer one gets null at index 1 to mark the end, per the Collection.toArray(T[])
		// contract. In every case the element goes in slot 0.
		if (a.length < size) {
			@SuppressWarnings("unchecked")
			final T[] newArray = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
			a = newArray;
		} else if (a.length > size) {
			a[size] = null;
		}

		final T[] result = a;
		result[0] = (T) this.element;
		return result;
	}

	@NotNull
	@Override
	public TypedListIterator<E> listIterator(int index) {
		// Positions 0 (before the element) and 1 (after it) are the valid starting points.
		return new SingletonListIterator(Preconditions.checkPositionIndex(index, 1));
	}

	/**
	 * Cursor over one element, with index 0 or 1 counting the elements already passed; next moves
	 * it from 0 to 1 and previous back to 0. E.g. starting at 1, hasPrevious is true,
	 * previousIndex is 0 and nextIndex is 1.
	 */
	public class SingletonListIterator implements TypedListIterator<E> {
		public int index;

		public SingletonListIterator(int index) {
			this.index = index;
		}

		@Override
		public void add(Object o) {
			ListIteratorDefaults.add(this, o);
		}

		@Override
		public void forEachRemaining(@Nullable Consumer<? super E> action) {
			Preconditions.checkNotNull(action, "Consumer");
			// At most one element can remain, so a single hasNext check covers the whole
			// traversal.
			if (hasNext()) {
				action.accept(next());
			}
			// Guaranteed end of iteration
		}

		@Override
		public boolean hasNext() {
			return this.index == 0;
		}

		@Override
		public boolean hasPrevious() {
			return this.index == 1;
		}

		@NotNull
		@Override
		public E next() {
			if (hasNext()) {
				this.index = 1;
				return element;
			}
			throw new NoSuchElementException();
		}

		@Override
		public int nextIndex() {
			return this.index;
		}

		@NotNull
		@Override
		public E previous() {
			if (hasPrevious()) {
				this.index = 0;
				return element;
			}
			throw new NoSuchElementException();
		}

		@Override
		public int previousIndex() {
			// Gives -1 at the start and 0 after the element.
			return this.index - 1;
		}

		@Override
		public void remove() {
			ListIteratorDefaults.remove(this);
		}

		@Override
		public void set(E e) {
			ListIteratorDefaults.set(this, e);
		}
	}

	/**
	 * Spliterator over the one element; remaining starts at 1 and tryAdvance sets it to 0 after
	 * passing the element, so estimateSize and getExactSizeIfKnown report 1 before and 0 after.
	 */
	public class SingletonSpliterator implements Spliterator<E> {
		public int remaining = 1;

		@Override
		public int characteristics() {
			return Spliterator.SUBSIZED
					  | Spliterator.DISTINCT
					  | Spliterator.IMMUTABLE
					  | Spliterator.NONNULL
					  | Spliterator.ORDERED
					  | Spliterator.SIZED;
		}

		@Override
		public long estimateSize() {
			return this.remaining;
		}

		@Override
		public void forEachRemaining(@Nullable Consumer<? super E> action) {
			Preconditions.checkNotNull(action, "Consumer");
			// One tryAdvance suffices, since at most one element is left.
			tryAdvance(action);
		}

		@Override
		public long getExactSizeIfKnown() {
			return this.remaining;
		}

		@Override
		public boolean tryAdvance(@Nullable Consumer<? super E> action) {
			Preconditions.checkNotNull(action, "Consumer");
			if (this.remaining == 1) {
				action.accept(element);
				this.remaining = 0;
				return true;
			}
			return false;
		}

		@Nullable
		@Override
		public Spliterator<E> trySplit() {
			return null;
		}
	}
}
