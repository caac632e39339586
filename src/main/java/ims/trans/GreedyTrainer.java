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
 * Greedy training (beam 1): along the gold path, every step whose best-scoring transition is not
 * correct is updated at once, towards the best-scoring correct transition, which is then followed.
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
            double[] sc = score(s, inst, allowed);
            int p = argmax(sc, allowed.length);
            State pred = symTab.transition2label[allowed[p]].apply(s, sc[p]);
            int[] correct = correctIds(this, s, inst);
            boolean ok = false;
            for(int id : correct)
                ok |= id == allowed[p];
            if(ok)
            {
                s = pred;
                continue;
            }
            sc = score(s, inst, correct);
            int g = argmax(sc, correct.length);
            State gold = symTab.transition2label[correct[g]].apply(s, sc[g]);
            update(gold, pred, inst);
            s = gold;
        }
        return s;
    }

    private static int argmax(double[] sc, int n)
    {
        int b = 0;
        for(int j = 1; j < n; j++)
            if(sc[j] > sc[b])
                b = j;
        return b;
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
