package ims.trans;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.AbstractDynamicOracle;
import ims.oracle.Configuration;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.transitions.ITransition;
import ims.trans.transitions.ITransitionFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Beam trainer whose correct transitions come from a dynamic oracle, so a sentence may have many
 * correct derivations; the gold beam keeps the goldBeam best-scoring of them, and the best one is
 * the gold side of an update.
 */
public class DynamicOracleTrainer extends AbstractBeamTrainer
{
    public DynamicOracleTrainer(Options options, SymbolTable symTab, AbstractDynamicOracle oracle, ITransitionFilter transitionFilter,
                                FeatureExtractor featureExtractor, Long2IntInterface l2i, ParametersFloat parameters, LossFunction lossFunction,
                                InstanceMapping instanceMapping, int goldBeam)
    {
        super(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping, goldBeam);
    }

    /**
     * The oracle builds its per-sentence data from the gold heads.
     */
    @Override
    protected void initSentence(Instance inst)
    {
        oracle.initSentence(inst);
    }

    /**
     * Correct if the oracle accepts the action and an arc carries the gold label of its dependent.
     */
    @Override
    boolean isCorrectAction(ITransition action, State state, Instance inst)
    {
        return oracle.isCorrectULBLTransition(action.getTR(), state, inst) && goldLabelled(action.getTR(), state, inst).getId() == action.getId();
    }

    @Override
    List<ITransition> getCorrectTransitions(State lastCorrect, Instance inst)
    {
        return correctTransitions(this, lastCorrect, inst);
    }

    /**
     * The oracle's correct actions in a correct state s, as labelled transitions.
     */
    static List<ITransition> correctTransitions(AbstractTrainer t, State s, Instance inst)
    {
        List<ITransition> r = new ArrayList<>();
        for(Configuration.TR tr : t.oracle.getActions(s, inst))
            r.add(t.goldLabelled(tr, s, inst));
        return r;
    }
}
