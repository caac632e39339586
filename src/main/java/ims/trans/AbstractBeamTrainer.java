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
 * Beam-search training with early update (the update type Standard with the violation policy
 * Early): a beam of options.beam items searches with the current weights beside a gold beam of
 * goldBeam correct items, and the weights are updated towards the best gold item and away from the
 * best predicted one as soon as no correct item is left in the beam. If the gold stays in the beam
 * to the end but the best final item is wrong and has a loss, the update is made there.
 */
public abstract class AbstractBeamTrainer extends AbstractTrainer
{
    protected final int goldBeam;

    protected AbstractBeamTrainer(Options options, SymbolTable symTab, IOracle oracle, ITransitionFilter transitionFilter, FeatureExtractor featureExtractor,
                                  Long2IntInterface l2i, ParametersFloat parameters, LossFunction lossFunction, InstanceMapping instanceMapping, int goldBeam)
    {
        super(options, symTab, oracle, transitionFilter, featureExtractor, l2i, parameters, lossFunction, instanceMapping);
        this.goldBeam = goldBeam;
    }

    /**
     * Whether action, taken in state, keeps a correct derivation correct; state itself is on a
     * correct path.
     */
    abstract boolean isCorrectAction(ITransition action, State state, Instance inst);

    /**
     * The correct transitions in lastCorrect, a correct state that is not terminal.
     */
    abstract List<ITransition> getCorrectTransitions(State lastCorrect, Instance inst);

    /**
     * Called once per sentence before the search; nothing here.
     */
    protected void initSentence(Instance inst)
    {
    }

    @Override
    protected State trainInstance(Instance inst, boolean goldPath)
    {
        initSentence(inst);
        List<Decoder.Item> pred = decoder.start(inst);
        List<Decoder.Item> gold = pred;
        boolean updated = false;
        while(!Decoder.allTerminal(pred))
        {
            pred = decoder.step(pred, inst, options.beam, transitionFilter::getAllowedTransitions, this::isCorrectAction);
            gold = goldStep(gold, inst);
            if(!hasCorrect(pred))
            {
                update(gold.get(0).state, pred.get(0).state, inst);
                updated = true;
                break;
            }
        }
        State best = pred.get(0).state;
        if(!updated && !pred.get(0).correct)
        {
            gold = finish(gold, inst);
            if(lossFunction.getLoss(best, gold.get(0).state, inst) > 0)
                update(gold.get(0).state, best, inst);
        }
        return goldPath ? finish(gold, inst).get(0).state : null;
    }

    private static boolean hasCorrect(List<Decoder.Item> b)
    {
        for(Decoder.Item it : b)
            if(it.correct)
                return true;
        return false;
    }

    /**
     * One step of the gold beam, over the correct transitions only.
     */
    protected List<Decoder.Item> goldStep(List<Decoder.Item> gold, Instance inst)
    {
        return decoder.step(gold, inst, goldBeam, this::correctIds, (t, s, i) -> true);
    }

    private int[] correctIds(State s, Instance inst)
    {
        List<ITransition> l = getCorrectTransitions(s, inst);
        int[] r = new int[l.size()];
        for(int i = 0; i < r.length; i++)
            r[i] = l.get(i).getId();
        return r;
    }

    private List<Decoder.Item> finish(List<Decoder.Item> gold, Instance inst)
    {
        while(!Decoder.allTerminal(gold))
            gold = goldStep(gold, inst);
        return gold;
    }
}
