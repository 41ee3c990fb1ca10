package checks;

/**
 * Argument checks that throw the standard exceptions.
 */
public final class Preconditions {
	private Preconditions() {
	}

	public static void checkNotNull(Object reference, String message) {
		if (reference == null) {
			throw new NullPointerException(message);
		}
	}

	/**
	 * An element index runs from 0 to size - 1.
	 */
	public static int checkElementIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return index;
	}

	/**
	 * A position index lies between elements, so it runs from 0 to size.
	 */
	public static int checkPositionIndex(int index, int size) {
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return index;
	}

	public static void checkPositionIndexes(int fromIndex, int toIndex, int size) {
		if (fromIndex < 0 || toIndex < fromIndex || toIndex > size) {
			throw new IndexOutOfBoundsException(
					"From: " + fromIndex + ", To: " + toIndex + ", Size: " + size);
		}
	}

	public static <E> E checkElementNotNull(E element, String name, int index) {
		if (element == null) {
			throw new NullPointerException(name + " element at index " + index + " is null");
		}
		return element;
	}
}
