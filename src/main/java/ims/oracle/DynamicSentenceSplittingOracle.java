/*
 * Dynamic oracle for arc-standard with swap plus a sentence-break transition SB. initSentence
 * builds both a projective order and mpcs from the gold heads. The swap check needs both, so
 * initSentence must run before any query. LA, RAS and SW are tested directly. SB and every other
 * transition fall to the default branch, where shift-like transitions are a last resort.
 */
package ims.oracle;

import ims.data.Instance;
import ims.trans.Options;
import ims.util.DisjointSetZeroToN;

import java.util.List;

public class DynamicSentenceSplittingOracle extends AbstractDynamicOracle {
	private DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder;
	/**
	 * Computed per sentence by getMPCs and passed to every swap check; null until initSentence
	 * runs.
	 */
	private DisjointSetZeroToN mpcs;

	protected DynamicSentenceSplittingOracle(Configuration.TR[] myTRs) {
		super(myTRs);
	}

	final private IOracle deterministicOracle = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcSNewSwap);

	@Override
	public List<String> getCanonicalSequence(int[] trainHeads, String[] trainLabels, boolean labeled) {
		return deterministicOracle.getCanonicalSequence(trainHeads, trainLabels, labeled);
	}

	@Override
	public boolean canDoNonProj() {
		return true;
	}

	@Override
	public boolean isCorrectULBLTransition(Configuration.TR tr, IConfiguration conf, Instance inst) {
		final int[] heads = inst.head;
		switch (tr) {
		case LA:
			return DeterministicArcStandardOracle.canLeftArc(heads, conf);
		case RAS:
			return DeterministicArcStandardOracle.canRightArc(heads, conf);
		case SW:
			return DeterministicArcStandardSwapNewOracle.canSwap(heads, conf, inOrder, mpcs);
		default:
			// a sentence break is allowed where the next buffer token begins a gold sentence
			boolean canSB = conf.sbPermissible() && inst.sentenceBegin.contains(conf.peekBuffer(0));
			// SB takes priority: while a break is allowed, every other default-branch transition
			// is rejected. Otherwise such a transition is correct only when no left arc, right arc
			// or swap is possible either.
			if (tr == Configuration.TR.SB) return canSB;
			else return !canSB && !DeterministicArcStandardOracle.canLeftArc(heads, conf)
					&& !DeterministicArcStandardOracle.canRightArc(heads, conf)
					&& !DeterministicArcStandardSwapNewOracle.canSwap(heads, conf, inOrder, mpcs);
		}
	}

	@Override
	public void initSentence(int[] heads) {
		inOrder = new DeterministicArcStandardSwapOldOracle.InOrderOrder(DeterministicArcStandardSwapOldOracle.InOrderOrder.getSequence(heads));
		// getMPCs receives a Configuration built fresh from the gold heads, independent of the
		// configuration being parsed.
		mpcs = DeterministicArcStandardSwapNewOracle.getMPCs(heads, new Configuration(heads));
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcSNewSwap;
	}

}
