package ims.trans;

import ims.data.ISentence;
import ims.data.Instance;
import ims.data.Parse;
import ims.util.Pair;

import java.util.Collections;
import java.util.List;

/**
 * Parses sentences with a model. Scores are the pure model scores of the transitions, so each
 * step of a returned state adds the score of its transition to totalScore.
 */
public abstract class AbstractDecoder
{
    protected final Model m;
    private double[] scores = new double[64];

    protected AbstractDecoder(Model m)
    {
        this.m = m;
    }

    public abstract State parse(ISentence s);

    /**
     * The best state and the parses to list; here only the best one.
     */
    public Pair<State, List<Parse>> parseNBest(ISentence s)
    {
        State best = parse(s);
        Pair<int[], String[]> t = state2tree(best);
        return new Pair<>(best, Collections.singletonList(new Parse(t.getLeft(), t.getRight(), best.totalScore)));
    }

    /**
     * Heads and label strings of the words of s, indexed like the sentence; "_" when unlabeled.
     */
    public Pair<int[], String[]> state2tree(State s)
    {
        final int n = s.sentenceSize();
        int[] heads = new int[n];
        String[] lbl = new String[n];
        String[] inv = m.symTab.deprels.getInverted();
        lbl[0] = "<root>";
        for(int i = 1; i < n; i++)
        {
            heads[i] = s.getHead(i);
            String l = m.labeled ? inv[s.getLabel(i)] : null;
            lbl[i] = l == null ? "_" : l;
        }
        return new Pair<>(heads, lbl);
    }

    protected Instance toInstance(ISentence s)
    {
        return m.instanceMapping.createTestInstance(s, m.symTab);
    }

    /**
     * The start state of inst; it carries the gold heads of training instances, and always the label
     * lists, which FS_XDStandard's subcat templates read also when parsing unlabeled.
     */
    protected State initialState(Instance inst)
    {
        return State.getInitialState(inst.form.length, true, inst.head);
    }

    /**
     * Scores of the transitions ids in s, in a buffer that the next call overwrites.
     */
    protected double[] score(State s, Instance inst, int[] ids)
    {
        if(scores.length < ids.length)
            scores = new double[ids.length * 2];
        m.featureExtractor.score(s, inst, ids, m.parameters.parameters, m.l2i, TrueDropOut.instance, scores);
        return scores;
    }
}
