package ims.util;

import static org.junit.Assert.*;

import ims.data.Buffer;
import ims.data.Stack;
import ims.oracle.MinimalConfiguration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nonProjectiveArcsAreThoseSpanningANonDescendant() {
		// 3 -> 1 spans 2, a child of the root: one left non-projective arc
		NonProjInfo i = new NonProjInfo(new int[] { -2, 3, 0, 0 });
		assertEquals("[false, true, false, false]", Arrays.toString(i.isNonProjectiveEdge));
		assertEquals(1, i.totalNonProjArcs);
		// 2 -> 5 spans 3 (head of 2) and 4: one arc, although two tokens are outside
		assertFalse(NonProjInfo.isProjectiveSentence(new int[] { -2, 2, 3, 0, 3, 2 }));
		// the crossing arcs 1 -> 3 and 4 -> 2 are both non-projective
		assertEquals(2, new NonProjInfo(new int[] { -2, 0, 4, 1, 0 }).totalNonProjArcs);
		assertTrue(NonProjInfo.isProjectiveSentence(new int[] { -2, 2, 0, 4, 2 }));
		// a cycle (2 <-> 3) below the span of 1 -> 4 ends the walk up
		assertEquals(1, new NonProjInfo(new int[] { -2, 0, 3, 2, 1 }).totalNonProjArcs);
	}

	@Test
	public void cvSplitKeepsFoldsContiguousAndBalanced() {
		List<Integer> items = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		assertEquals("[[0, 1, 2], [3, 4, 5, 6], [7, 8, 9]]", CVSplit.cvSplit(items, 3).toString());
		assertEquals("[[0, 1], [2], [3, 4], [5, 6], [7], [8, 9]]", CVSplit.cvSplit(items, 6).toString());
	}

	@Test
	public void countsAndFormatting() {
		Map<String, MutableInt> m = new TreeMap<>();
		for (String s : "c b a b c d".split(" "))
			MutableInt.incrementMapValue(m, s);
		// ties keep the map order
		assertEquals("[b, c, a, d]", Arrays.toString(MutableInt.getEntriesSortedByFrequencyDescending(m).stream()
				.map(Map.Entry::getKey).toArray()));
		assertEquals("1,234,567", Util.insertCommas(1234567, false));
		assertEquals("999 ms", Util.insertCommas(999, true));
		assertEquals("A,B", Util.joinStrings(new TreeSet<>(Arrays.asList("B", "A")), ","));
		assertEquals("", Util.joinStrings(Collections.emptyList(), ","));
		assertEquals("0007", Util.padZerosFront(4, 7));
		assertSame(IntPair.intPairPool.get(3, 4), IntPair.intPairPool.get(3, 4));
	}

	@Test
	public void disjointSetJoinsComponents() {
		DisjointSetZeroToN d = new DisjointSetZeroToNRankPathComp(5);
		d.union(0, 1);
		d.union(3, 4);
		d.union(1, 4);
		assertEquals(d.find(0), d.find(3));
		assertNotEquals(d.find(0), d.find(2));
	}

	@Test
	public void stackAndBufferFollowTheTransitions() {
		Stack s = new Stack();
		Buffer b = new Buffer(3);
		assertEquals("[0] [1, 2, 3]", s + " " + b);
		s.add(b.removeFront());
		s.add(b.removeFront());
		int s0 = s.pop(), s1 = s.pop();
		s.add(s0);
		b.pushBack(s1); // swap
		assertEquals("[0, 2] [1, 3] 1", s + " " + b + " " + b.getBufferNoPushedBack());
		assertEquals(-1, b.get(2));
		assertEquals(-1, s.peek(2));
		Buffer c = b.copy();
		c.removeFront();
		assertEquals("[3] 0", c + " " + c.getBufferNoPushedBack());
		assertTrue(b.compareTo(c) > 0);
		assertEquals(new Stack(new int[] { 0, 2 }), s);
		Buffer shifted = Buffer.copyOfBufferShiftedOne(new MinimalConfiguration(new int[] { -2, 0, 1, 2 }));
		Buffer d = new Buffer(3);
		d.removeFront();
		assertEquals("[2, 3] 0", shifted + " " + shifted.getBufferNoPushedBack());
		assertTrue(d.equals(shifted) && d.hashCode() == shifted.hashCode());
	}

	@Test
	public void zipAndGzipFilesRoundTrip() throws Exception {
		File z = new File(tmp.getRoot(), "m.zip");
		try (ZipOutputStream zos = ZipUtil.openZOS(z)) {
			ZipUtil.writeObjectAsZipEntry(zos, "_model", new int[] { 1, 2 });
			ZipUtil.writeStringTXT(zos, "info.txt", Arrays.asList("a"));
		}
		assertArrayEquals(new int[] { 1, 2 }, ZipUtil.loadObjectFromEntry("_model", z, int[].class));
		try {
			ZipUtil.loadObjectFromEntry("nope", z, Object.class);
			fail();
		} catch (IOException e) {
		}
		String prefix = new File(tmp.getRoot(), "d/e/x").getPath();
		assertTrue(IOUtils.createParentFolderIfNecessary(prefix));
		File gz = new File(prefix + ".gz");
		try (BufferedWriter w = IOUtils.getBufferedWriter(gz)) {
			w.write("ä\nb\n");
		}
		assertEquals(Arrays.asList("ä", "b"), IOUtils.slurpLines(IOUtils.getBufferedReader(gz)));
	}
}
