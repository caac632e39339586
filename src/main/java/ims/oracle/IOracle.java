/*
 * Base class for every oracle. Subclasses supply the canonical gold sequence, per-transition
 * correctness and the transition system. The class adds sentence-based overloads that forward only
 * the training heads and labels, or the instance's heads. Oracles that need more than heads must
 * therefore override them.
 */
package ims.oracle;

import ims.data.ISentence;
import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.trans.Options;

import java.util.List;

public abstract class IOracle {

	/**
	 * Iteration counter that starts at 0 and is raised only by nextIter.
	 */
	protected int curIter = 0;

	abstract public List<String> getCanonicalSequence(int[] trainHeads,String[] trainLabels, boolean labeled);
	abstract public boolean canDoNonProj();
	abstract public boolean isDynamic();
	abstract public boolean isCorrectULBLTransition(Configuration.TR tr, IConfiguration conf, Instance inst);
	abstract public void initSentence(int[] heads);
	abstract public List<Configuration.TR> getActions(IConfiguration conf, Instance inst);
	abstract public Options.TransitionSystem getTS();
	
	public List<String> getCanonicalSequence(ISentence s, boolean labeled) {
		return getCanonicalSequence(s.getTrainHeads(), s.getTrainLabels(), labeled);
	}
	
	/**
	 * Returns one id per transition of the canonical sequence, in the same order. What lookup
	 * yields for a string the mapping lacks is decided by StringSymbolMapping.
	 */
	public int[] establishTransitionMappingAndGetCanonicalSequence(ISentence s, StringSymbolMapping transitions, boolean labeled) {
		List<String> sequence = getCanonicalSequence(s,labeled);
		int[] r = new int[sequence.size()];
		int i=0;
		for (String op : sequence) {
			r[i]=transitions.lookup(op);
			i++;
		}
		return r;
	}

	public void initSentence(Instance inst) {
		// Dynamic oracles rebuild their per-sentence state from these heads. That state must exist
		// before correctness queries for the sentence begin.
		initSentence(inst.head);
	}

	public void nextIter() {
		++curIter;
	}
}
