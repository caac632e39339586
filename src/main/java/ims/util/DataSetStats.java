package ims.util;

import ims.data.Instance;
import ims.oracle.Configuration;
import ims.oracle.Configuration.TR;
import ims.oracle.IOracle;
import ims.oracle.OracleFactory;
import ims.trans.Options;

import java.util.List;

/**
 * Whether a gold tree has a unique transition sequence under the arc-standard swap system, asked
 * of the dynamic swap oracles.
 */
public class DataSetStats {

	private static final IOracle FULL = OracleFactory.getDynamicOracle(Options.TransitionSystem.ArcSFullDynSwap);
	private static final IOracle ARCS_FIRST = OracleFactory.getDynamicOracle(Options.TransitionSystem.ArcSDynSwap);

	/**
	 * True if the tree has exactly one derivation: the full dynamic swap oracle allows a single
	 * transition at every step.
	 */
	public static boolean hasUniqueTrSeq(int[] heads) {
		return isUnique(FULL, heads);
	}

	/**
	 * As hasUniqueTrSeq, but arcs are taken as soon as they are possible, so only the choice
	 * between shift and swap counts.
	 */
	public static boolean hasUniqueTrSeqNoArcAmbig(int[] heads) {
		return isUnique(ARCS_FIRST, heads);
	}

	private static boolean isUnique(IOracle oracle, int[] heads) {
		oracle.initSentence(heads);
		Instance inst = new Instance(heads);
		Configuration c = new Configuration(heads);
		while (!c.isTerminal()) {
			List<TR> actions = oracle.getActions(c, inst);
			if (actions.size() != 1)
				return false;
			c.applyTR(actions.get(0));
		}
		return true;
	}
}
