/*
 * Oracle that answers with the static oracle during early training iterations and with the dynamic
 * one from iteration Options.dynDelayIter on, based on the inherited curIter. Both oracles are
 * built from Options at construction and must agree on non-projectivity and on their transition
 * arrays, or the process exits. initSentence passes the heads to both, and the canonical sequence
 * always comes from the static one.
 */
package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;
import ims.trans.Options;

import java.util.Arrays;
import java.util.List;

public class DelayDynamicOracle extends AbstractDynamicOracle {

	/**
	 * Read once when the object is built; later changes to Options do not move the switch point.
	 */
	private final int dynIter = Options.dynDelayIter;

	private final AbstractStaticOracle detOracle;
	private final AbstractDynamicOracle dynOracle;

	protected DelayDynamicOracle(TR[] myTRs) {
		super(myTRs);
		this.detOracle = OracleFactory.getStaticOracle(Options.statSystem);
		this.dynOracle = OracleFactory.getDynamicOracle(Options.dynSystem);
		// Arrays.equals compares the transition arrays element by element in order, so the same
		// transitions listed in a different order also count as incompatible.
		if (detOracle.canDoNonProj() != dynOracle.canDoNonProj()
				|| !Arrays.equals(detOracle.myTRs, dynOracle.myTRs)) {
			System.err.println("Incompaticale static and dynamic oracles?");
			System.err.println("Static:  " + Options.statSystem);
			System.err.println("Dynamic: " + Options.dynSystem);
			System.exit(1);
		}
	}

	@Override
	public List<String> getCanonicalSequence(int[] heads, String[] labels, boolean labeled) {
		// The static oracle gets the heads first so that its per-sentence state matches this
		// sentence.
		detOracle.initSentence(heads);
		// use the deterministic oracle for the canonical sequence
		return detOracle.getCanonicalSequence(heads, labels, labeled);
	}

	@Override
	public boolean canDoNonProj() {
		return detOracle.canDoNonProj();
	}

	@Override
	public boolean isCorrectULBLTransition(TR tr, IConfiguration conf, Instance inst) {
		// get corresponding oracle for the given iterationDelay
		IOracle oracle = getCurrentOracle();

		// check whether the oracle predicts it as correct
		return oracle.isCorrectULBLTransition(tr, conf, inst);
	}

	@Override
	public void initSentence(int[] heads) {
		detOracle.initSentence(heads);
		dynOracle.initSentence(heads);
	}

	private IOracle getCurrentOracle() {
		// Example: with dynIter 2, curIter 0 and 1 use the static oracle and curIter 2 onward uses
		// the dynamic one.
		if (curIter < dynIter)
			return detOracle;
		else
			return dynOracle;
	}

	@Override
	public Options.TransitionSystem getTS() {
		// Reports the system of whichever oracle answers now, so the value changes at the switch.
		return getCurrentOracle().getTS();
	}

}
