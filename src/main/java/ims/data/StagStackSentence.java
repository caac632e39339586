package ims.data;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CoNLL09 plus three trailing columns: a supertag (STAG), and the head (SHEAD) and label (SDEPREL)
 * a first-stage parser assigned, for stacking. They follow the 14 CoNLL09 columns and any APRED
 * columns, so they are read from the end of the line.
 * <p>
 * A supertag LABEL/DIR/L/R is split from the right into its label, the head direction DIR (1 head
 * to the left, 2 head to the right, 3 root, 0 none) and the left and right dependent codes L and
 * R (single digits 0 to 7). Any other supertag is a label with all codes 0.
 */
public class StagStackSentence extends CoNLL09Sentence {

	private static final Pattern STAG = Pattern.compile("(.*)/([0-3])/([0-7])/([0-7])");

	private final String[] stags, stagLabels, stackLabels;
	private final int[] stagHeadDirs, stackHeads;
	private final int[][] stagDeps;
	private final boolean[] stackHasLeftDep, stackHasRightDep;

	StagStackSentence(String[][] rows) {
		super(rows);
		int len = rows.length;
		stags = new String[len];
		stagLabels = new String[len];
		stackLabels = new String[len];
		stagHeadDirs = new int[len];
		stackHeads = new int[len];
		stagDeps = new int[len][2];
		stackHasLeftDep = new boolean[len];
		stackHasRightDep = new boolean[len];
		stags[0] = stagLabels[0] = stackLabels[0] = ROOT;
		stackHeads[0] = -2;
		for (int i = 1; i < len; i++) {
			int c = rows[i].length - 3;
			stags[i] = stagLabels[i] = rows[i][c];
			Matcher m = STAG.matcher(stags[i]);
			if (m.matches()) {
				stagLabels[i] = m.group(1);
				stagHeadDirs[i] = Integer.parseInt(m.group(2));
				stagDeps[i][0] = Integer.parseInt(m.group(3));
				stagDeps[i][1] = Integer.parseInt(m.group(4));
			}
			stackHeads[i] = rows[i][c + 1].equals("_") ? -1 : Integer.parseInt(rows[i][c + 1]);
			stackLabels[i] = rows[i][c + 2];
		}
		for (int i = 1; i < len; i++) {
			int h = stackHeads[i];
			if (h >= 0 && h < len) {
				if (i < h)
					stackHasLeftDep[h] = true;
				else
					stackHasRightDep[h] = true;
			}
		}
	}

	public static StagStackSentence lines2Sentence(List<String> lines, int sId) {
		return new StagStackSentence(rows(lines, 17, Integer.MAX_VALUE));
	}

	public String[] getStags() {
		return stags;
	}

	public String[] getStagLabels() {
		return stagLabels;
	}

	public int[] getStagHeadDirs() {
		return stagHeadDirs;
	}

	/** [token][0] left and [token][1] right dependent code. */
	public int[][] getStagDeps() {
		return stagDeps;
	}

	public int[] getStackHeads() {
		return stackHeads;
	}

	public String[] getStackLabels() {
		return stackLabels;
	}

	public boolean[] getStackHasLeftDep() {
		return stackHasLeftDep;
	}

	public boolean[] getStackHasRightDep() {
		return stackHasRightDep;
	}

	/**
	 * Also remaps SHEAD and mirrors each supertag: the head directions 1 and 2 swap, and so do the
	 * left and right dependent codes.
	 */
	public StagStackSentence reverse() {
		String[][] r = reverseRows(rows, 8, 9, -2);
		for (int i = 1; i < r.length; i++) {
			int c = r[i].length - 3;
			Matcher m = STAG.matcher(r[i][c]);
			if (m.matches())
				r[i][c] = m.group(1) + "/" + "0213".charAt(Integer.parseInt(m.group(2))) + "/" + m.group(4) + "/" + m.group(3);
		}
		return withPredsReversed(new StagStackSentence(r));
	}
}
