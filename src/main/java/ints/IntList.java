/*
 * Declares a read-only list of ints and nests IntListBuilder, which collects values through
 * append. build then picks EmptyIntList for none, SingletonIntList for one and IntArrayList
 * otherwise. A lone first value stays in firstValue and moves into the array only when a second
 * one arrives.
 */
package ints;

import java.util.Arrays;
import org.jetbrains.annotations.NotNull;

public interface IntList {
  int get(int index);

  boolean isEmpty();

  int size();

  class IntListBuilder {
    public static final int DEFAULT_CAPACITY = 4;

    public int count;
    public int firstValue;
    public int[] values;

    public IntListBuilder() {
    }

    public IntListBuilder(int capacity) {
      // Capacities of 0 or 1 leave the array unallocated, since one value fits in firstValue;
      // append allocates DEFAULT_CAPACITY on the second value.
      if (capacity > 1) {
        this.values = new int[capacity];
      }
    }

    @NotNull
    public IntList build() {
      switch (this.count) {
        case 0:
          return EmptyIntList.INSTANCE;
        case 1:
          return new SingletonIntList(this.firstValue);
      }
      // When the array is exactly full it is handed over without a copy; a later append sees count
      // equal to length and copies before writing, so the built list does not change.
      return this.values.length == this.count
          ? new IntArrayList(this.values)
          : new IntArrayList(Arrays.copyOfRange(this.values, 0, this.count));
    }

    @NotNull
    public IntListBuilder append(int value) {
      if (this.count == 0) {
        this.firstValue = value;
        this.count = 1;
        return this;
      }
      if (this.values == null) {
        this.values = new int[DEFAULT_CAPACITY];
      } else if (this.count == this.values.length) {
        this.values = Arrays.copyOf(this.values, grow(this.values.length));
      }
      // The first value is kept apart until a second one arrives
      if (this.count == 1) {
        this.values[0] = this.firstValue;
      }
      this.values[this.count] = value;
      this.count++;
      return this;
    }

    public final int grow(int oldCapacity) {
      // Grows by half: 4 becomes 6 and 2 becomes 3, so even the smallest allocated array gains a
      // slot.
      return oldCapacity + (oldCapacity >> 1);
    }
  }
}
