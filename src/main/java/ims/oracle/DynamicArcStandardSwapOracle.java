/*
 * Dynamic oracle for arc-standard with swap. LA, RAS and SW are judged against gold heads and a
 * projective order that initSentence builds per sentence; it must run first. Shift is the
 * strictest case here: any possible arc forbids it. A possible swap leaves it to the brute-force
 * check.
 */
package ims.oracle;

import ims.data.Instance;
import ims.trans.Options;

import java.util.List;

public class DynamicArcStandardSwapOracle extends AbstractDynamicOracle {
	/**
	 * Built from gold heads by initSentence; null until then.
	 */
	private DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder;

	protected DynamicArcStandardSwapOracle(Configuration.TR[] myTRs) {
		super(myTRs);
	}

	@Override
	public void initSentence(int[] heads) {
		inOrder = new DeterministicArcStandardSwapOldOracle.InOrderOrder(DeterministicArcStandardSwapOldOracle.InOrderOrder.getSequence(heads));
	}

	private final IOracle detOracle = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcSNewSwap);

	@Override
	public List<String> getCanonicalSequence(int[] hds, String[] lbs, boolean labeled) {
		return detOracle.getCanonicalSequence(hds, lbs, labeled);
	}

	@Override
	public boolean canDoNonProj() {
		return true;
	}

	@Override
	public boolean isCorrectULBLTransition(Configuration.TR tr, IConfiguration conf, Instance inst) {
		final int[] heads = inst.head;

		if (tr == Configuration.TR.SH) {
			// Either arc being possible makes shift wrong regardless of the buffer. Only when no
			// arc is possible does a possible swap hand the choice to canShift with the in-order
			// order.
			if (DeterministicArcStandardOracle.canLeftArc(heads, conf) ||
					DeterministicArcStandardOracle.canRightArc(heads, conf))
				return false;
			else if (DeterministicArcStandardSwapOldOracle.canSwap(heads, conf, inOrder)) return BruteForceShiftOKCheck.canShift(conf, inOrder, heads);
			else return conf.bufferSize() > 0;
		} else {
			switch (tr) {
			case LA:
				return DeterministicArcStandardOracle.canLeftArc(heads, conf);
			case RAS:
				return DeterministicArcStandardOracle.canRightArc(heads, conf);
			case SW:
				return DeterministicArcStandardSwapOldOracle.canSwap(heads, conf, inOrder);
			default:
				throw new Error("not supported");
			}
		}
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcSDynSwap;
	}

}
