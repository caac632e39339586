package ims.util;

/**
 * Union by rank with path compression; every element starts in its own set.
 */
public class DisjointSetZeroToNRankPathComp implements DisjointSetZeroToN {

	private final int[] parent;
	private final int[] rank;

	public DisjointSetZeroToNRankPathComp(int n) {
		parent = new int[n];
		rank = new int[n];
		for (int i = 0; i < n; i++)
			parent[i] = i;
	}

	public void union(int a, int b) {
		int ra = find(a), rb = find(b);
		if (ra == rb)
			return;
		if (rank[ra] < rank[rb]) {
			parent[ra] = rb;
		} else {
			parent[rb] = ra;
			if (rank[ra] == rank[rb])
				rank[ra]++;
		}
	}

	public int find(int x) {
		int r = x;
		while (parent[r] != r)
			r = parent[r];
		// path compression: point every element on the way directly to the root
		while (parent[x] != r) {
			int next = parent[x];
			parent[x] = r;
			x = next;
		}
		return r;
	}
}
