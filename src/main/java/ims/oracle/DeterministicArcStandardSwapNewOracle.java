package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;
import ims.oracle.DeterministicArcStandardSwapOldOracle.InOrderOrder;
import ims.trans.Options;
import ims.util.DisjointSetZeroToN;
import ims.util.DisjointSetZeroToNRankPathComp;

import java.util.List;

/**
 * Static arc-standard oracle with lazy swap: as the eager one, but a swap waits while the front of
 * the buffer belongs to the same maximal projective component as s0.
 */
public class DeterministicArcStandardSwapNewOracle extends AbstractStaticOracle {

	/**
	 * Built by initSentence; only isCorrectULBLTransition uses them.
	 */
	private InOrderOrder inOrder;
	private DisjointSetZeroToN mpcs;

	protected DeterministicArcStandardSwapNewOracle(TR[] myTRs) {
		super(myTRs);
	}

	/**
	 * The maximal projective components: runs arc-standard without swap on c until no transition
	 * is left and joins every head with its dependent. c is used up.
	 */
	public static DisjointSetZeroToN getMPCs(int[] heads, Configuration c) {
		DisjointSetZeroToN d = new DisjointSetZeroToNRankPathComp(heads.length);
		for (TR tr; (tr = DeterministicArcStandardOracle.next(heads, c, false)) != null; c.applyTR(tr))
			if (tr != TR.SH)
				d.union(c.peekStack(0), c.peekStack(1));
		return d;
	}

	/**
	 * SW is correct when the eager condition holds and the buffer is empty or its front lies in
	 * another component than s0.
	 */
	public static boolean canSwap(int[] heads, IConfiguration c, InOrderOrder inOrder, DisjointSetZeroToN mpcs) {
		return DeterministicArcStandardSwapOldOracle.canSwap(heads, c, inOrder)
				&& (c.bufferSize() == 0 || mpcs.find(c.peekStack(0)) != mpcs.find(c.peekBuffer(0)));
	}

	@Override
	public List<String> getCanonicalSequence(int[] heads, String[] labels, boolean labeled) {
		// built here from the heads given, since several callers never call initSentence
		InOrderOrder order = new InOrderOrder(InOrderOrder.getSequence(heads));
		DisjointSetZeroToN components = getMPCs(heads, new Configuration(heads));
		return DeterministicArcStandardOracle.derive(heads, labels, labeled,
				c -> DeterministicArcStandardOracle.next(heads, c, canSwap(heads, c, order, components)));
	}

	@Override
	public boolean canDoNonProj() {
		return true;
	}

	@Override
	public boolean isCorrectULBLTransition(TR tr, IConfiguration conf, Instance inst) {
		return tr == DeterministicArcStandardOracle.next(inst.head, conf, canSwap(inst.head, conf, inOrder, mpcs));
	}

	@Override
	public void initSentence(int[] heads) {
		inOrder = new InOrderOrder(InOrderOrder.getSequence(heads));
		mpcs = getMPCs(heads, new Configuration(heads));
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcSNewSwap;
	}

}
