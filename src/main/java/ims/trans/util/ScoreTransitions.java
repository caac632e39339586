/*
 * Decodes each test sentence with a saved model and reports, for each transition label, the
 * average score the decoder gave that transition. The final state of every parse is walked back
 * through its predecessors. The score difference of each step is collected in two static maps
 * shared by all sentences, one keyed by full label and one by basic label. Basic-label averages
 * print first, then full-label averages, each in alphabetical order.
 */
package ims.trans.util;

import gnu.trove.list.TDoubleList;
import gnu.trove.list.array.TDoubleArrayList;

import ims.data.ISentence;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.trans.Decoder;
import ims.trans.Model;
import ims.trans.Options;
import ims.trans.State;
import ims.trans.transitions.ITransition;
import ims.util.ZipUtil;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class ScoreTransitions {
	public static void main(String[] args) throws ClassNotFoundException, IOException {
		Options options = new Options(args);
		Model m = ZipUtil.loadObjectFromEntry("_model", options.model, Model.class);
		Decoder d = new Decoder(m);
		SentenceReader<?> reader = ReaderWriterFactory.getReader(options.test, Options.format);
		for (ISentence sent : reader) {
			State state = d.parse(sent);
			countScores(state);
		}
		printScores(basicScores);
		System.out.println();
		System.out.println();
		printScores(fullScores);
	}
	
	private static void printScores(Map<String, TDoubleList> map) {
		for (Map.Entry<String, TDoubleList> e : map.entrySet()) {
			String lbl = e.getKey();
			TDoubleList list = e.getValue();
			double sum = list.sum();
			double avg = sum / list.size();
			System.out.printf("%-10s  %8f\n", lbl, avg);
		}
	}

	static Map<String, TDoubleList> fullScores = new TreeMap<>();
	static Map<String, TDoubleList> basicScores = new TreeMap<>();
	/**
	 * The initial state has no predecessor, so one score is recorded per applied transition; for
	 * example, totals 0, 1.5 and 0.7 yield -0.8 and then 1.5.
	 */
	private static void countScores(State state) {
		while (state.previous != null) {
			double score = state.totalScore - state.previous.totalScore;
			ITransition tr = state.lastAction;
			addScores(score, tr);
			state = state.previous;
		}
	}

	private static void addScores(double score, ITransition tr) {
		addScore(tr.getFullTransitionLabel(), fullScores, score);
		addScore(tr.getBasicTransitionLabel(), basicScores, score);
	}

	private static void addScore(String key, Map<String, TDoubleList> map, double score) {
		TDoubleList list = map.get(key);
		if (list == null) {
			list = new TDoubleArrayList();
			map.put(key, list);
		}
		list.add(score);
	}
}
