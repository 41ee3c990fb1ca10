/*
 * A ListIterator of a TypedList; it adds no members of its own.
 */
package ints;

import java.util.ListIterator;

public interface TypedListIterator<E> extends ListIterator<E> {
}
