package ims.trans;

import ims.data.ISentence;
import ims.data.Instance;
import ims.data.Parse;
import ims.trans.transitions.ITransition;
import ims.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Beam search with the model's weights. The beam steps are shared with the beam trainers, which
 * track per item whether its derivation is still correct.
 */
public class Decoder extends AbstractDecoder
{
    /**
     * A beam entry: a state and whether every transition leading to it was correct.
     */
    public static final class Item
    {
        public final State state;
        public final boolean correct;

        Item(State state, boolean correct)
        {
            this.state = state;
            this.correct = correct;
        }
    }

    /**
     * Tells whether transition t taken in state s is correct.
     */
    interface Judge
    {
        boolean isCorrect(ITransition t, State s, Instance inst);
    }

    /**
     * A successor before it is built; tr is null for a terminal item carried over.
     */
    private static final class Cand
    {
        final State parent;
        final ITransition tr;
        final double score;
        final boolean correct;

        Cand(State parent, ITransition tr, double score, boolean correct)
        {
            this.parent = parent;
            this.tr = tr;
            this.score = score;
            this.correct = correct;
        }
    }

    private static final Comparator<Cand> BEST_FIRST = Comparator.comparingDouble((Cand c) -> -(c.parent.totalScore + c.score));

    private int beam;

    public Decoder(Model m)
    {
        super(m);
        this.beam = m.beam;
    }

    public void overrideBeam(int beam)
    {
        this.beam = beam;
    }

    @Override
    public State parse(ISentence s)
    {
        return search(toInstance(s)).get(0).state;
    }

    /**
     * The best state and the distinct trees of the final beam, best first.
     */
    @Override
    public Pair<State, List<Parse>> parseNBest(ISentence s)
    {
        List<Item> b = search(toInstance(s));
        List<Parse> parses = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for(Item it : b)
        {
            Pair<int[], String[]> t = state2tree(it.state);
            if(seen.add(Arrays.toString(t.getLeft()) + Arrays.toString(t.getRight())))
                parses.add(new Parse(t.getLeft(), t.getRight(), it.state.totalScore));
        }
        return new Pair<>(b.get(0).state, parses);
    }

    private List<Item> search(Instance inst)
    {
        List<Item> b = start(inst);
        while(!allTerminal(b))
            b = step(b, inst, beam, m.transitionFilter::getAllowedTransitions, null);
        return b;
    }

    List<Item> start(Instance inst)
    {
        return Collections.singletonList(new Item(initialState(inst), true));
    }

    static boolean allTerminal(List<Item> b)
    {
        for(Item it : b)
            if(!it.state.isTerminal())
                return false;
        return true;
    }

    /**
     * One step of the search: every non-terminal item is expanded by the transition ids that next
     * gives for it, terminal items are carried over, and the k best successors are kept, best
     * first (ties in expansion order). A successor is correct if its parent is and judge (if any)
     * accepts the transition. With mergeEquivalentStates only the best of the states with the
     * same signature and correctness is kept.
     */
    List<Item> step(List<Item> b, Instance inst, int k, BiFunction<State, Instance, int[]> next, Judge judge)
    {
        List<Cand> cands = new ArrayList<>();
        for(Item it : b)
        {
            State s = it.state;
            if(s.isTerminal())
            {
                cands.add(new Cand(s, null, 0, it.correct));
                continue;
            }
            int[] ids = next.apply(s, inst);
            double[] sc = score(s, inst, ids);
            for(int j = 0; j < ids.length; j++)
            {
                ITransition t = m.symTab.transition2label[ids[j]];
                cands.add(new Cand(s, t, sc[j], it.correct && judge != null && judge.isCorrect(t, s, inst)));
            }
        }
        cands.sort(BEST_FIRST);
        List<Item> r = new ArrayList<>(k);
        Set<String> seen = m.mergeEquivalentStates ? new HashSet<>() : null;
        for(Cand c : cands)
        {
            if(r.size() == k)
                break;
            State s = c.tr == null ? c.parent : c.tr.apply(c.parent, c.score);
            if(seen != null && !seen.add((m.labeled ? s.getLBLStateSig() : s.getULBLStateSig()) + c.correct))
                continue;
            r.add(new Item(s, c.correct));
        }
        return r;
    }
}
