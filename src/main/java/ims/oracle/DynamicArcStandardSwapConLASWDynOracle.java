/*
 * Dynamic oracle for arc-standard with swap. initSentence must run before any query, because it
 * builds a projective order from the gold heads that the swap and shift checks need. LA, RAS and
 * SW are judged directly by the static oracles' predicates. Only SH gets special handling.
 */
package ims.oracle;

import ims.data.Instance;
import ims.trans.Options;

import java.util.List;

public class DynamicArcStandardSwapConLASWDynOracle extends AbstractDynamicOracle {
	/**
	 * Per-sentence order built from gold heads; null until initSentence runs.
	 */
	private DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder;
	
	protected DynamicArcStandardSwapConLASWDynOracle(Configuration.TR[] myTRs) {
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
			// The order of tests matters. If a left arc or a swap is possible, shift is still
			// accepted when the brute-force check finds it needs no re-swapping. Only when neither
			// applies does a possible right arc forbid shift. Otherwise a non-empty buffer
			// suffices.
			if(DeterministicArcStandardOracle.canLeftArc(heads, conf))
				return BruteForceShiftOKCheck.canShiftWithoutReswapping(conf, inOrder,heads);
			else if(DeterministicArcStandardSwapOldOracle.canSwap(heads, conf, inOrder))
				return BruteForceShiftOKCheck.canShiftWithoutReswapping(conf, inOrder,heads);
			else if(DeterministicArcStandardOracle.canRightArc(heads, conf))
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
		return Options.TransitionSystem.ArcSConLASWDynSwap;
	}
}
