/*
 * Replays the transition sequences recorded per training iteration against a dynamic swap oracle.
 * It reports where the oracle allowed a choice between shifting and another transition, and which
 * one was taken. Files are found by prefix and iteration number, and each line maps a sentence id
 * to its sequence. For every file, the training sentences are read again in order, and each
 * sequence is checked to rebuild the gold tree. It is then replayed step by step, querying the
 * allowed actions at each configuration.
 */
package ims.trans.util;

import ims.data.ISentence;
import ims.data.Instance;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.oracle.AbstractDynamicOracle;
import ims.oracle.Configuration;
import ims.oracle.IConfiguration;
import ims.oracle.MinimalConfiguration;
import ims.oracle.OracleFactory;
import ims.trans.Options;
import ims.util.IOUtils;
import ims.util.MutableInt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TRSeqPathAnalysis {
	/**
	 * Set from the options in main before any ambiguity is recorded; when true, the arc label is
	 * added to each ambiguity key.
	 */
	static boolean labeled;
	
	public static void main(String[] args) throws IOException {
		Options options = new Options(args);
		labeled = options.labeled;
		SentenceReader<?> reader = ReaderWriterFactory.getTrainReader(options);
		AbstractDynamicOracle oracle = OracleFactory.getDynamicOracle(Options.TransitionSystem.ArcSFullDynSwap);
		List<Map<Integer, List<String>>> transHistory = readTransHistory(options);
		if (transHistory.isEmpty()) System.err.println("No matching files of tr seqs");
		for (Map<Integer, List<String>> m : transHistory) {
			countAmbiguities(m, reader, oracle);
		}
	}

	private static void countAmbiguities(Map<Integer, List<String>> m, SentenceReader<?> reader, AbstractDynamicOracle oracle) {
		int totalSwaps = 0;
		int i = 0;
		Map<String, MutableInt> ambiguities = new TreeMap<>();
		Set<String> amb = new TreeSet<>();
		for (ISentence s : reader) {
			int[] heads = s.getGoldHeads();
			// Sentence ids in the file must count from 0 in reader order, since the reader
			// position is used as the key.
			List<String> trs = m.get(i);
			boolean treeMatch = sanityCheckMatchingTree(heads, trs);
			if (!treeMatch) throw new Error("tree mismatch");
			String[] lbls = s.getGoldLabels();
			oracle.initSentence(heads);
			MinimalConfiguration minConf = new MinimalConfiguration(heads);
			for (String t : trs) {
				List<Configuration.TR> possible = oracle.getActions(minConf, new Instance(heads));
				Configuration.TR tr = Configuration.TR.fromString(t);
				// Every recorded transition must be allowed by the oracle at that point, otherwise
				// the run stops with an Error.
				if (!possible.contains(tr)) throw new Error("mismatch");
				if (tr == Configuration.TR.SW) totalSwaps++;
				if (possible.size() > 1) {
					recordAmbiguity(heads, lbls, ambiguities, possible, tr, minConf, amb, s);
				}
				minConf.applyTR(tr);
			}
			i++;
		}
		printEntries(ambiguities, 30, amb);
		System.out.println();
		System.out.printf("Total Swaps: %,d\n", totalSwaps);
		System.out.println("========================================");
	}

	/**
	 * For each ambiguity, in sorted order, prints how often shift and how often the other
	 * transition were chosen, each as a percentage of the two together; a choice never taken is
	 * not printed. The other transition is read back from the key prefix and falls back to LA.
	 */
	private static void printEntries(Map<String, MutableInt> ambiguities, int stringWidth, Set<String> amb) {
		for (String a : amb) {
			Configuration.TR nonTR = Configuration.TR.LA;
			if (a.startsWith("{SH,SW")) nonTR = Configuration.TR.SW;
			else if (a.startsWith("{SH,RAS")) nonTR = Configuration.TR.RAS;
			String[] ops = {a + CHOSEN_DELIM + Configuration.TR.SH.toString(), a + CHOSEN_DELIM + nonTR.toString()};
			MutableInt[] mis = {ambiguities.get(ops[0]), ambiguities.get(ops[1])};
			int total = 0;
			for (MutableInt mi : mis) if (mi != null) total += mi.getValue();
			double[] perc = new double[2];
			for (int i = 0; i < 2; i++) if (mis[i] != null) {
				perc[i] = 100.0 * mis[i].getValue() / total;
			}
			for (int i = 0; i < 2; i++) if (mis[i] != null) {
				System.out.printf("%-" + stringWidth + "s  %10d  - %6.2f\n", ops[i], mis[i].getValue(), perc[i]);
			}
		}
	}
	
	/**
	 * Separates the ambiguity from the chosen transition in count keys, as in
	 * '{SH,RAS-obj}-NN-+-+-SH'.
	 */
	final static String CHOSEN_DELIM = "-+-+-";
	
	/**
	 * The key is built from the non-shift option (the first of the first two allowed actions that
	 * is not SH), its arc label when labelled and not a swap, and the stack-top POS tag. The label
	 * comes from the stack top for RAS and from the second stack item otherwise. The key without
	 * the choice goes into amb, and the key with the choice is counted.
	 */
	private static void recordAmbiguity(int[] heads, String[] lbls, Map<String, MutableInt> ambiguities, List<Configuration.TR> possible, Configuration.TR tr, IConfiguration conf, Set<String> amb, ISentence s) {
		StringBuilder sb = new StringBuilder("{SH,");
		Configuration.TR nonShift = possible.get(0);
		if (nonShift == Configuration.TR.SH) nonShift = possible.get(1);
		getStackSize(conf);
		String s0tag = s.getGoldPOS()[conf.peekStack(0)];
		if (nonShift != Configuration.TR.SW && labeled) {
			String label;
			if (nonShift == Configuration.TR.RAS) {
				label = lbls[conf.peekStack(0)];
			} else {
				label = lbls[conf.peekStack(1)];
			}
			sb.append(nonShift).append("-").append(label);
		} else {
			sb.append(nonShift.toString());
		}
		
		sb.append("}");
		sb.append("-").append(s0tag);
		amb.add(sb.toString());
		sb.append(CHOSEN_DELIM).append(tr);
		String key = sb.toString();
		
		MutableInt.incrementMapValue(ambiguities, key);
	}

	/**
	 * Buckets the stack size: sizes below 6 stay exact, 6 to 10 become 10, and larger sizes become
	 * 20.
	 */
	private static int getStackSize(IConfiguration conf) {
		int i;
		int stackSize = conf.stackSize();
		if (stackSize < 6) i = stackSize;
		else if (stackSize <= 10) i = 10;
		else i = 20;
		return i;
	}

	private static boolean sanityCheckMatchingTree(int[] heads, List<String> trs) {
		MinimalConfiguration minConf = new MinimalConfiguration(heads);
		for (String t : trs) {
			Configuration.TR tr = Configuration.TR.fromString(t);
			minConf.applyTR(tr);
		}
		// A sequence passes only if it ends in a terminal configuration whose heads equal the gold
		// heads.
		if (minConf.isTerminal() && Arrays.equals(heads, minConf.getHeads())) {
			return true;
		} else {
			return false;
		}
	}

	private static List<Map<Integer, List<String>>> readTransHistory(Options options) throws IOException {
		if (Options.outTRFilePF == null) throw new Error("forgot to set -outTRFilePF");
		List<Map<Integer, List<String>>> r = new ArrayList<>();
		for (int i = 0; i < options.iterations; i++) {
			File f = getFileName(Options.outTRFilePF, i);
			// Reading stops at the first missing iteration file.
			if (!f.exists()) return r;
			System.out.println("Reading " + f);
			BufferedReader reader = IOUtils.getBufferedReader(f);
			Map<Integer, List<String>> m = new TreeMap<>();
			String line;
			while ((line = reader.readLine()) != null) {
				String[] a = line.split(":", 2);
				Integer sentId = Integer.parseInt(a[0]);
				String[] trSeq = a[1].split(",");
				m.put(sentId, Arrays.asList(trSeq));
			}
			r.add(m);
			reader.close();
		}
		return r;
	}

	public static File getFileName(String pf, int iteration) {
		// For example, prefix 'out' and iteration 7 give 'out.i007.gz'.
		return new File(pf + String.format(".i%03d.gz", iteration));
	}
}
