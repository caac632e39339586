/*
 * Tests DeterministicFileOracle, which takes transition sequences from a gzipped file instead of
 * computing them. load writes the text to p.i001.gz in a fresh temporary directory and builds
 * Options that select the File oracle, unlabeled. It registers the four basic transition names,
 * freezes the symbol table and then calls initSeqsFromFile on the one-instance list. Each file
 * line is a sentence index, a colon and comma-separated transitions. The sequence for the instance
 * must be stored as transition ids and accepted step by step, and a sequence that does not derive
 * the instance's heads must raise an Error.
 */
package ims.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.trans.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class FileOracleTest {

	// a derivation of the tree with two swaps; labels may contain ':'
	static final int[] HEADS = { -2, 3, 0, 0, 2 };
	static final String SEQ = "SH,SH,SH,SH,SW,RAS_y,SW,RAS_z,SH,SH,LA_x,RAS_x:y";

	SymbolTable symTab = new SymbolTable(false, false, false);
	List<Instance> insts = Collections.singletonList(new Instance(HEADS));

	DeterministicFileOracle load(String content) throws Exception {
		File f = new File(Files.createTempDirectory("trseq").toFile(), "p.i001.gz");
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), "UTF-8")) {
			w.write(content);
		}
		Options options = new Options(new String[] { "-oracle", "File", "-trSeqFile", f.getPath(), "-labeled", "false" });
		DeterministicFileOracle o = (DeterministicFileOracle) OracleFactory.getOracle(options);
		// Looking the names up before freezeMappings gives each of SH, SW, LA and RAS an id in the
		// transitions mapping.
		for (String t : new String[] { "SH", "SW", "LA", "RAS" })
			symTab.transitions.lookup(t);
		symTab.freezeMappings();
		o.initSeqsFromFile(options.trSeqFile, insts, symTab);
		return o;
	}

	int[] ids(String seq) {
		// Only the part before the first "_" is looked up, so RAS_x:y maps to the RAS id, as
		// expected with -labeled false.
		return Arrays.stream(seq.split(",")).mapToInt(t -> symTab.transitions.lookup(t.split("_")[0])).toArray();
	}

	@Test
	public void loadsTheSequencesOfTheFile() throws Exception {
		// sentence 1 lies beyond the instances read and is skipped
		DeterministicFileOracle o = load("1:SH,RAS\n0:" + SEQ + "\n");
		assertTrue(o.canDoNonProj());
		assertArrayEquals(ids(SEQ), insts.get(0).transSequence);
		// the loaded sequence, not the canonical one, is what is correct
		MinimalConfiguration c = new MinimalConfiguration(HEADS);
		for (String t : SEQ.split(",")) {
			assertTrue(o.isCorrectULBLTransition(Configuration.TR.fromString(t), c, insts.get(0)));
			c.applyTR(Configuration.TR.fromString(t));
		}
	}

	@Test
	public void rejectsASequenceOfAnotherTree() throws Exception {
		try {
			// Four shifts and four RAS attach each word to the one before it, which is not the
			// tree in HEADS.
			load("0:SH,SH,SH,SH,RAS,RAS,RAS,RAS\n");
			fail();
		} catch (Error e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not derive"));
		}
	}
}
