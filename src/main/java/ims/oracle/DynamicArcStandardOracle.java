/*
 * Dynamic oracle for arc-standard without swap. It judges LA, RAS and SH against the instance's
 * gold heads in the current configuration, and any other transition raises an Error. Canonical
 * sequences are delegated to the static ArcS oracle, and initSentence keeps no per-sentence state.
 */
package ims.oracle;

import ims.data.Instance;
import ims.trans.Options;

import java.util.List;

public class DynamicArcStandardOracle extends AbstractDynamicOracle {

	protected DynamicArcStandardOracle(Configuration.TR[] myTRs) {
		super(myTRs);
	}

	static boolean canShift(int[] heads, IConfiguration conf) {
		// Passes null for the in-order argument, which the swap oracles fill with their
		// per-sentence order.
		return BruteForceShiftOKCheck.canShift(conf, null, heads);
	}

	/**
	 * A right arc is correct only when the top's gold head is the second stack element and the top
	 * already has all its dependents.
	 */
	static boolean canRightArcS(int[] heads, IConfiguration conf) {
		if (!conf.hasMinTwoStackElements())
			return false;
		final int stackTop = conf.peekStack(0);
		final int stackSecond = conf.peekStack(1);
		if (heads[stackTop] == stackSecond && conf.hasAllDeps(stackTop))
			return true;
		return false;
	}

	/**
	 * A left arc needs only that the second element's gold head is the top; its dependents are not
	 * checked.
	 */
	static boolean canLeftArc(int[] heads, IConfiguration conf) {
		if (!conf.hasMinTwoStackElements()) return false;
				final int stackTop = conf.peekStack(0);
				final int stackSecond = conf.peekStack(1);
				if (heads[stackSecond] == stackTop)
					return true;
		return false;
	}
	
	final private IOracle deterministicOracle = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcS);

	@Override
	public List<String> getCanonicalSequence(int[] trainHeads, String[] trainLabels, boolean labeled) {
		return deterministicOracle.getCanonicalSequence(trainHeads, trainLabels, labeled);
	}

	@Override
	public boolean canDoNonProj() {
		return false;
	}

	@Override
	public boolean isCorrectULBLTransition(Configuration.TR tr, IConfiguration conf, Instance inst) {
		final int[] heads = inst.head;
		switch (tr) {
		case LA:
			return canLeftArc(heads, conf);
		case RAS:
			return canRightArcS(heads, conf);
		case SH:
			return canShift(heads, conf);
		default:
			// Any other transition, SW included, is rejected with an Error.
			throw new Error("not supposrted");
		}
	}

	@Override
	public void initSentence(int[] heads) {
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcS;
	}

}
