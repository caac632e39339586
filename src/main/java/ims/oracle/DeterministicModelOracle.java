/*
 * Serves as an oracle whose gold transitions come from decoding each sentence with a trained
 * GoldDynParser at a fixed beam width, not from gold heads. initSentence(Instance) decodes once,
 * strips labels from the decoded transition strings and caches the result. isCorrectULBLTransition
 * then accepts only the cached transition at the configuration's current step count. The
 * heads-only entry points throw, so callers must supply an Instance or a sentence.
 */
package ims.oracle;

import ims.data.ISentence;
import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.trans.GoldDynParser;
import ims.trans.Options;
import ims.trans.State;
import ims.trans.transitions.ITransitionFilter;
import ims.trans.transitions.TransitionFilterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeterministicModelOracle extends AbstractStaticOracle {
	private final GoldDynParser gdp;
	private final int beam;
	/**
	 * Holds the unlabeled transition name for each step of the current sentence. It stays null
	 * until initSentence(Instance) runs, so an earlier correctness query throws a
	 * NullPointerException.
	 */
	private List<String> cachedCanonicalSeq;

	protected DeterministicModelOracle(GoldDynParser gdp, int beam) {
		super(gdp.myTRs);
		this.gdp = gdp;
		this.beam = beam;
	}

	public List<String> getCanonicalSequence(int[] heads, String[] labels,boolean labeled) {
		throw new UnsupportedOperationException("need sentence for this oracle");
	}
	
	public List<String> getCanonicalSequence(ISentence sentence, boolean labeled) {
		// A labeled/unlabeled mismatch between the model and the caller is rejected with an Error
		// before any decoding happens.
		if(labeled!=gdp.labeled) {
			throw new Error("Model and parameters incompatible wrt to labels. Model: "+gdp.labeled+", Parameters: "+labeled);
		}
		Instance inst = gdp.instanceMapping.createTestInstance(sentence, gdp.symTab);
		return getCanonicalSequence(inst);
	}
	
	private List<String> getCanonicalSequence(Instance inst) {
		State state = gdp.decode(inst, beam);
		return state.recoverTRSeqStringList();
	}

	@Override
	public boolean canDoNonProj() {
		return Arrays.asList(myTRs).contains(Configuration.TR.SW);
	}

	@Override
	public boolean isCorrectULBLTransition(Configuration.TR tr, IConfiguration conf, Instance inst) {
		int i = conf.getTotalTransitions();
		// Once the step count reaches the end of the decoded sequence, no transition counts as
		// correct.
		if (i >= cachedCanonicalSeq.size()) return false;
		return cachedCanonicalSeq.get(i).equals(tr.toString());
	}

	@Override
	public void initSentence(Instance inst) {
		List<String> l = getCanonicalSequence(inst);
		cachedCanonicalSeq = new ArrayList<String>(l.size());
		for (String s : l) {
			String t;
			// Keeps only the text before the first underscore, so "LA_lbl" becomes "LA", and the
			// comparison with tr.toString() ignores labels.
			if (s.contains("_")) t = s.split("_", 2)[0];
			else t = s;
			cachedCanonicalSeq.add(t);
		}
	}
	
	@Override
	public void initSentence(int[] heads) {
		throw new UnsupportedOperationException("doesn't work with model oracle");
	}
	
	public ITransitionFilter getTransitionFilter(SymbolTable symTab, List<Instance> instances) {
		return TransitionFilterFactory.getTransitionFilter(symTab, instances, gdp.transitionFilter.isPOSFiltered(), gdp.oracle.canDoNonProj());
	}
	
	@Override
	public Options.TransitionSystem getTS() {
		throw new Error("todo");
	}
	
}
