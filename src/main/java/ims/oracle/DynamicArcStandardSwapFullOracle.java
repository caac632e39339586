/*
 * Dynamic oracle for arc-standard with swap. It uses a per-sentence projective order built by
 * initSentence, which must come before any query. LA, RAS and SW are judged directly against the
 * gold heads. SH is accepted freely only when none of them is possible; otherwise it is left to
 * the brute-force check.
 */
package ims.oracle;

import ims.data.Instance;
import ims.trans.Options;

import java.util.List;

public class DynamicArcStandardSwapFullOracle extends AbstractDynamicOracle {
	/**
	 * Rebuilt from gold heads in initSentence; null before that.
	 */
	private DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder;

	protected DynamicArcStandardSwapFullOracle(Configuration.TR[] myTRs) {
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
			// When any of left arc, right arc or swap is possible, shifting instead is accepted
			// exactly when BruteForceShiftOKCheck.canShift allows it with the in-order order. With
			// none possible, shift needs only a non-empty buffer.
			if (DeterministicArcStandardOracle.canLeftArc(heads, conf) ||
					DeterministicArcStandardOracle.canRightArc(heads, conf) ||
					DeterministicArcStandardSwapOldOracle.canSwap(heads, conf, inOrder)) 
				return BruteForceShiftOKCheck.canShift(conf, inOrder, heads);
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
		return Options.TransitionSystem.ArcSFullDynSwap;
	}

}
