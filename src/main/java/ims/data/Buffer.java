package ims.data;

import ims.oracle.IConfiguration;

import java.util.Arrays;

/**
 * The input buffer: initially 1..n; a swap pushes tokens back onto its front. Pushed-back tokens
 * are always at the front, so removing the front uses up one of them while any are left.
 */
public class Buffer implements Comparable<Buffer> {

	/** Back to front: the front is items[size-1]. */
	private int[] items;
	private int size;
	private int noPushedBack;

	public Buffer(int n) {
		items = new int[n + 1];
		for (int i = 0; i < n; i++)
			items[i] = n - i;
		size = n;
	}

	private Buffer(int[] items, int size, int noPushedBack) {
		this.items = items;
		this.size = size;
		this.noPushedBack = noPushedBack;
	}

	public int removeFront() {
		if (noPushedBack > 0)
			noPushedBack--;
		return items[--size];
	}

	public void pushBack(int tok) {
		if (size == items.length)
			items = Arrays.copyOf(items, 2 * size + 1);
		items[size++] = tok;
		noPushedBack++;
	}

	/**
	 * The i-th element from the front, or -1 past the end.
	 */
	public int get(int i) {
		return i < size ? items[size - 1 - i] : -1;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * The number of tokens in the buffer that a swap pushed back.
	 */
	public int getBufferNoPushedBack() {
		return noPushedBack;
	}

	public int getNoPushedBack() {
		return noPushedBack;
	}

	public boolean hasSwappedItems() {
		return noPushedBack > 0;
	}

	public Buffer copy() {
		return new Buffer(Arrays.copyOf(items, items.length), size, noPushedBack);
	}

	/**
	 * The buffer of c without its front; uses only IConfiguration methods, so c may be any
	 * configuration.
	 */
	public static Buffer copyOfBufferShiftedOne(IConfiguration c) {
		int n = c.bufferSize() - 1;
		int[] items = new int[n + 1];
		for (int i = 0; i < n; i++)
			items[i] = c.peekBuffer(n - i);
		return new Buffer(items, n, Math.max(0, c.getBufferNoPushedBack() - 1));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Buffer && compareTo((Buffer) o) == 0;
	}

	/**
	 * By size, then element by element from the front.
	 */
	public int compareTo(Buffer o) {
		if (size != o.size)
			return Integer.compare(size, o.size);
		for (int i = 0; i < size; i++)
			if (get(i) != o.get(i))
				return Integer.compare(get(i), o.get(i));
		return 0;
	}

	/**
	 * Front to back, e.g. [3, 4, 5].
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < size; i++)
			sb.append(i > 0 ? ", " : "").append(get(i));
		return sb.append(']').toString();
	}

	/**
	 * Like toString(), with t[tok] in place of each token.
	 */
	public String toString(String[] t) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < size; i++)
			sb.append(i > 0 ? ", " : "").append(t[get(i)]);
		return sb.append(']').toString();
	}

	/**
	 * Appends one char per element, front to back.
	 */
	public StringBuilder appendSignature(StringBuilder sb) {
		for (int i = 0; i < size; i++)
			sb.append((char) get(i));
		return sb;
	}
}
