package ims.util;

import java.util.Locale;

/**
 * A count of correct items out of a total, printed as a percentage followed by the counts.
 */
public class Accuracy {

	private final int correct;
	private final int total;

	public Accuracy(int correct, int total) {
		this.correct = correct;
		this.total = total;
	}

	/**
	 * For example "75.00 (3/4)"; an empty total gives NaN.
	 */
	@Override
	public String toString() {
		return String.format(Locale.ROOT, "%.2f (%d/%d)", 100.0 * correct / total, correct, total);
	}
}
