package ims.util;

/**
 * Union-find over the elements 0..n-1.
 */
public interface DisjointSetZeroToN {

	/**
	 * Merges the sets of a and b; nothing changes if they are already joined.
	 */
	void union(int a, int b);

	/**
	 * The representative of the set of x; two elements are in the same set iff their
	 * representatives are equal.
	 */
	int find(int x);
}
