package ims.data;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.IntFunction;

/**
 * A sentence in the CoNLL-X format: exactly 10 columns ID FORM LEMMA CPOSTAG POSTAG FEATS HEAD
 * DEPREL PHEAD PDEPREL. HEAD and DEPREL hold the gold tree and also take the system output (the
 * CoNLL-X convention). All columns are kept as read and written back unchanged unless a
 * prediction replaced them.
 * <p>
 * Also holds the row helpers that the CoNLL09 sentences share. Rows are the split token lines,
 * with row 0 (the root) null.
 */
public class CoNLL06Sentence implements ISentence {

	static final String ROOT = "<root>";

	private final String[][] rows;
	private final String[] forms, cpos, pos, labels;
	private final String[][] feats;
	private final int[] heads;
	private int[] predHeads;
	private String[] predLabels;

	CoNLL06Sentence(String[][] rows) {
		this.rows = rows;
		forms = col(rows, 1);
		cpos = col(rows, 3);
		pos = col(rows, 4);
		feats = feats(col(rows, 5));
		heads = heads(rows, 6);
		labels = col(rows, 7);
	}

	public static CoNLL06Sentence lines2Sentence(List<String> lines, int sId) {
		return new CoNLL06Sentence(rows(lines, 10, 10));
	}

	public String[] getCPos() {
		return cpos;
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
		return pos;
	}

	public String[] getPOS() {
		return pos;
	}

	public String[] getForms() {
		return forms;
	}

	public String[][] getFeats() {
		return feats;
	}

	public int getLength() {
		return rows.length;
	}

	public int[] getPredHeads() {
		return predHeads != null ? predHeads : heads;
	}

	public String[] getPredLabels() {
		return predLabels != null ? predLabels : labels;
	}

	public void setPredHeads(int[] heads) {
		predHeads = heads;
	}

	public void setPredLabels(String[] labels) {
		predLabels = labels;
	}

	/**
	 * There is no n-best variant of this format.
	 */
	public ISentence createNBestSentence(List<Parse> parses) {
		throw new UnsupportedOperationException("n-best output needs the CoNLL09 format");
	}

	public CoNLL06Sentence reverse() {
		CoNLL06Sentence r = new CoNLL06Sentence(reverseRows(rows, 6, 8));
		r.predHeads = reverseHeads(predHeads);
		r.predLabels = reverse(predLabels);
		return r;
	}

	public String getTabbedToString() {
		return joinLines(rows.length, i -> line(rows[i], i, 6, predHeads, 7, predLabels));
	}

	/**
	 * Splits each line on tabs into rows[1..n]; a line with fewer than min or more than max
	 * columns is an Error.
	 */
	static String[][] rows(List<String> lines, int min, int max) {
		String[][] rows = new String[lines.size() + 1][];
		for (int i = 1; i < rows.length; i++) {
			rows[i] = lines.get(i - 1).split("\t", -1);
			if (rows[i].length < min || rows[i].length > max)
				throw new Error("Expected " + (min == max ? "" : "at least ") + min + " columns but got "
						+ rows[i].length + " in line: " + lines.get(i - 1));
		}
		return rows;
	}

	static String[] col(String[][] rows, int c) {
		String[] r = new String[rows.length];
		r[0] = ROOT;
		for (int i = 1; i < rows.length; i++)
			r[i] = rows[i][c];
		return r;
	}

	/**
	 * A head column: -2 at the root, -1 for "_".
	 */
	static int[] heads(String[][] rows, int c) {
		int[] r = new int[rows.length];
		r[0] = -2;
		for (int i = 1; i < rows.length; i++)
			r[i] = rows[i][c].equals("_") ? -1 : Integer.parseInt(rows[i][c]);
		return r;
	}

	static String[][] feats(String[] col) {
		String[][] r = new String[col.length][];
		r[0] = new String[0];
		for (int i = 1; i < col.length; i++)
			r[i] = col[i].equals("_") ? new String[0] : col[i].split("\\|");
		return r;
	}

	/**
	 * The token line i with the head and label columns replaced by the predictions, if any.
	 */
	static String line(String[] row, int i, int headCol, int[] ph, int lblCol, String[] pl) {
		String[] r = row.clone();
		if (ph != null)
			r[headCol] = Integer.toString(ph[i]);
		if (pl != null)
			r[lblCol] = pl[i];
		return String.join("\t", r);
	}

	static String joinLines(int length, IntFunction<String> line) {
		StringJoiner sj = new StringJoiner("\n");
		for (int i = 1; i < length; i++)
			sj.add(line.apply(i));
		return sj.toString();
	}

	/**
	 * The rows in mirrored order with IDs renumbered 1..n and the given head columns remapped (a
	 * negative column counts from the end of the row; "_" stays).
	 */
	static String[][] reverseRows(String[][] rows, int... headCols) {
		int n = rows.length - 1;
		String[][] r = new String[n + 1][];
		for (int i = 1; i <= n; i++) {
			String[] row = rows[n + 1 - i].clone();
			row[0] = Integer.toString(i);
			for (int c : headCols) {
				int k = c < 0 ? row.length + c : c;
				if (!row[k].equals("_"))
					row[k] = Integer.toString(mirror(Integer.parseInt(row[k]), n));
			}
			r[i] = row;
		}
		return r;
	}

	/**
	 * Word h of n after reversal; the root and negative sentinels stay.
	 */
	static int mirror(int h, int n) {
		return h > 0 ? n + 1 - h : h;
	}

	static int[] reverseHeads(int[] h) {
		if (h == null)
			return null;
		int n = h.length - 1;
		int[] r = new int[h.length];
		r[0] = h[0];
		for (int i = 1; i <= n; i++)
			r[i] = mirror(h[n + 1 - i], n);
		return r;
	}

	static <T> T[] reverse(T[] a) {
		if (a == null)
			return null;
		T[] r = a.clone();
		for (int i = 1; i < a.length; i++)
			r[i] = a[a.length - i];
		return r;
	}
}
