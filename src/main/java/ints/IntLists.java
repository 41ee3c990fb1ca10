/*
 * Static factories for IntList. pair, triple and prefixed build IntArrayLists from fresh arrays,
 * and fromArray picks EmptyIntList, SingletonIntList or IntArrayList by length. The builder
 * methods return an IntListBuilder for incremental use. isEmptyList is the size-0 test that all
 * three shown implementations call from isEmpty.
 */
package ints;

import checks.Preconditions;
import org.jetbrains.annotations.NotNull;

public final class IntLists {
  public static boolean isEmptyList(IntList intList) {
    return intList.size() == 0;
  }

  @NotNull
  public static IntList.IntListBuilder builder() {
    return new IntList.IntListBuilder();
  }

  @NotNull
  public static IntList.IntListBuilder builderWithCapacity(int size) {
    return new IntList.IntListBuilder(size);
  }

  @NotNull
  public static IntList fromArray(int[] a) {
    Preconditions.checkNotNull(a, "Int array");
    switch (a.length) {
      case 0:
        return EmptyIntList.INSTANCE;
      case 1:
        return new SingletonIntList(a[0]);
      default:
        // Cloned so that later writes to the caller's array do not reach the list.
        return new IntArrayList(a.clone());
    }
  }

  @NotNull
  public static IntList empty() {
    return EmptyIntList.INSTANCE;
  }

  @NotNull
  public static IntList singleton(int value) {
    return new SingletonIntList(value);
  }

  @NotNull
  public static IntList pair(int a, int b) {
    return new IntArrayList(a, b);
  }

  @NotNull
  public static IntList triple(int a, int b, int c) {
    return new IntArrayList(a, b, c);
  }

  @NotNull
  public static IntList prefixed(int a, int b, int c,
                                 @NotNull int... rest) {
    Preconditions.checkNotNull(rest, "Int array");
    // Example: rest {4, 5} gives size 5 and values [a, b, c, 4, 5].
    final int size = rest.length + 3;
    final int[] values = new int[size];
    values[0] = a;
    values[1] = b;
    values[2] = c;
    System.arraycopy(rest, 0, values, 3, rest.length);
    return new IntArrayList(values);
  }
}
