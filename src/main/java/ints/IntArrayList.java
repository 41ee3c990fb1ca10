/*
 * IntList backed directly by the int array passed to the constructor; size, hash code and text
 * come from that array through java.util.Arrays.
 */
package ints;

import annotation.Immutable;
import checks.Preconditions;
import java.util.Arrays;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class IntArrayList implements IntList {
  public final int[] values;

  /**
   * The array is stored as given; IntLists.fromArray passes a clone so that the list does not
   * share the caller's array.
   */
  public IntArrayList(int... values) {
    this.values = values;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof IntList)) {
      return false;
    }
    if (obj instanceof IntArrayList) {
      return Arrays.equals(this.values, ((IntArrayList) obj).values);
    }
    final IntList that = (IntList) obj;
    if (this.values.length != that.size()) {
      return false;
    }
    for (int i = 0; i < this.values.length; i++) {
      if (this.values[i] != that.get(i)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int get(int index) {
    return this.values[Preconditions.checkElementIndex(index, this.values.length)];
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values);
  }

  @Override
  public boolean isEmpty() {
    return IntLists.isEmptyList(this);
  }

  @Override
  public int size() {
    return this.values.length;
  }

  @Override
  public @NotNull String toString() {
    return Arrays.toString(this.values);
  }
}
