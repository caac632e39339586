/*
 * Tests that run the data layer's command-line programs through their main methods on the shared
 * test data, written into a fresh temporary folder. Each test then compares a file the program
 * wrote, or the stdout and stderr captured by capture, with expected text. Expected output is
 * mostly assembled from blocks, the CONLL06 sentences, so a program that keeps sentences must
 * reproduce them byte for byte, each followed by a blank line.
 */
package ims.io;

import static ims.TestData.*;
import static org.junit.Assert.*;

import ims.trans.util.TRSeqNGrams;
import ims.trans.util.TagBasedMajorityBaselineParser;
import ims.util.ShuffleSentences;
import ims.util.StringShape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line jobs of the data layer, run through their main methods.
 */
public class IOProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Splitting on the blank lines gives the four sentences without their separators; split drops
	 * the trailing empty string, so there are exactly four blocks.
	 */
	private final String[] blocks = CONLL06.split("\n\n");

	/**
	 * Rewrites in.conll on every call, so each caller gets the unchanged test data.
	 */
	private File in() throws Exception {
		return write(tmp, "in.conll", CONLL06);
	}

	/**
	 * Only builds a path inside the temporary folder; the program under test creates the file.
	 */
	private String out(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private interface Main {
		void run() throws Exception;
	}

	/** Runs m with stdin, returning what it printed to stdout and stderr. */
	private static String[] capture(String stdin, Main m) throws Exception {
		// All three standard streams are saved and restored in finally, so a failing program does
		// not leave later tests writing into these buffers.
		PrintStream out = System.out, err = System.err;
		InputStream sin = System.in;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(o, true, "UTF-8"));
			System.setErr(new PrintStream(e, true, "UTF-8"));
			m.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(sin);
		}
		// Index 0 holds stdout and index 1 holds stderr, each decoded as UTF-8.
		return new String[] { o.toString("UTF-8"), e.toString("UTF-8") };
	}

	@Test
	public void testIORoundTripsBothFormatsPlainAndGzip() throws Exception {
		File in09 = write(tmp, "in.09", CONLL09);
		// The ".gz" suffix makes the writer gzip its output, so the test decompresses it and
		// expects the input text unchanged.
		TestIO.main(new String[] { "-format", "CoNLL09", "-train", in09.getPath(), "-out", out("o.09.gz") });
		try (InputStream gz = new GZIPInputStream(Files.newInputStream(new File(out("o.09.gz")).toPath()))) {
			assertEquals(CONLL09, new String(gz.readAllBytes(), StandardCharsets.UTF_8));
		}
		// reading gzip back, CoNLL06
		File gz06 = new File(out("o.06.gz"));
		TestIO.main(new String[] { "-format", "CoNLL06", "-train", in().getPath(), "-out", gz06.getPath() });
		TestIO.main(new String[] { "-format", "CoNLL06", "-train", gz06.getPath(), "-out", out("o.06") });
		assertEquals(CONLL06, read(new File(out("o.06"))));
		// blank lines before and between sentences are skipped
		File blanks = write(tmp, "in.blanks", "\n" + CONLL06.replace("\n\n", "\n\n\n"));
		TestIO.main(new String[] { "-format", "CoNLL06", "-train", blanks.getPath(), "-out", out("o.b") });
		assertEquals(CONLL06, read(new File(out("o.b"))));
	}

	@Test
	public void takeProjAndNonProjSplitTheSentences() throws Exception {
		String in = in().getPath();
		TakeProjSen.main(new String[] { "-format", "CoNLL06", "-train", in, "-out", out("p") });
		assertEquals(blocks[0] + "\n\n" + blocks[2] + "\n\n" + blocks[3] + "\n\n", read(new File(out("p"))));
		// The second sentence's one non-projective arc, 2 -> 5, is a right arc. No filter, or
		// asking for one non-projective arc including one right arc, keeps that sentence; asking
		// for two arcs or for a left arc keeps nothing.
		String[][] filters = { {}, { "-keepNonProjArcCount", "1", "-right", "1" }, { "-keepNonProjArcCount", "2" },
				{ "-left", "1" } };
		String[] expected = { blocks[1] + "\n\n", blocks[1] + "\n\n", "", "" };
		for (int i = 0; i < filters.length; i++) {
			String[] args = { "-format", "CoNLL06", "-train", in, "-out", out("np" + i) };
			TakeNonProjSen.main(concat(args, filters[i]));
			assertEquals(Arrays.toString(filters[i]), expected[i], read(new File(out("np" + i))));
		}
	}

	@Test
	public void takeSenLengthCountsTheRoot() throws Exception {
		// The sentence lengths counting the root are 4, 6, 2 and 5. With maxLength 4 the first and
		// third sentences are kept, 2 of 4, which prints as 50.000%.
		String[] r = capture("", () -> TakeSenLength.main(new String[] { "-format", "CoNLL06", "-train", in().getPath(),
				"-out", out("l"), "-maxLength", "4" }));
		assertEquals(blocks[0] + "\n\n" + blocks[2] + "\n\n", read(new File(out("l"))));
		assertTrue(r[1], r[1].contains("Total: 4") && r[1].contains("Kept:  2  (50.000%)"));
	}

	@Test
	public void baselineAttachesByMajorityDirectionOfCoarseTag() throws Exception {
		String in = in().getPath();
		TagBasedMajorityBaselineParser.main(new String[] { "-format", "CoNLL06", "-train", in, "-test", in, "-out",
				out("b") });
		// DT attaches right; NN and PR tie (2:2, 1:1), so they attach right too; VB attaches left;
		// the last word always attaches left, and the one-word sentence keeps head 0
		StringBuilder heads = new StringBuilder();
		for (String line : read(new File(out("b"))).split("\n"))
			if (!line.isEmpty())
				heads.append(line.split("\t")[6]).append(',');
		assertEquals("2,3,2,2,3,2,5,4,0,2,1,4,3,", heads.toString());
	}

	@Test
	public void trSeqNGramsCountsPaddedGrams() throws Exception {
		// Padded with start and end markers, "SH,LA,SH" gives 4 bigrams and "SH,SH" gives 3, 7 in
		// all. "<BOS> SH" occurs twice, 2/7 = 28.57%. There are 5 distinct bigrams, one per output
		// line, and the most frequent comes first.
		String[] r = capture("SH,LA,SH\nSH,SH\n", () -> TRSeqNGrams.main(new String[] { "2" }));
		String[] lines = r[0].split("\n");
		assertEquals(5, lines.length);
		assertTrue(lines[0], lines[0].matches("<BOS> SH +2 +\\(28\\.57%\\)"));
		assertTrue(lines[4], lines[4].matches("SH SH +1 +\\(14\\.29%\\)"));
	}

	@Test
	public void shuffleSentencesPermutesBlocksReproducibly() throws Exception {
		// The same seed must give the same order. Sorting both block arrays then shows the output
		// is a permutation of the sentences, with none lost or altered.
		String a = capture(CONLL06, () -> ShuffleSentences.main(new String[] { "7" }))[0];
		assertEquals(a, capture(CONLL06, () -> ShuffleSentences.main(new String[] { "7" }))[0]);
		assertNotEquals(CONLL06, a);
		String[] got = a.split("\n\n"), want = blocks.clone();
		Arrays.sort(got);
		Arrays.sort(want);
		assertArrayEquals(want, got);
	}

	@Test
	public void stringShapeReducesItsExamples() {
		assertEquals("Aa ", StringShape.reduceToShape("Anders"));
		assertEquals("0 Aa0 . A a A ", StringShape.reduceToShape("35235An2424,.++DErsAA"));
		assertEquals("0 .0 .0 .a ", StringShape.reduceToShape("02-05-02.doc"));
	}

	private static String[] concat(String[] a, String[] b) {
		// Returns a new array holding a's elements followed by b's; neither input is changed.
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
