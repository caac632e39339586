package ims.trans.util;

import ims.data.ISentence;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.trans.Options;
import ims.util.Accuracy;
import ims.util.Pair;

import java.io.File;
import java.util.Iterator;

/**
 * Unlabeled and labeled attachment scores over all words (the root excluded; punctuation counts).
 */
public class Eval {

	/**
	 * Note the argument order (pred, gold), the reverse of the reader overload.
	 */
	public static Pair<Accuracy, Accuracy> getUASandLAS(File pred, File gold, Options.Format format) {
		return getUASandLAS(ReaderWriterFactory.getReader(gold, format), ReaderWriterFactory.getReader(pred, format));
	}

	/**
	 * Gold heads and labels against the predicted ones (ISentence.getPredHeads/getPredLabels);
	 * returns (UAS, LAS). Sentences must match in number and length.
	 */
	public static Pair<Accuracy, Accuracy> getUASandLAS(SentenceReader<? extends ISentence> gold,
			SentenceReader<? extends ISentence> pred) {
		int total = 0, uas = 0, las = 0;
		Iterator<? extends ISentence> predIt = pred.iterator();
		for (ISentence g : gold) {
			if (!predIt.hasNext())
				throw new Error("Fewer predicted than gold sentences");
			ISentence p = predIt.next();
			if (p.getLength() != g.getLength())
				throw new Error("Sentence length mismatch after " + total + " tokens");
			int[] gh = g.getGoldHeads(), ph = p.getPredHeads();
			String[] gl = g.getGoldLabels(), pl = p.getPredLabels();
			for (int i = 1; i < gh.length; i++) {
				total++;
				if (gh[i] == ph[i]) {
					uas++;
					if (gl[i].equals(pl[i]))
						las++;
				}
			}
		}
		if (predIt.hasNext())
			throw new Error("More predicted than gold sentences");
		return new Pair<>(new Accuracy(uas, total), new Accuracy(las, total));
	}
}
