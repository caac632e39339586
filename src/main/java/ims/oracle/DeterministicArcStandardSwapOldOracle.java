package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;
import ims.trans.Options;

import java.util.List;

/**
 * Static arc-standard oracle with eager swap: LA, else RAS, else SW whenever s0 precedes s1 in the
 * projective order of the gold tree, else SH.
 */
public class DeterministicArcStandardSwapOldOracle extends AbstractStaticOracle {

	/**
	 * Built by initSentence; only isCorrectULBLTransition uses it.
	 */
	private InOrderOrder inOrder;

	protected DeterministicArcStandardSwapOldOracle(TR[] myTRs) {
		super(myTRs);
	}

	/**
	 * The projective order of a gold tree: the position of every token in the in-order traversal
	 * from the root. For a projective tree it equals the linear order.
	 */
	public static class InOrderOrder {
		private final int[] position;

		/**
		 * @param sequence the token ids 0..n in projective order, as getSequence returns them
		 */
		public InOrderOrder(int[] sequence) {
			position = new int[sequence.length];
			for (int i = 0; i < sequence.length; i++)
				position[sequence[i]] = i;
		}

		/**
		 * The token ids 0..n in projective order: for every head, first its left dependents, then
		 * the head, then its right dependents, each dependent with its own subtree. heads[0] is
		 * ignored and the root 0 comes first.
		 */
		public static int[] getSequence(int[] heads) {
			int[] sequence = new int[heads.length];
			if (visit(heads, 0, sequence, 0) != heads.length)
				throw new Error("heads do not form a tree rooted in 0");
			return sequence;
		}

		private static int visit(int[] heads, int h, int[] sequence, int k) {
			for (int d = 1; d < h; d++)
				if (heads[d] == h)
					k = visit(heads, d, sequence, k);
			sequence[k++] = h;
			for (int d = h + 1; d < heads.length; d++)
				if (heads[d] == h)
					k = visit(heads, d, sequence, k);
			return k;
		}

		public int getPosition(int token) {
			return position[token];
		}
	}

	/**
	 * SW is correct when s0 precedes s1 in the projective order. heads is not needed.
	 */
	public static boolean canSwap(int[] heads, IConfiguration c, InOrderOrder inOrder) {
		return c.hasMinTwoStackElements() && inOrder.getPosition(c.peekStack(0)) < inOrder.getPosition(c.peekStack(1));
	}

	@Override
	public List<String> getCanonicalSequence(int[] heads, String[] labels, boolean labeled) {
		// built here from the heads given, since several callers never call initSentence
		InOrderOrder order = new InOrderOrder(InOrderOrder.getSequence(heads));
		return DeterministicArcStandardOracle.derive(heads, labels, labeled,
				c -> DeterministicArcStandardOracle.next(heads, c, canSwap(heads, c, order)));
	}

	@Override
	public boolean canDoNonProj() {
		return true;
	}

	@Override
	public boolean isCorrectULBLTransition(TR tr, IConfiguration conf, Instance inst) {
		return tr == DeterministicArcStandardOracle.next(inst.head, conf, canSwap(inst.head, conf, inOrder));
	}

	@Override
	public void initSentence(int[] heads) {
		inOrder = new InOrderOrder(InOrderOrder.getSequence(heads));
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcSOldSwap;
	}

}
