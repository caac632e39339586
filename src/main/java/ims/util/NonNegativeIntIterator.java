package ims.util;

/**
 * Iterates over non-negative ints without boxing.
 */
public interface NonNegativeIntIterator {

	/**
	 * The next value, or a negative value once the iterator is exhausted.
	 */
	int getNext();
}
