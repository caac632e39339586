package ims.oracle;

import ims.data.Instance;
import ims.oracle.Configuration.TR;
import ims.trans.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Static arc-standard oracle without swap: arcs come before shift. Every projective tree has
 * exactly one derivation; a non-projective one ends in a dead end.
 * <p>
 * The predicates ask the configuration only for stack peeks and hasAllDeps, which Configuration,
 * MinimalConfiguration and State all answer, so the brute-force shift check can use them too.
 * 
 * @see DeterministicArcStandardLazyOracle
 */
public class DeterministicArcStandardOracle extends AbstractStaticOracle {

	protected DeterministicArcStandardOracle(TR[] myTRs) {
		super(myTRs);
	}

	/**
	 * LA is correct when s0 is the gold head of s1 and s1 already has all its gold dependents.
	 */
	public static boolean canLeftArc(int[] heads, IConfiguration c) {
		if (!c.hasMinTwoStackElements())
			return false;
		int s1 = c.peekStack(1);
		return s1 != 0 && heads[s1] == c.peekStack(0) && c.hasAllDeps(s1);
	}

	/**
	 * RAS is correct when s1 is the gold head of s0 and s0 already has all its gold dependents.
	 */
	public static boolean canRightArc(int[] heads, IConfiguration c) {
		if (!c.hasMinTwoStackElements())
			return false;
		int s0 = c.peekStack(0);
		return heads[s0] == c.peekStack(1) && c.hasAllDeps(s0);
	}

	/**
	 * The canonical transition at c: LA, else RAS, else SW if swap is true, else SH while the
	 * buffer is not empty; null at a dead end (or at the terminal configuration).
	 */
	static TR next(int[] heads, IConfiguration c, boolean swap) {
		if (canLeftArc(heads, c))
			return TR.LA;
		if (canRightArc(heads, c))
			return TR.RAS;
		if (swap)
			return TR.SW;
		if (c.bufferSize() > 0)
			return TR.SH;
		return null;
	}

	/**
	 * Applies the transitions chosen by next from the initial configuration of heads until it is
	 * terminal. Labeled arcs carry the label of the dependent ("LA_" + label of s1, "RAS_" + label
	 * of s0); SH and SW never carry a label.
	 */
	static List<String> derive(int[] heads, String[] labels, boolean labeled, Function<Configuration, TR> next) {
		Configuration c = new Configuration(heads);
		List<String> operations = new ArrayList<>();
		while (!c.isTerminal()) {
			TR tr = next.apply(c);
			if (tr == null)
				throw new Error("hit dead end state, the tree cannot be derived by this oracle");
			if (labeled && tr == TR.LA)
				operations.add(tr + "_" + labels[c.peekStack(1)]);
			else if (labeled && tr == TR.RAS)
				operations.add(tr + "_" + labels[c.peekStack(0)]);
			else
				operations.add(tr.toString());
			c.applyTR(tr);
		}
		return operations;
	}

	@Override
	public List<String> getCanonicalSequence(int[] heads, String[] labels, boolean labeled) {
		return derive(heads, labels, labeled, c -> next(heads, c, false));
	}

	@Override
	public boolean canDoNonProj() {
		return false;
	}

	@Override
	public boolean isCorrectULBLTransition(TR tr, IConfiguration conf, Instance inst) {
		return tr == next(inst.head, conf, false);
	}

	@Override
	public void initSentence(int[] heads) {
		// no caching for this oracle
	}

	@Override
	public Options.TransitionSystem getTS() {
		return Options.TransitionSystem.ArcS;
	}

}
