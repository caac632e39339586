package ims.util;

/**
 * Finds the non-projective arcs of a tree given as a head array (index 0 is the root and is
 * skipped). The arc h -> d is non-projective iff some token strictly between h and d is not
 * dominated by h.
 */
public class NonProjInfo {

	/** Indexed by dependent; entry 0 is false. */
	public final boolean[] isNonProjectiveEdge;
	public final int totalNonProjArcs;

	public NonProjInfo(int[] heads) {
		isNonProjectiveEdge = new boolean[heads.length];
		int total = 0;
		for (int d = 1; d < heads.length; d++) {
			int h = heads[d];
			if (h < 0 || h >= heads.length)
				continue;
			for (int k = Math.min(h, d) + 1; k < Math.max(h, d); k++) {
				if (!dominates(heads, h, k)) {
					isNonProjectiveEdge[d] = true;
					total++;
					break;
				}
			}
		}
		totalNonProjArcs = total;
	}

	/**
	 * Whether h is an ancestor of k. Walking up stops at an invalid head, and after heads.length
	 * steps, which only a cycle can take.
	 */
	private static boolean dominates(int[] heads, int h, int k) {
		for (int steps = 0; k > 0 && k < heads.length && steps < heads.length; steps++) {
			k = heads[k];
			if (k == h)
				return true;
		}
		return false;
	}

	public static boolean isProjectiveSentence(int[] heads) {
		return new NonProjInfo(heads).totalNonProjArcs == 0;
	}
}
