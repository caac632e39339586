package ims.data;

import java.util.Arrays;

/**
 * A mutable stack of token indices; a new stack holds the root 0.
 */
public class Stack implements Comparable<Stack> {

	/** Bottom to top. */
	private int[] items;
	private int size;

	public Stack() {
		this(new int[] { 0 });
	}

	public Stack(int[] bottomToTop) {
		items = Arrays.copyOf(bottomToTop, Math.max(8, bottomToTop.length));
		size = bottomToTop.length;
	}

	public void add(int tok) {
		if (size == items.length)
			items = Arrays.copyOf(items, 2 * size);
		items[size++] = tok;
	}

	public int pop() {
		return items[--size];
	}

	/**
	 * The element at depth (0 is the top), or -1 if the stack is not that deep.
	 */
	public int peek(int depth) {
		return depth < size ? items[size - 1 - depth] : -1;
	}

	public int size() {
		return size;
	}

	public Stack copy() {
		return new Stack(Arrays.copyOf(items, size));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Stack && compareTo((Stack) o) == 0;
	}

	/**
	 * By size, then element by element from the bottom.
	 */
	public int compareTo(Stack o) {
		return size != o.size ? Integer.compare(size, o.size) : Arrays.compare(items, 0, size, o.items, 0, size);
	}

	/**
	 * Bottom to top, e.g. [0, 3, 5].
	 */
	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(items, size));
	}

	/**
	 * Appends one char per element, bottom to top.
	 */
	public StringBuilder appendSignature(StringBuilder sb) {
		for (int i = 0; i < size; i++)
			sb.append((char) items[i]);
		return sb;
	}
}
