package ims.trans;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.IOracle;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.transitions.ITransition;
import ims.trans.transitions.ITransitionFilter;

import java.util.List;

/**
 * Greedy training (beam 1): along the gold path, every step where a wrong transition scores at
 * least as high as the best correct one is updated at once, towards that correct transition, which
 * is then followed.
 */
public class GreedyTrainer extends AbstractTrainer
{
    public GreedyTrainer(Options options, SymbolTable symTab, IOracle oracle, ITransitionFilter transitionFilter, FeatureExtractor featureExtractor,
                         Long2IntInterface l2i, ParametersFloat parameters, LossFunction lossFunction, InstanceMapping instanceMapping)
    {
        super(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping);
    }

    @Override
    protected State trainInstance(Instance inst, boolean goldPath)
    {
        if(oracle.isDynamic())
            oracle.initSentence(inst);
        State s = decoder.initialState(inst);
        while(!s.isTerminal())
        {
            int[] allowed = transitionFilter.getAllowedTransitions(s, inst);
            int[] correct = correctIds(this, s, inst);
            double[] sc = score(s, inst, allowed);
            // the best correct (g) and the best wrong (p) allowed transition
            int g = -1, p = -1;
            for(int j = 0; j < allowed.length; j++)
            {
                boolean ok = false;
                for(int id : correct)
                    ok |= id == allowed[j];
                if(ok && (g < 0 || sc[j] > sc[g]))
                    g = j;
                else if(!ok && (p < 0 || sc[j] > sc[p]))
                    p = j;
            }
            State gold = symTab.transition2label[allowed[g]].apply(s, sc[g]);
            // a tie counts as a mistake, so that every correct decision gets a margin
            if(p >= 0 && sc[p] >= sc[g])
                update(gold, symTab.transition2label[allowed[p]].apply(s, sc[p]), inst);
            s = gold;
        }
        return s;
    }

    /**
     * The ids of the correct transitions in the correct state s: the next one of the instance's
     * sequence for a static oracle, the dynamic oracle's actions otherwise.
     */
    static int[] correctIds(AbstractTrainer t, State s, Instance inst)
    {
        if(!t.oracle.isDynamic())
            return new int[] { inst.transSequence[s.totalTransitions] };
        List<ITransition> l = DynamicOracleTrainer.correctTransitions(t, s, inst);
        int[] r = new int[l.size()];
        for(int i = 0; i < r.length; i++)
            r[i] = l.get(i).getId();
        return r;
    }
}
