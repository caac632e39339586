/*
 * Tests how tab-separated dependency sentences are read, written, reversed and scored, going
 * through ReaderWriterFactory, TabbedReader and each sentence class's lines2Sentence. Each test
 * writes fixed text from TestData into the temporary folder and reads it back. It then sets
 * predicted heads and labels and compares the tab-joined output, or the evaluation result, with
 * literal expectations. The tests cover CoNLL-2009 column fallbacks, reversing word order and
 * mapping it back on writing, supertag decomposition, n-best output, the UAS/LAS scorer and the
 * rejection of lines with a wrong column count.
 */
package ims.io;

import static ims.TestData.*;
import static org.junit.Assert.*;

import ims.data.CoNLL06Sentence;
import ims.data.CoNLL09Sentence;
import ims.data.ISentence;
import ims.data.NBestCoNLL09Sentence;
import ims.data.Parse;
import ims.data.StagStackSentence;
import ims.trans.Options;
import ims.trans.util.Eval;
import ims.util.Accuracy;
import ims.util.Pair;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sentence formats, reversal and evaluation.
 */
public class SentenceFormatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void conll09ReadsGoldAndWritesPredictionsToPheadPdeprel() throws Exception {
		// PPOS and PFEAT count, POS and FEAT where they are "_"
		String in = CONLL09.replaceFirst("DT\tDT", "DT\t_").replaceFirst("NN\tNum=Sg\\|X=1\tNum=Sg\\|X=1", "NNS\tNum=Sg|X=1\t_")
				.replaceFirst("VBZ\t_\t_", "VBZ\t_\tP=1");
		SentenceReader<CoNLL09Sentence> r = ReaderWriterFactory.getReader(write(tmp, "a", in), CoNLL09Sentence.class);
		int count = 0;
		for (ISentence s : r)
			count++;
		CoNLL09Sentence s = r.iterator().next(); // a second pass
		// CONLL09 holds four sentences; s is the first one, with the root at index 0 followed by
		// three words.
		assertEquals(4, count);
		// Index 0 is the root with the placeholder -2; The attaches to 2 (dog), dog to 3 (barks),
		// and barks to 0.
		assertArrayEquals(new int[] { -2, 2, 3, 0 }, s.getGoldHeads());
		assertEquals("[<root>, det, nsubj, root]", Arrays.toString(s.getGoldLabels()));
		// The keeps DT from POS because its PPOS was blanked to "_", while dog takes NNS from its
		// edited PPOS column.
		assertEquals("[<root>, DT, NNS, VBZ]", Arrays.toString(s.getPOS()));
		// The root and The get empty feature arrays, dog falls back on FEAT because its PFEAT was
		// blanked, and barks reads P=1 from PFEAT, split on '|'.
		assertEquals("[[], [], [Num=Sg, X=1], [P=1]]", Arrays.deepToString(s.getFeats()));
		// Before any prediction is set, predicted heads read as -1.
		assertEquals(-1, s.getPredHeads()[1]);
		s.setPredHeads(new int[] { 0, 3, 1, 0 });
		s.setPredLabels(new String[] { null, "a", "b", "c" });
		// The PPOS "_" is written back as read; HEAD 2 and DEPREL det are gold, while PHEAD 3 and
		// PDEPREL a come from index 1 of the arrays set above, whose index 0 belongs to the root.
		assertEquals("1\tThe\tthe\tthe\tDT\t_\t_\t_\t2\t3\tdet\ta\t_\t_\t_", s.getTabbedToString().split("\n")[0]);
		assertArrayEquals(new int[] { 0, 3, 1, 0 }, s.getPredHeads());
	}

	@Test
	public void reversedReaderAndWriterRestoreTheOriginalOrder() throws Exception {
		File in = write(tmp, "a", CONLL09), out = new File(tmp.getRoot(), "b");
		SentenceWriter w = ReaderWriterFactory.getWriter(out, true);
		// With the flag true, the reader yields each sentence with its words reversed, the root
		// staying at index 0.
		for (ISentence s : ReaderWriterFactory.getReader(in, CoNLL09Sentence.class, true)) {
			if (s.getLength() == 4) {
				assertEquals("[<root>, barks, dog, The]", Arrays.toString(s.getForms()));
				// Heads are renumbered to the reversed positions: barks (1) attaches to the root,
				// dog (2) to 1, and The (3) to 2.
				assertArrayEquals(new int[] { -2, 0, 1, 2 }, s.getGoldHeads());
			}
			// Copying gold into the predictions makes the expected output derivable from the input
			// alone.
			s.setPredHeads(s.getGoldHeads());
			s.setPredLabels(s.getGoldLabels());
			w.write(s);
		}
		w.close();
		// predictions equal to the gold tree, mapped back: PHEAD = HEAD and PDEPREL = DEPREL
		String expected = CONLL09.replaceAll("(?m)^((?:[^\t\n]*\t){8})([^\t\n]*)\t_\t([^\t\n]*)\t_", "$1$2\t$2\t$3\t$3");
		// The writer built with true maps each sentence back, so the output comes out in the
		// original word order.
		assertEquals(expected, read(out));
		CoNLL06Sentence s06 = (CoNLL06Sentence) ReaderWriterFactory.getReader(write(tmp, "c", CONLL06),
				Options.Format.CoNLL06).iterator().next();
		// Reversing twice must give the same tab-joined text for the CoNLL-X format as well.
		assertEquals(s06.getTabbedToString(), s06.reverse().reverse().getTabbedToString());
	}

	@Test
	public void stagStackDecomposesSupertagsAndMirrorsThemOnReversal() {
		// Each line has the fourteen CoNLL-2009 columns plus a supertag, a stack head and a stack
		// label.
		List<String> lines = Arrays.asList("1\tThe\tthe\tthe\tDT\tDT\t_\t_\t2\t_\tdet\t_\t_\t_\tdet/2/0/0\t2\tdet",
				"2\tdog\tdog\tdog\tNN\tNN\t_\t_\t3\t_\tnsubj\t_\t_\t_\tnsubj/2/1/0\t3\tnsubj",
				"3\tbarks\tbark\tbark\tVBZ\tVBZ\t_\t_\t0\t_\troot\t_\t_\t_\tS/NP\t0\troot");
		StagStackSentence s = StagStackSentence.lines2Sentence(lines, 0);
		// The label is the first slash field; S/NP, which has no numeric fields after it, stays
		// whole.
		assertEquals("[<root>, det, nsubj, S/NP]", Arrays.toString(s.getStagLabels()));
		// The second slash field gives the direction (2 for det/2/0/0), and S/NP and the root get
		// 0.
		assertArrayEquals(new int[] { 0, 2, 2, 0 }, s.getStagHeadDirs());
		// The last two fields give the dependent counts, so nsubj/2/1/0 yields [1, 0].
		assertEquals("[[0, 0], [0, 0], [1, 0], [0, 0]]", Arrays.deepToString(s.getStagDeps()));
		// Stack heads come from the sixteenth column, with -2 at the root.
		assertArrayEquals(new int[] { -2, 2, 3, 0 }, s.getStackHeads());
		assertEquals("[false, false, true, true]", Arrays.toString(s.getStackHasLeftDep()));
		// In the stack tree only the root has a dependent on its right (barks), while dog and
		// barks each have one on their left.
		assertEquals("[true, false, false, false]", Arrays.toString(s.getStackHasRightDep()));
		StagStackSentence r = s.reverse();
		// In reversed order The is word 3 and still attaches to dog at 2; its direction 2 becomes
		// 1 and its counts swap sides.
		assertEquals("3\tThe\tthe\tthe\tDT\tDT\t_\t_\t2\t_\tdet\t_\t_\t_\tdet/1/0/0\t2\tdet",
				r.getTabbedToString().split("\n")[2]);
		assertEquals("[[0, 0], [0, 0], [0, 1], [0, 0]]", Arrays.deepToString(r.getStagDeps()));
		assertEquals(s.getTabbedToString(), r.reverse().getTabbedToString());
	}

	@Test
	public void nBestRoundTripsAndIsScoredOnTheBestTree() throws Exception {
		// Only the first sentence is parsed: the text before the first blank line, split into
		// lines.
		CoNLL09Sentence s = CoNLL09Sentence.lines2Sentence(Arrays.asList(CONLL09.split("\n\n")[0].split("\n")), 0);
		String[] lbl = { "<root>", "det", "nsubj", "root" };
		// Two parses scored 1.5 and -0.25; the second attaches The to barks (3) instead of dog.
		ISentence n = s.createNBestSentence(Arrays.asList(new Parse(new int[] { -1, 2, 3, 0 }, lbl, 1.5),
				new Parse(new int[] { -1, 3, 3, 0 }, lbl, -0.25)));
		n.setPredHeads(new int[] { -1, 2, 3, 0 });
		n.setPredLabels(lbl);
		assertEquals(n.getTabbedToString(), n.reverse().reverse().getTabbedToString());
		// The gold file holds the same single sentence, ended by a blank line as the writer ends
		// it.
		File gold = write(tmp, "g", CONLL09.split("\n\n")[0] + "\n\n"), pred = new File(tmp.getRoot(), "p");
		TabbedWriter w = ReaderWriterFactory.getWriter(pred);
		w.write(n);
		w.close();
		String text = read(pred);
		// After the fourteen columns, each n-best parse adds three columns per word (head, label,
		// score): 2 det 1.5, then 3 det -0.25.
		assertEquals("1\tThe\tthe\tthe\tDT\tDT\t_\t_\t2\t2\tdet\tdet\t_\t_\t2\tdet\t1.5\t3\tdet\t-0.25", text.split("\n")[0]);
		SentenceReader<NBestCoNLL09Sentence> nr = ReaderWriterFactory.getReader(pred, NBestCoNLL09Sentence.class);
		// Reading the file back and writing again reproduces it, apart from the separating blank
		// line.
		assertEquals(text, nr.iterator().next().getTabbedToString() + "\n\n");
		// The predicted heads equal the best parse and the gold tree, so all three words count as
		// correct.
		Pair<Accuracy, Accuracy> p = Eval.getUASandLAS(ReaderWriterFactory.getReader(gold, CoNLL09Sentence.class), nr);
		assertEquals("100.00 (3/3)", p.getLeft().toString());
	}

	@Test
	public void evalScoresEveryWordButNotTheRoot() throws Exception {
		File gold = write(tmp, "g", CONLL06);
		// one wrong head (dog -> 1) and two wrong labels (det -> x)
		File pred = write(tmp, "p", CONLL06.replace("NN\tNum=Sg|X=1\t3", "NN\tNum=Sg|X=1\t1").replace("2\tdet\t_", "2\tx\t_"));
		Pair<Accuracy, Accuracy> p = Eval.getUASandLAS(pred, gold, Options.Format.CoNLL06);
		// CONLL06 has 13 scored words, and one wrong head gives 12/13 = 92.31%.
		assertEquals("92.31 (12/13)", p.getLeft().toString());
		// String.replace changes both det occurrences, so with the wrong head 3 of 13 arcs fail
		// LAS: 10/13 = 76.92%.
		assertEquals("76.92 (10/13)", p.getRight().toString());
		// Only the first sentence and its blank line, so the prediction side runs out before the
		// gold side.
		File shorter = write(tmp, "s", CONLL06.substring(0, CONLL06.indexOf("\n\n") + 2));
		try {
			Eval.getUASandLAS(shorter, gold, Options.Format.CoNLL06);
			fail();
		} catch (Error e) {
			assertTrue(e.getMessage().contains("Fewer"));
		}
	}

	@Test
	public void wrongColumnCountsAreErrors() {
		for (Class<? extends ISentence> c : Arrays.asList(CoNLL06Sentence.class, CoNLL09Sentence.class,
				NBestCoNLL09Sentence.class, StagStackSentence.class)) {
			try {
				// The first CoNLL-X line plus one extra field has a column count that each of the
				// four sentence classes must reject with an Error naming columns.
				TabbedReader.lines2Sentence(Arrays.asList(CONLL06.split("\n")[0] + "\t_"), 0, c);
				fail(c.getName());
			} catch (Error e) {
				assertTrue(e.getMessage(), e.getMessage().contains("columns"));
			}
		}
	}
}
