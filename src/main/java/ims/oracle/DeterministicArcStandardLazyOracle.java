package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;
import ims.trans.Options;

import java.util.ArrayList;
import java.util.List;

/**
 * About lazy oracles: When RAS is possible, do it. If not, but SH is possible,
 * do it. If neither is possible and LA is possible, do it.
 * 
 * @see DeterministicArcStandardOracle
 * 
 */
public class DeterministicArcStandardLazyOracle extends AbstractStaticOracle {

	protected DeterministicArcStandardLazyOracle(TR[] myTRs) {
		super(myTRs);
	}

	public List<String> getCanonicalSequence(int[] heads, String[] labels, boolean labeled) {

		Configuration c = new Configuration(heads);

		List<String> operations = new ArrayList<>();
		while (!c.isTerminal()) {
			String op;
			// Lazy priority: right-arc first, then shift, then left-arc.
			if (DeterministicArcStandardOracle.canRightArc(heads, c)) {
				op = labeled ? TR.RAS + "_" + labels[c.peekStack(0)] : TR.RAS.toString();
				c.doRightArcS();
			} else if (DynamicArcStandardOracle.canShift(heads, c)) {
				op = TR.SH.toString();
				c.doShift();
			} else if (DeterministicArcStandardOracle.canLeftArc(heads, c)) {
				op = labeled ? TR.LA + "_" + labels[c.peekStack(1)] : TR.LA.toString();
				c.doLeftArc();
			} else {
				throw new Error("hit dead end state, something is fundamentally wrong here");
			}
			operations.add(op);
		}
		return operations;
	}

	@Override
	public boolean canDoNonProj() {
		return false;
	}

	@Override
	public boolean isCorrectULBLTransition(TR tr, IConfiguration conf, Instance inst) {

		int[] heads = inst.head;

		boolean correct = true;

		switch (tr) {
		case LA:
			// correct: LA possible and no shift possible
			correct = !DynamicArcStandardOracle.canShift(heads, conf) && DeterministicArcStandardOracle.canLeftArc(heads, conf);
			break;
		case RAS:
			// correct: RA possible (if shift is possible, it is fine -> lazy)
			correct = DeterministicArcStandardOracle.canRightArc(heads, conf);
			break;
		case SH:
			// correct: shift possible
			correct = DynamicArcStandardOracle.canShift(heads, conf);
			break;
		case SW:
		case SB:
		default:
			// Swap and sentence boundary throw an Error, so myTRs must not contain them.
			throw new Error("not supported by this system");
		}

		return correct;
	}

	@Override
	public void initSentence(int[] heads) {
		// no caching for this oracle
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcSLazy;
	}

}
