package ims.data;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * A sentence (or document) mapped to symbol ids. Every per-token array has length n+1 with the
 * artificial root at index 0. head and lbl hold the gold tree and are null when there is none;
 * transSequence holds the ids of the canonical transition sequence of training instances.
 */
public class Instance {

	public int[] form;
	public int[] tag;
	/** Morphological feature ids per token; never null for a token, possibly empty. */
	public int[][] feat;
	public int[] lbl;
	public int[] head;

	public int[] shape;
	public int[] firstCharShape;
	public int[] lastCharShape;

	public int[] stag;
	public int[] stagHeadDir;
	public int[] stagLbl;
	/** [tok][0] is the left and [tok][1] the right dependent code of the supertag. */
	public int[][] stagDeps;

	public int[] stackLbl;
	public int[] stackHead;
	public boolean[] stackHasLeftDep;
	public boolean[] stackHasRightDep;

	public int[] transSequence;
	/** First token of every gold sentence in a document; empty for plain sentences. */
	public TIntSet sentenceBegin = new TIntHashSet();

	/**
	 * Only the gold heads are set (null for none); the other arrays are filled by the caller.
	 */
	public Instance(int[] heads) {
		this.head = heads;
	}
}
