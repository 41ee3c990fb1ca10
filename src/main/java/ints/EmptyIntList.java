/*
 * Shared IntList with no elements. It equals any IntList of size 0 and reports hash code 1, the
 * value Arrays.hashCode gives an empty int array, so it hashes like an empty IntArrayList.
 */
package ints;

import annotation.Immutable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class EmptyIntList implements IntList {
	public static final @NotNull EmptyIntList INSTANCE = new EmptyIntList();

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof IntList)) {
			return false;
		}
		return ((IntList) obj).size() == 0;
	}

	@Override
	public int get(int index) {
		throw new IndexOutOfBoundsException("Empty int list");
	}

	@Override
	public int hashCode() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return IntLists.isEmptyList(this);
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public @NotNull String toString() {
		return "[]";
	}
}
