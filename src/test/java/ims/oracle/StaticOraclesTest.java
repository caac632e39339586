/*
 * Tests the static oracles of arc-standard and its three swap systems, compared in the comments as
 * eager, lazy and optimal. seq asks an oracle for its canonical unlabeled sequence, replays it on
 * a MinimalConfiguration and asserts that it ends terminal with exactly the given heads, so every
 * sequence used is also checked to derive its tree. swaps counts the SW steps in that sequence.
 * The tests cover projective trees, the arc-standard dead end, the ordering of swap counts,
 * step-by-step agreement of getActions and which word's label an arc carries.
 */
package ims.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ims.data.Instance;
import ims.oracle.Configuration.TR;
import ims.trans.Options.TransitionSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StaticOraclesTest {

	static final TransitionSystem[] SWAP = { TransitionSystem.ArcSOldSwap, TransitionSystem.ArcSNewSwap, TransitionSystem.ArcSOptimalSwap };
	/**
	 * A projective tree: 1 and 4 attach to 2, 3 attaches to 4, 5 attaches to 2, and 2 attaches to
	 * the root.
	 */
	static final int[] PROJ = { -2, 2, 0, 4, 2, 2 };
	// 0->2, 2->1, 1->3: LA(1<-2) must wait until 1 has its dependent 3
	static final int[] NP_DEPS = { -2, 2, 0, 1 };
	// lazy needs fewer swaps than eager
	static final int[] NP_LAZY = { -2, 4, 3, 0, 0 };
	// optimal needs fewer swaps than lazy (and eager)
	static final int[] NP_OPT = { -2, 0, 0, 1, 0, 3 };

	static List<String> seq(TransitionSystem ts, int[] heads) {
		// Without labels the sequence holds bare names such as SH, LA and RAS.
		List<String> seq = OracleFactory.getStaticOracle(ts).getCanonicalSequence(heads, null, false);
		MinimalConfiguration c = new MinimalConfiguration(heads);
		for (String t : seq)
			c.applyTR(TR.fromString(t));
		assertTrue(ts + " " + seq, c.isTerminal());
		assertEquals(ts + " " + seq, Arrays.toString(heads), Arrays.toString(c.getHeads()));
		return seq;
	}

	static int swaps(TransitionSystem ts, int[] heads) {
		return Collections.frequency(seq(ts, heads), "SW");
	}

	@Test
	public void projectiveTreeNeedsNoSwap() {
		List<String> arcS = seq(TransitionSystem.ArcS, PROJ);
		// With the root already on the stack: SH 1, SH 2, LA attaches 1 to 2, SH 3, SH 4, LA
		// attaches 3 to 4, RAS attaches 4 to 2, SH 5, RAS attaches 5 to 2, and the last RAS
		// attaches 2 to the root.
		assertEquals(Arrays.asList("SH", "SH", "LA", "SH", "SH", "LA", "RAS", "SH", "RAS", "RAS"), arcS);
		for (TransitionSystem ts : SWAP)
			assertEquals(ts.toString(), arcS, seq(ts, PROJ));
	}

	@Test
	public void arcStandardDeadEndsOnNonProjectiveTree() {
		try {
			seq(TransitionSystem.ArcS, NP_DEPS);
			fail();
		} catch (Error e) {
			assertTrue(e.getMessage().contains("dead end"));
		}
	}

	@Test
	public void swapCountsEagerLazyOptimal() {
		for (int[] heads : new int[][] { NP_DEPS, NP_LAZY, NP_OPT }) {
			int eager = swaps(TransitionSystem.ArcSOldSwap, heads);
			int lazy = swaps(TransitionSystem.ArcSNewSwap, heads);
			int opt = swaps(TransitionSystem.ArcSOptimalSwap, heads);
			// On each tree eager needs at least one swap, lazy no more than eager, and optimal no
			// more than lazy.
			assertTrue(eager > 0 && lazy <= eager && opt <= lazy);
		}
		assertTrue(swaps(TransitionSystem.ArcSNewSwap, NP_LAZY) < swaps(TransitionSystem.ArcSOldSwap, NP_LAZY));
		// Lazy needs 3 swaps on NP_OPT, and the optimal sequence below has 2.
		assertEquals(3, swaps(TransitionSystem.ArcSNewSwap, NP_OPT));
		// equal swap counts: ties prefer SW over SH, which gives the lazy sequence here
		int[] tie = { -2, 3, 0, 0, 2 };
		assertEquals(seq(TransitionSystem.ArcSNewSwap, tie), seq(TransitionSystem.ArcSOptimalSwap, tie));
		assertEquals(Arrays.asList("SH", "SH", "SH", "SH", "SH", "SW", "RAS", "SW", "RAS", "RAS", "SH", "RAS", "SH", "RAS"),
				seq(TransitionSystem.ArcSOptimalSwap, NP_OPT));
	}

	@Test
	public void getActionsFollowsCanonicalPath() {
		// Only arc-standard and the three swap systems are tested; every other system is skipped.
		for (TransitionSystem ts : TransitionSystem.values()) {
			if (ts != TransitionSystem.ArcS && !Arrays.asList(SWAP).contains(ts))
				continue;
			int[] heads = ts == TransitionSystem.ArcS ? PROJ : NP_OPT;
			IOracle o = OracleFactory.getStaticOracle(ts);
			List<String> seq = seq(ts, heads);
			// initSentence comes before the first getActions call for the sentence.
			o.initSentence(heads);
			// a MinimalConfiguration answers no hasAllLeftDeps/getTokenState: the oracles must not ask
			MinimalConfiguration c = new MinimalConfiguration(heads);
			for (String t : seq) {
				// A static oracle returns exactly one action per configuration, and it must be the
				// next canonical transition.
				assertEquals(ts + " " + seq, Collections.singletonList(TR.fromString(t)), o.getActions(c, new Instance(heads)));
				c.applyTR(TR.fromString(t));
			}
		}
	}

	@Test
	public void labelsBelongToTheDependent() {
		// 0->2, 2->3, 3->1: the arc 3->1 crosses 2
		int[] heads = { -2, 3, 0, 2 };
		String[] labels = { "<root>", "a", "b", "c" };
		// Trace: SH 1, SH 2, SW sends 1 back to the buffer, SH 1, SH 3, LA_a attaches 1 to 3 with
		// 1's label a, RAS_c attaches 3 to 2 with c, and RAS_b attaches 2 to the root with b.
		assertEquals(Arrays.asList("SH", "SH", "SW", "SH", "SH", "LA_a", "RAS_c", "RAS_b"),
				OracleFactory.getStaticOracle(TransitionSystem.ArcSNewSwap).getCanonicalSequence(heads, labels, true));
	}
}
