package ims.data;

import java.util.List;

/**
 * A sentence in the CoNLL 2009 format: 14 columns ID FORM LEMMA PLEMMA POS PPOS FEAT PFEAT HEAD
 * PHEAD DEPREL PDEPREL FILLPRED PRED, then any APRED columns. HEAD and DEPREL hold the gold tree;
 * PHEAD and PDEPREL take the system output. All columns are kept as read and written back
 * unchanged unless a prediction replaced them. The parser uses PPOS and PFEAT, falling back to
 * POS and FEAT per token where they are "_".
 */
public class CoNLL09Sentence extends TabbedSentence {

	protected CoNLL09Sentence(String[][] rows) {
		super(rows, col(rows, 4), orGold(col(rows, 5), rows, 4), feats(orGold(col(rows, 7), rows, 6)), 8, 10, 9, 11);
	}

	/**
	 * The predicted column p with "_" replaced by the gold column g.
	 */
	private static String[] orGold(String[] p, String[][] rows, int g) {
		for (int i = 1; i < rows.length; i++)
			if (p[i].equals("_"))
				p[i] = rows[i][g];
		return p;
	}

	public static CoNLL09Sentence lines2Sentence(List<String> lines, int sId) {
		return new CoNLL09Sentence(rows(lines, 14, Integer.MAX_VALUE));
	}

	public ISentence createNBestSentence(List<Parse> parses) {
		return new NBestCoNLL09Sentence(this, parses);
	}

	public CoNLL09Sentence reverse() {
		return withPredsReversed(new CoNLL09Sentence(reverseRows(rows, 8, 9)));
	}
}
