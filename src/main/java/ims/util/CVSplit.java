package ims.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list into folds for cross-validation.
 */
public class CVSplit {

	/**
	 * folds contiguous sublists in input order that together cover items, with sizes differing by
	 * at most one: fold i ends at round((i+1) * n / folds), so 10 items give sizes 3, 4, 3.
	 */
	public static <T> List<List<T>> cvSplit(List<T> items, int folds) {
		if (folds < 1)
			throw new Error("Number of folds must be at least 1, got " + folds);
		List<List<T>> r = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < folds; i++) {
			int end = (int) Math.round((i + 1) * (double) items.size() / folds);
			r.add(new ArrayList<>(items.subList(start, end)));
			start = end;
		}
		return r;
	}
}
