/*
 * Dynamic oracle for arc-standard with swap. LA, RAS and SW are tested against gold heads and a
 * per-sentence projective order set by initSentence, which must precede queries. For SH, a
 * possible left arc or swap leaves the decision to the brute-force canShift check. A possible
 * right arc alone forbids shift.
 */
package ims.oracle;

import ims.data.Instance;
import ims.trans.Options;

import java.util.List;

public class DynamicArcStandardSwapLASWDynOracle extends AbstractDynamicOracle {
	/**
	 * Per-sentence order from gold heads; null until initSentence runs.
	 */
	private DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder;

	protected DynamicArcStandardSwapLASWDynOracle(Configuration.TR[] myTRs) {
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
			// Left arc and swap are tested first, so when a swap and a right arc are both
			// possible, the brute-force check decides. Shift is refused outright only when a right
			// arc is the sole option. With nothing else possible, shift needs just a non-empty
			// buffer.
			if (DeterministicArcStandardOracle.canLeftArc(heads, conf))
				return BruteForceShiftOKCheck.canShift(conf, inOrder, heads);
			else if (DeterministicArcStandardSwapOldOracle.canSwap(heads, conf, inOrder))
				return BruteForceShiftOKCheck.canShift(conf, inOrder,heads);
			else if (DeterministicArcStandardOracle.canRightArc(heads, conf))
				return false;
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
		return Options.TransitionSystem.ArcSLASWDynSwap;
	}

}
