/*
 * IntList of one int, equal to any IntList of size 1 holding the same value. Its hash code, 31 +
 * value, is what Arrays.hashCode gives for a one-element int array (e.g. 7 gives 38), so it
 * matches an equal IntArrayList.
 */
package ints;

import annotation.Immutable;
import checks.Preconditions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class SingletonIntList implements IntList {
  public final int value;

  public SingletonIntList(int value) {
    this.value = value;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof IntList)) {
      return false;
    }
    final IntList that = (IntList) obj;
    return that.size() == 1 && this.value == that.get(0);
  }

  @Override
  public int get(int index) {
    Preconditions.checkElementIndex(index, 1);
    return this.value;
  }

  @Override
  public int hashCode() {
    return 31 + this.value;
  }

  @Override
  public boolean isEmpty() {
    return IntLists.isEmptyList(this);
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public @NotNull String toString() {
    return "[" + this.value + "]";
  }
}
