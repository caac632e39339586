package ims.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CoNLL09 sentence with an n-best list: the 14 CoNLL09 columns (APREDs dropped), with PHEAD and
 * PDEPREL holding the best tree, followed by HEAD_k DEPREL_k SCORE_k for every parse k in rank
 * order. The score is repeated on every token line.
 */
public class NBestCoNLL09Sentence extends CoNLL09Sentence {

	private final List<Parse> parses;

	/**
	 * Copies the first 14 columns and the predictions of base.
	 */
	public NBestCoNLL09Sentence(CoNLL09Sentence base, List<Parse> parses) {
		super(first14(base.rows));
		predHeads = base.predHeads;
		predLabels = base.predLabels;
		this.parses = parses;
	}

	private static String[][] first14(String[][] rows) {
		String[][] r = new String[rows.length][];
		for (int i = 1; i < rows.length; i++)
			r[i] = Arrays.copyOf(rows[i], 14);
		return r;
	}

	public static NBestCoNLL09Sentence lines2Sentence(List<String> lines, int sId) {
		String[][] rows = rows(lines, 14, Integer.MAX_VALUE);
		for (int i = 1; i < rows.length; i++)
			if ((rows[i].length - 14) % 3 != 0 || rows[i].length != rows[1].length)
				throw new Error("Expected 14 + 3 * k columns on every line of the sentence: " + lines.get(i - 1));
		List<Parse> parses = new ArrayList<>();
		for (int c = 14; c < rows[1].length; c += 3)
			parses.add(new Parse(heads(rows, c), col(rows, c + 1), Double.parseDouble(rows[1][c + 2])));
		return new NBestCoNLL09Sentence(new CoNLL09Sentence(rows), parses);
	}

	/**
	 * The parses mirrored as well.
	 */
	public NBestCoNLL09Sentence reverse() {
		List<Parse> r = new ArrayList<>();
		for (Parse p : parses)
			r.add(new Parse(reverseHeads(p.getHeads()), reverse(p.getLabels()), p.getScore()));
		return new NBestCoNLL09Sentence(super.reverse(), r);
	}

	@Override
	protected String line(int i) {
		StringBuilder sb = new StringBuilder(super.line(i));
		for (Parse p : parses)
			sb.append('\t').append(p.getHeads()[i]).append('\t').append(p.getLabels()[i]).append('\t').append(p.getScore());
		return sb.toString();
	}
}
