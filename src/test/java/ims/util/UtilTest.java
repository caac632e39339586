package ims.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilTest {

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
}
