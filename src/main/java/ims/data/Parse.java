package ims.data;

/**
 * One entry of an n-best list: heads and labels of length n+1 (root at 0) and the model score.
 */
public class Parse {

	private final int[] heads;
	private final String[] labels;
	private final double score;

	public Parse(int[] heads, String[] labels, double score) {
		this.heads = heads;
		this.labels = labels;
		this.score = score;
	}

	public int[] getHeads() {
		return heads;
	}

	public String[] getLabels() {
		return labels;
	}

	public double getScore() {
		return score;
	}
}
