package ims.data;

import java.util.List;

/**
 * A sentence in the CoNLL-X format: exactly 10 columns ID FORM LEMMA CPOSTAG POSTAG FEATS HEAD
 * DEPREL PHEAD PDEPREL. HEAD and DEPREL hold the gold tree and also take the system output (the
 * CoNLL-X convention). All columns are kept as read and written back unchanged unless a
 * prediction replaced them.
 */
public class CoNLL06Sentence extends TabbedSentence {

	private final String[] cpos;

	CoNLL06Sentence(String[][] rows) {
		super(rows, col(rows, 4), col(rows, 4), feats(col(rows, 5)), 6, 7, 6, 7);
		cpos = col(rows, 3);
	}

	public static CoNLL06Sentence lines2Sentence(List<String> lines, int sId) {
		return new CoNLL06Sentence(rows(lines, 10, 10));
	}

	public String[] getCPos() {
		return cpos;
	}

	/**
	 * There is no n-best variant of this format.
	 */
	public ISentence createNBestSentence(List<Parse> parses) {
		throw new UnsupportedOperationException("n-best output needs the CoNLL09 format");
	}

	public CoNLL06Sentence reverse() {
		return withPredsReversed(new CoNLL06Sentence(reverseRows(rows, 6, 8)));
	}
}
