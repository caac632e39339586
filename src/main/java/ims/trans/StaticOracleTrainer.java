/*
 * Supplies the beam trainer with one fixed gold path per instance: an action is correct only when
 * its id equals the entry of the instance's precomputed transition sequence at the state's step
 * count. The correct continuation from the last correct state is the single transition found at
 * that same position.
 */
package ims.trans;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.IOracle;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.transitions.ITransition;
import ims.trans.transitions.ITransitionFilter;

import java.util.Collections;
import java.util.List;

public class StaticOracleTrainer extends AbstractBeamTrainer
{
    public StaticOracleTrainer(Options options, SymbolTable symTab, IOracle oracle, ITransitionFilter transitionFilter,
                               FeatureExtractor featureExtractor, Long2IntInterface l2i, ParametersFloat parameters, LossFunction lossFunction,
                               InstanceMapping instanceMapping, int goldBeam)
    {
        super(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping, goldBeam);
    }

    @Override
    boolean isCorrectAction(ITransition action, State state, Instance inst)
    {
        // Once the state has taken as many steps as the gold sequence has, no action counts as
        // correct, and this also keeps the array index below in range.
        if(state.totalTransitions >= inst.transSequence.length)
            return false;

        if(inst.transSequence[state.totalTransitions] == action.getId())
            return true;

        return false;
    }

    @Override
    List<ITransition> getCorrectTransitions(State lastCorrect, Instance inst)
    {
        // Precondition: lastCorrect.totalTransitions must be below the sequence length, and the
        // stored id is mapped back to a transition through the symbol table.
        return Collections.singletonList(symTab.transition2label[inst.transSequence[lastCorrect.totalTransitions]]);
    }
}
