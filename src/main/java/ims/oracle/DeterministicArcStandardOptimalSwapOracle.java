package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;
import ims.oracle.DeterministicArcStandardSwapOldOracle.InOrderOrder;
import ims.trans.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static arc-standard oracle with the fewest swaps. It searches the lattice of the dynamic swap
 * oracle (an arc whenever one is possible, SW by projective order, SH unless it blocks the
 * derivation) and, among the transitions that keep the swap count minimal, takes the first of LA,
 * RAS, SW, SH. Every derivation has 2n + 2 * swaps transitions, so this is also a shortest one.
 */
public class DeterministicArcStandardOptimalSwapOracle extends AbstractStaticOracle {

	private static final int UNREACHABLE = Integer.MAX_VALUE / 2;

	/**
	 * The canonical transition at every state (by stateKey) on the path of the sentence given to
	 * initSentence; only isCorrectULBLTransition uses it.
	 */
	private Map<String, TR> path;

	protected DeterministicArcStandardOptimalSwapOracle(TR[] myTRs) {
		super(myTRs);
	}

	@Override
	public List<String> getCanonicalSequence(int[] heads, String[] labels, boolean labeled) {
		return derive(heads, labels, labeled, new HashMap<String, TR>());
	}

	/**
	 * The canonical sequence of heads; records the transition taken at every state in path.
	 */
	private static List<String> derive(int[] heads, String[] labels, boolean labeled, Map<String, TR> path) {
		InOrderOrder inOrder = new InOrderOrder(InOrderOrder.getSequence(heads));
		Map<String, Integer> memo = new HashMap<>();
		return DeterministicArcStandardOracle.derive(heads, labels, labeled, c -> {
			TR best = null;
			int min = UNREACHABLE;
			for (TR tr : allowed(heads, c, inOrder)) {
				int swaps = (tr == TR.SW ? 1 : 0) + swapsToGo(heads, apply(c, tr), inOrder, memo);
				if (swaps < min) {
					min = swaps;
					best = tr;
				}
			}
			path.put(stateKey(c), best);
			return best;
		});
	}

	/**
	 * The fewest swaps that lead from c to the terminal configuration, memoised per state.
	 */
	private static int swapsToGo(int[] heads, Configuration c, InOrderOrder inOrder, Map<String, Integer> memo) {
		if (c.isTerminal())
			return 0;
		String key = stateKey(c);
		Integer known = memo.get(key);
		if (known != null)
			return known;
		int min = UNREACHABLE;
		for (TR tr : allowed(heads, c, inOrder))
			min = Math.min(min, (tr == TR.SW ? 1 : 0) + swapsToGo(heads, apply(c, tr), inOrder, memo));
		memo.put(key, min);
		return min;
	}

	/**
	 * The transitions of the swap lattice at c in the order LA, RAS, SW, SH.
	 */
	private static List<TR> allowed(int[] heads, Configuration c, InOrderOrder inOrder) {
		TR arc = DeterministicArcStandardOracle.next(heads, c, false);
		if (arc == TR.LA || arc == TR.RAS)
			return Collections.singletonList(arc);
		List<TR> r = new ArrayList<>(2);
		boolean swap = DeterministicArcStandardSwapOldOracle.canSwap(heads, c, inOrder);
		if (swap)
			r.add(TR.SW);
		if (c.bufferSize() > 0 && (!swap || BruteForceShiftOKCheck.canShift(c, inOrder, heads)))
			r.add(TR.SH);
		return r;
	}

	private static Configuration apply(Configuration c, TR tr) {
		Configuration n = c.copy();
		n.applyTR(tr);
		return n;
	}

	/**
	 * Stack and buffer contents; with gold arcs only they determine the state. Built from peeks,
	 * so it works for every configuration type.
	 */
	private static String stateKey(IConfiguration c) {
		StringBuilder sb = Configuration.appendStackSigLinear(new StringBuilder(), c).append(IConfiguration.STATE_SIG_SEPARATOR);
		for (int i = 0; i < c.bufferSize(); i++)
			sb.append((char) c.peekBuffer(i));
		return sb.toString();
	}

	@Override
	public boolean canDoNonProj() {
		return true;
	}

	@Override
	public boolean isCorrectULBLTransition(TR tr, IConfiguration conf, Instance inst) {
		return tr == path.get(stateKey(conf));
	}

	@Override
	public void initSentence(int[] heads) {
		path = new HashMap<>();
		derive(heads, null, false, path);
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcSOptimalSwap;
	}

}
