package ims.data;

import static ims.data.CoNLL06Sentence.*;

import java.util.List;

/**
 * A sentence in the CoNLL 2009 format: 14 columns ID FORM LEMMA PLEMMA POS PPOS FEAT PFEAT HEAD
 * PHEAD DEPREL PDEPREL FILLPRED PRED, then any APRED columns. HEAD and DEPREL hold the gold tree;
 * PHEAD and PDEPREL take the system output. All columns are kept as read and written back
 * unchanged unless a prediction replaced them.
 */
public class CoNLL09Sentence implements ISentence {

	/** The split token lines; row 0 (the root) is null. */
	protected final String[][] rows;
	private final String[] forms, goldPOS, pos, labels, readPredLabels;
	private final String[][] feats;
	private final int[] heads, readPredHeads;
	protected int[] predHeads;
	protected String[] predLabels;

	protected CoNLL09Sentence(String[][] rows) {
		this.rows = rows;
		forms = col(rows, 1);
		goldPOS = col(rows, 4);
		heads = heads(rows, 8);
		readPredHeads = heads(rows, 9);
		labels = col(rows, 10);
		readPredLabels = col(rows, 11);
		// the parser uses the predicted tags and features, falling back to the gold ones per token
		pos = col(rows, 5);
		String[] f = col(rows, 7);
		for (int i = 1; i < rows.length; i++) {
			if (pos[i].equals("_"))
				pos[i] = goldPOS[i];
			if (f[i].equals("_"))
				f[i] = rows[i][6];
		}
		feats = feats(f);
	}

	public static CoNLL09Sentence lines2Sentence(List<String> lines, int sId) {
		return new CoNLL09Sentence(rows(lines, 14, Integer.MAX_VALUE));
	}

	public int[] getGoldHeads() {
		return heads;
	}

	public String[] getGoldLabels() {
		return labels;
	}

	public int[] getTrainHeads() {
		return heads;
	}

	public String[] getTrainLabels() {
		return labels;
	}

	public String[] getGoldPOS() {
		return goldPOS;
	}

	/**
	 * PPOS, or POS where PPOS is "_".
	 */
	public String[] getPOS() {
		return pos;
	}

	public String[] getForms() {
		return forms;
	}

	/**
	 * PFEAT, or FEAT where PFEAT is "_".
	 */
	public String[][] getFeats() {
		return feats;
	}

	public int getLength() {
		return rows.length;
	}

	public int[] getPredHeads() {
		return predHeads != null ? predHeads : readPredHeads;
	}

	public String[] getPredLabels() {
		return predLabels != null ? predLabels : readPredLabels;
	}

	public void setPredHeads(int[] heads) {
		predHeads = heads;
	}

	public void setPredLabels(String[] labels) {
		predLabels = labels;
	}

	public ISentence createNBestSentence(List<Parse> parses) {
		return new NBestCoNLL09Sentence(this, parses);
	}

	public CoNLL09Sentence reverse() {
		return withPredsReversed(new CoNLL09Sentence(reverseRows(rows, 8, 9)));
	}

	/**
	 * Gives r, the reversal of this sentence, this sentence's predictions reversed.
	 */
	protected <S extends CoNLL09Sentence> S withPredsReversed(S r) {
		r.predHeads = reverseHeads(predHeads);
		r.predLabels = CoNLL06Sentence.reverse(predLabels);
		return r;
	}

	public String getTabbedToString() {
		return joinLines(rows.length, this::line);
	}

	protected String line(int i) {
		return CoNLL06Sentence.line(rows[i], i, 9, predHeads, 11, predLabels);
	}
}
