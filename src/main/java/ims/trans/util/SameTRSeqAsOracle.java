/*
 * Measures how often the transition sequences written per training iteration match the canonical
 * sequences of three static swap oracles. Each training sentence first gets one canonical sequence
 * from each oracle. It is also counted when DataSetStats reports that its gold tree has a unique
 * sequence, with or without arc ambiguity. Each iteration's file is then read, its lines are
 * ordered by sentence id, and sentence j is compared with the three oracle sequences at index j,
 * with all three at once, and with the same sentence in the previous iteration. Results print as
 * percentages of all sentences, either as Octave assignments or as labelled plain text.
 */
package ims.trans.util;

import ims.data.ISentence;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.oracle.AbstractStaticOracle;
import ims.oracle.OracleFactory;
import ims.trans.Options;
import ims.util.DataSetStats;
import ims.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SameTRSeqAsOracle {
	public static void main(String[] args) throws IOException {
		Options options = new Options(args);
		List<List<String>> oldTRSeq = new ArrayList<>();
		List<List<String>> newTRSeq = new ArrayList<>();
		List<List<String>> optTRSeq = new ArrayList<>();
		
		AbstractStaticOracle oldOracle = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcSOldSwap);
		AbstractStaticOracle newOracle = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcSNewSwap);
		AbstractStaticOracle optOracle = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcSOptimalSwap);
		
		SentenceReader<?> reader = ReaderWriterFactory.getTrainReader(options);
		int totalUniqueSeq = 0;
		int totalUniqueSeqNoArcAmbig = 0;
		// The lists are filled in reader order, so index j in all three lists is the jth training
		// sentence; each iteration file is compared against this order after sorting.
		for (ISentence s : reader) {
			// Each oracle is initialised with the gold heads just before its sequence is
			// requested.
			oldOracle.initSentence(s.getGoldHeads());
			List<String> oldSeq = oldOracle.getCanonicalSequence(s, true);
			
			newOracle.initSentence(s.getGoldHeads());
			List<String> newSeq = newOracle.getCanonicalSequence(s, true);
			
			optOracle.initSentence(s.getGoldHeads());
			List<String> optSeq = optOracle.getCanonicalSequence(s, true);
			
			oldTRSeq.add(oldSeq);
			newTRSeq.add(newSeq);
			optTRSeq.add(optSeq);
			if (DataSetStats.hasUniqueTrSeq(s.getGoldHeads())) {
				totalUniqueSeq++;
			}
			if (DataSetStats.hasUniqueTrSeqNoArcAmbig(s.getGoldHeads())) {
				totalUniqueSeqNoArcAmbig++;
			}
		}
		
		// There is one slot per iteration; sameAsLast[0] stays 0 because iteration 0 has no
		// predecessor, so its printed percentage is always 0.
		int[] oldIdentical = new int[options.iterations];
		int[] newIdentical = new int[options.iterations];
		int[] optIdentical = new int[options.iterations];
		int[] allIdentical = new int[options.iterations];
		int[] sameAsLast = new int[options.iterations];
		
		List<List<String>> previous = null; 
		for (int i = 0; i < options.iterations; i++) {
			if (!Options.octave) System.out.println("Iter: " + i);
			File trFile = TRSeqPathAnalysis.getFileName(options.trSeqFile.toString(), i);
			BufferedReader r = IOUtils.getBufferedReader(trFile, "UTF-8", true);
			List<String> l = IOUtils.slurpLines(r);
			List<List<String>> sorted = sortAndFix(l);
			// The file must hold exactly one line per training sentence; any other count stops the
			// run with an Error before any comparison is made.
			if (sorted.size() != oldTRSeq.size()) {
				throw new Error("length mismatch -- " + sorted.size() + " vs. " + oldTRSeq.size());
			}
			for (int j = 0; j < sorted.size(); j++) {
				boolean o = oldTRSeq.get(j).equals(sorted.get(j));
				boolean n = newTRSeq.get(j).equals(sorted.get(j));
				boolean p = optTRSeq.get(j).equals(sorted.get(j));
				if (o) oldIdentical[i]++;
				if (n) newIdentical[i]++;
				if (p) optIdentical[i]++;
				// allIdentical counts sentences whose recorded sequence equals all three oracle
				// sequences, which can only happen where the oracles agree with each other.
				if (o && n && p) allIdentical[i]++;
			}
			if (previous != null) {
				sameAsLast[i] = countSame(previous, sorted);
			}
			previous = sorted;
		}
		
		int totalSen = oldTRSeq.size();
		System.out.printf("TOT_ITER = %d;\n", options.iterations);
		System.out.printf("TOT_SEN = %d;\n", totalSen);
		System.out.println();
		System.out.println(Options.octave ? String.format("UNIQUE_SEQ = %d;", totalUniqueSeq) : String.format("Unique seq: %d", totalUniqueSeq));
		System.out.println(Options.octave ? String.format("UNIQUE_SEQ_SW_ONLY = %d;", totalUniqueSeqNoArcAmbig) : String.format("Unique seq no arc ambig: %d", totalUniqueSeqNoArcAmbig));
		System.out.println();
		
		System.out.print(Options.octave ? "SAME_AS_BEFORE = [ " : "Same as last:\n");
		for (int i = 0; i < oldIdentical.length; i++) {
			// For example, 1500 matches over 2000 sentences prints 75.000.
			double p = 100.0 * sameAsLast[i] / totalSen;
			System.out.printf("%6.3f ", p);
		}
		System.out.println(Options.octave ? "];" : "");
		
		
		System.out.print(Options.octave ? "SAME_AS_OLD = [ " : "Old identical:\n");
		for (int i = 0; i < oldIdentical.length; i++) {
			double p = 100.0 * oldIdentical[i] / totalSen;
			System.out.printf("%6.3f ", p);
		}
		System.out.println(Options.octave ? "];" : "");
		
		System.out.print(Options.octave ? "SAME_AS_NEW = [ " : "New identical:\n");
		for (int i = 0; i < oldIdentical.length; i++) {
			double p = 100.0 * newIdentical[i] / totalSen;
			System.out.printf("%6.3f ", p);
		}
		System.out.println(Options.octave ? "];" : "");
		
		
		System.out.print(Options.octave ? "SAME_AS_OPT = [ " : "Opt identical:\n");
		for (int i = 0; i < oldIdentical.length; i++) {
			double p = 100.0 * optIdentical[i] / totalSen;
			System.out.printf("%6.3f ", p);
		}
		System.out.println(Options.octave ? "];" : "");
		
		
		System.out.print(Options.octave ? "SAME_AS_ALL = [ " : "All identical:\n");
		for (int i = 0; i < allIdentical.length; i++) {
			double p = 100.0 * allIdentical[i] / totalSen;
			System.out.printf("%6.3f ", p);
		}
		System.out.println(Options.octave ? "];" : "");
	}
	
	/**
	 * Counts the positions where both iterations hold equal sequences; both lists have the
	 * training-set size, which is checked earlier against oldTRSeq.
	 */
	private static int countSame(List<List<String>> previous, List<List<String>> sorted) {
		int r = 0;
		for (int i = 0; i < previous.size(); i++) if (previous.get(i).equals(sorted.get(i))) r++;
		return r;
	}
	
	/**
	 * Sorts the lines in place by the integer before the first colon, then keeps the
	 * comma-separated transitions after it, so '3:SH,LA' becomes [SH, LA] at the position of id 3
	 * among the sorted ids. Every line needs a colon and a numeric id, or parsing throws.
	 */
	private static List<List<String>> sortAndFix(List<String> l) {
		Comparator<String> cmp = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				int x1 = Integer.parseInt(o1.substring(0, o1.indexOf(':')));
				int x2 = Integer.parseInt(o2.substring(0, o2.indexOf(':')));
				return Integer.compare(x1, x2);
			}
		};
		Collections.sort(l, cmp);
		List<List<String>> r = new ArrayList<>();
		for (String s : l) {
			List<String> q = Arrays.asList(s.substring(s.indexOf(':')+1).split(","));
			r.add(q);
		}
		return r;
	}
}
