package ims.data;

import java.util.List;

/**
 * One sentence of a tabbed file. Every per-token array has length n+1: index 0 is the artificial
 * root ("<root>" in string arrays, -2 in gold head arrays) and words are 1..n. A head of -1 means
 * no head ("_" in the file).
 */
public interface ISentence {

	int[] getGoldHeads();

	String[] getGoldLabels();

	/** The heads the training oracle uses; the same as the gold heads. */
	int[] getTrainHeads();

	String[] getTrainLabels();

	/** The gold fine POS column. */
	String[] getGoldPOS();

	/** The tags the parser uses. */
	String[] getPOS();

	String[] getForms();

	/** Morphological features split on "|"; "_" and the root give an empty array. */
	String[][] getFeats();

	/** n+1: the root counts. */
	int getLength();

	/**
	 * The heads in the format's system-output columns: those set by setPredHeads, or else the
	 * columns as read.
	 */
	int[] getPredHeads();

	String[] getPredLabels();

	/** Predicted heads (index 0 ignored), written to the system-output columns from now on. */
	void setPredHeads(int[] heads);

	void setPredLabels(String[] labels);

	/** A new sentence with this sentence's data plus the n-best parses in rank order. */
	ISentence createNBestSentence(List<Parse> parses);

	/**
	 * A new sentence of the same class with the word order mirrored: word i becomes n+1-i, and
	 * every head-valued column and array (predictions and n-best parses included) is remapped.
	 * Reversing twice gives the original.
	 */
	ISentence reverse();

	/** The token lines 1..n, tab-separated, joined by newlines, with no leading or trailing newline. */
	String getTabbedToString();
}
