package ims.data;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.IntFunction;

/**
 * What the tabbed sentence formats share: the split token lines (rows, with row 0, the root, null),
 * the columns the parser reads, and the predictions, which are written into the columns
 * predHeadCol and predLblCol. Also holds the row helpers of the formats.
 */
abstract class TabbedSentence implements ISentence {

	static final String ROOT = "<root>";

	protected final String[][] rows;
	private final String[] forms, goldPOS, pos, labels, readPredLabels;
	private final String[][] feats;
	private final int[] heads, readPredHeads;
	private final int predHeadCol, predLblCol;
	protected int[] predHeads;
	protected String[] predLabels;

	TabbedSentence(String[][] rows, String[] goldPOS, String[] pos, String[][] feats, int headCol, int lblCol, int predHeadCol, int predLblCol) {
		this.rows = rows;
		this.forms = col(rows, 1);
		this.goldPOS = goldPOS;
		this.pos = pos;
		this.feats = feats;
		this.heads = heads(rows, headCol);
		this.labels = col(rows, lblCol);
		this.readPredHeads = heads(rows, predHeadCol);
		this.readPredLabels = col(rows, predLblCol);
		this.predHeadCol = predHeadCol;
		this.predLblCol = predLblCol;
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

	/**
	 * The predictions if set, else the prediction columns as read.
	 */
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

	/**
	 * Gives r, the reversal of this sentence, this sentence's predictions reversed.
	 */
	protected <S extends TabbedSentence> S withPredsReversed(S r) {
		r.predHeads = reverseHeads(predHeads);
		r.predLabels = reverse(predLabels);
		return r;
	}

	public String getTabbedToString() {
		return joinLines(rows.length, this::line);
	}

	protected String line(int i) {
		return line(rows[i], i, predHeadCol, predHeads, predLblCol, predLabels);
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
