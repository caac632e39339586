package ims.oracle;

import static ims.TestData.*;
import static org.junit.Assert.*;

import ims.data.ISentence;
import ims.io.ReaderWriterFactory;
import ims.trans.Decoder;
import ims.trans.Model;
import ims.trans.Options;
import ims.trans.State;
import ims.trans.Train;
import ims.trans.TrueDropOut;
import ims.trans.util.SameTRSeqAsOracle;
import ims.trans.util.ScoreTransitions;
import ims.trans.util.TRSeqPathAnalysis;
import ims.trans.util.XX;
import ims.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The oracle and transition-sequence programs, run through their main methods on the shared
 * sentences plus one on which the eager and the lazy swap oracle differ.
 */
public class OracleProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 0->2, 2->1, 1->3, 3->4: eager swaps twice, lazy once, after the buffer has emptied. */
	static final String NP = "1 2 a|2 0 b|3 1 c|4 3 d|".replaceAll("(\\d) (\\d) (\\w)\\|", "$1\tw\tw\tw\tN\tN\t_\t_\t$2\t_\t$3\t_\t_\t_\n");

	String f;

	@Before
	public void data() throws Exception {
		f = write(tmp, "d.conll", CONLL09 + NP + "\n").getPath();
	}

	private interface Main {
		void run() throws Exception;
	}

	private static String out(Main m) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			m.run();
		} finally {
			System.setOut(old);
		}
		return b.toString("UTF-8");
	}

	/** Trains two static lazy iterations; returns the prefix of the sequence files (model m.zip). */
	private String train() throws Exception {
		String pf = new File(tmp.getRoot(), "tr").getPath();
		try {
			out(() -> Train.main(new String[] { "-train", f, "-model", tmp.getRoot() + "/m.zip", "-outTRFilePF", pf, "-iterations", "2", "-hashSize", "65536" }));
		} finally {
			Options.outTRFilePF = null;
		}
		return pf;
	}

	private static void has(String out, String key, String value) {
		assertTrue(out, out.matches("(?s).*\n" + key + ":\\s+" + value + "\n.*"));
	}

	@Test
	public void printTransitions() throws Exception {
		String[] l = out(() -> PrintTransitions.main(new String[] { "-train", f })).split("\n");
		assertEquals(5, l.length);
		assertEquals("SH,SH,LA_det,SH,SH,RAS_tmod,SH,SW,RAS_prep,SH,LA_nsubj,RAS_root", l[1]);
		assertEquals("SH,SH,SH,SH,RAS_d,SW,RAS_c,SH,LA_a,RAS_b", l[4]);
		// the non-projective sentences dropped, two printed
		assertEquals("SH,SH,LA,SH,LA,RAS\nSH,RAS\n", out(() -> PrintTransitions.main(
				new String[] { "-train", f, "-transitionSystem", "ArcS", "-labeled", "false", "-discardNonProj", "-count", "2" })));
	}

	@Test
	public void plotOracleLatticeMergesEqualStates() throws Exception {
		String dot = tmp.getRoot() + "/lat/s";
		// the counters (and sentence ids) are static: they go on from earlier runs in this JVM
		int n = PlotOracleLattice.sentId, good = PlotOracleLattice.sentAllGood, sum = PlotOracleLattice.sumX;
		String s = out(() -> PlotOracleLattice.main(new String[] { "-train", f, "-oracle", "Dynamic", "-transitionSystem", "ArcSFullDynSwap", "-dotPrefix", dot }));
		has(s, "Sentences all good", "" + (good + 5));
		// shortest derivations: two transitions per word and two per swap
		has(s, "Sum shortest path transitions", "" + (sum + 38));
		has(s, "Total sentences", "" + (n + 5));
		assertEquals(5, new File(tmp.getRoot(), "lat").list().length);
		// She saw him yesterday: LA(1<-2) before RAS(3), between RAS(3) and RAS(4), or after both;
		// the three ways meet twice, so 13 states and 14 transitions
		String g = read(new File(dot + "." + (n + 3) + ".dot"));
		assertEquals(13, g.split("label=\"").length - 1);
		assertEquals(14, g.split(" -> ").length - 1);
		assertTrue(g.startsWith("digraph G {") && g.endsWith("}\n") && g.contains("doubleoctagon"));
	}

	@Test
	public void xxNamesSentencesSwappingAfterTheBufferEmptied() throws Exception {
		assertEquals("Happens in S2\nHappens in S5\n", out(() -> XX.main(new String[] { "-train", f })));
	}

	@Test
	public void sameTRSeqAsOracle() throws Exception {
		String pf = train(), s;
		try {
			s = out(() -> SameTRSeqAsOracle.main(new String[] { "-train", f, "-trSeqFile", pf, "-iterations", "2", "-octave" }));
		} finally {
			Options.octave = false;
		}
		// the lazy oracle's sequences were stored; the eager one differs on the last sentence
		for (String l : new String[] { "UNIQUE_SEQ = 2;", "UNIQUE_SEQ_SW_ONLY = 4;", "SAME_AS_BEFORE = [  0.000 100.000 ];", "SAME_AS_OLD = [ 80.000 80.000 ];",
				"SAME_AS_NEW = [ 100.000 100.000 ];", "SAME_AS_OPT = [ 100.000 100.000 ];", "SAME_AS_ALL = [ 80.000 80.000 ];" })
			assertTrue(s, s.contains(l + "\n"));
		try {
			out(() -> SameTRSeqAsOracle.main(new String[] { "-train", write(tmp, "four.conll", CONLL09).getPath(), "-trSeqFile", pf, "-iterations", "1" }));
			fail();
		} catch (Error e) {
			assertEquals("length mismatch -- 5 vs. 4", e.getMessage());
		}
	}

	@Test
	public void trSeqPathAnalysis() throws Exception {
		String pf = train(), s;
		try {
			s = out(() -> TRSeqPathAnalysis.main(new String[] { "-train", f, "-outTRFilePF", pf, "-iterations", "3" }));
		} finally {
			Options.outTRFilePF = null;
		}
		// two files; in each, four two-way choices (the lazy one shifts where it could swap) and two swaps
		assertTrue(s, s.contains(pf + ".i001.gz\n{SH,LA-det}-NN-+-+-LA") && !s.contains(".i002"));
		assertTrue(s, s.contains("{SH,SW}-N-+-+-SH                         1  - 100.00\n"));
		assertEquals(s, 8, s.split("-\\+-\\+-").length - 1);
		assertEquals(s, 2, s.split("Total Swaps: 2\n").length - 1);
	}

	@Test
	public void scoreTransitionsAveragesTheModelScoreOfEachStep() throws Exception {
		train();
		File mf = new File(tmp.getRoot(), "m.zip");
		Map<String, Double> printed = new TreeMap<>();
		// by basic label, two empty lines, by full label
		String[] blocks = out(() -> ScoreTransitions.main(new String[] { "-model", mf.getPath(), "-test", f })).split("\n\n\n");
		for (int b = 0; b < 2; b++)
			for (String l : blocks[b].trim().split("\n"))
				printed.put(b + l.split(" +")[0], Double.parseDouble(l.split(" +")[1]));
		// recompute each step's score from the weights: the decoder adds exactly that to totalScore
		Model m = ZipUtil.loadObjectFromEntry("_model", mf, Model.class);
		Map<String, double[]> sums = new TreeMap<>();
		for (ISentence sent : ReaderWriterFactory.getReader(new File(f), Options.format))
			for (State st = new Decoder(m).parse(sent); st.previous != null; st = st.previous) {
				double[] sc = new double[1];
				m.featureExtractor.score(st.previous, m.instanceMapping.createTestInstance(sent, m.symTab), new int[] { st.lastAction.getId() },
						m.parameters.parameters, m.l2i, TrueDropOut.instance, sc);
				for (String k : new String[] { "0" + st.lastAction.getBasicTransitionLabel(), "1" + st.lastAction.getFullTransitionLabel() }) {
					double[] v = sums.computeIfAbsent(k, x -> new double[2]);
					v[0] += sc[0];
					v[1]++;
				}
			}
		assertEquals(sums.keySet(), printed.keySet());
		for (String k : sums.keySet())
			assertEquals(k, sums.get(k)[0] / sums.get(k)[1], printed.get(k), 1e-5);
	}
}
