package ims.trans;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.IOracle;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.transitions.ITransition;
import ims.trans.transitions.ITransitionFilter;
import ims.util.ProbSampler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Beam trainer on sampled gold paths: per sentence a correct derivation is drawn with the current
 * weights, one correct transition at a time with probability proportional to exp(score), and the
 * beam is trained against it as against a static sequence. With a static oracle the only draw is
 * the instance's own sequence. The sampler has a fixed seed, so runs repeat.
 */
public class SamplingTrainer extends AbstractBeamTrainer
{
    private final ProbSampler sampler = new ProbSampler(1);

    /**
     * The transition ids of the current sentence's sampled derivation.
     */
    private int[] seq;

    public SamplingTrainer(Options options, SymbolTable symTab, IOracle oracle, ITransitionFilter transitionFilter, List<Instance> instances,
                           FeatureExtractor featureExtractor, Long2IntInterface l2i, ParametersFloat parameters, LossFunction lossFunction,
                           InstanceMapping instanceMapping)
    {
        super(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping, 1);
    }

    @Override
    protected void initSentence(Instance inst)
    {
        if(oracle.isDynamic())
            oracle.initSentence(inst);
        State s = decoder.initialState(inst);
        while(!s.isTerminal())
        {
            int[] ids = GreedyTrainer.correctIds(this, s, inst);
            double[] sc = score(s, inst, ids);
            int j = sampler.sampleEntry(Arrays.copyOf(sc, ids.length));
            s = symTab.transition2label[ids[j]].apply(s, sc[j]);
        }
        seq = new int[s.totalTransitions];
        for(State c = s; c.previous != null; c = c.previous)
            seq[c.previous.totalTransitions] = c.lastAction.getId();
    }

    @Override
    boolean isCorrectAction(ITransition action, State state, Instance inst)
    {
        return state.totalTransitions < seq.length && seq[state.totalTransitions] == action.getId();
    }

    @Override
    List<ITransition> getCorrectTransitions(State lastCorrect, Instance inst)
    {
        return Collections.singletonList(symTab.transition2label[seq[lastCorrect.totalTransitions]]);
    }
}
