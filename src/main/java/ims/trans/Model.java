package ims.trans;

import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.oracle.IOracle;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.transitions.ITransitionFilter;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A trained parser: everything a decoder needs without the training options. Oracles are not
 * serializable, so only the oracle setting and the transition system actually used are kept.
 */
public class Model implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final SymbolTable symTab;
    public final InstanceMapping instanceMapping;
    public final FeatureExtractor featureExtractor;
    public final ITransitionFilter transitionFilter;
    public final Long2IntInterface l2i;
    public final ParametersFloat parameters;

    public final int beam;
    public final boolean labeled;
    public final boolean reversed;
    public final boolean mergeEquivalentStates;

    public final Options.Oracle oracleType;
    public final Options.TransitionSystem transitionSystem;
    public final boolean canDoNonProj;

    /**
     * Reads the beam and the flags from options now, so a beam changed after the trainer was built
     * (greedy training sets it to 1) is the one saved.
     */
    Model(Options options, IOracle oracle, SymbolTable symTab, InstanceMapping instanceMapping, FeatureExtractor featureExtractor,
          ITransitionFilter transitionFilter, Long2IntInterface l2i, ParametersFloat parameters)
    {
        this.symTab = symTab;
        this.instanceMapping = instanceMapping;
        this.featureExtractor = featureExtractor;
        this.transitionFilter = transitionFilter;
        this.l2i = l2i;
        this.parameters = parameters;
        this.beam = options.beam;
        this.labeled = options.labeled;
        this.reversed = options.reversed;
        this.mergeEquivalentStates = options.mergeEquivalentStates;
        this.oracleType = options.oracle;
        // Train falls back to ArcS when the data hold no non-projective sentence.
        this.transitionSystem = oracle.canDoNonProj() || !Arrays.asList(options.transitionSystem.trs).contains(Configuration.TR.SW)
                ? options.transitionSystem : Options.TransitionSystem.ArcS;
        this.canDoNonProj = oracle.canDoNonProj();
    }
}
