package ims.util;

import static org.junit.Assert.*;

import ims.data.Buffer;
import ims.data.Stack;
import ims.oracle.MinimalConfiguration;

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
		assertTrue(d.equals(shifted));
	}

}
