/*
 * Base class of the feature sets. It fixes the bit widths the feature sets pack symbol ids and
 * buckets into, derived once from the frozen symbol table, and turns the keys of a state into
 * weight indices and scores: the weight of key k for transition t sits at
 * l2i.l2i((k << bA) | t.getId()), the rule initWeights seeds the bias weights by.
 */
package ims.trans;

import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;

import java.io.Serializable;

public abstract class FeatureExtractor implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Filler morphology of a missing token: one value 1, so its templates still fire.
     */
    protected static final int[] NONE_ARR = { 1 };
    /**
     * No labels: the label loops emit nothing.
     */
    protected static final short[] NONE_SHORT_ARR = new short[0];

    private static final int INIT_SINK = 4096;
    private static final int MAX_SINK = 1 << 20;

    /**
     * Widths in bits of forms, tags, morphological features, distance/valency buckets, labels,
     * stags, transition ids, shapes and char shapes (codes 2..5).
     */
    protected final int bF, bT, bM, bD, bL, bS, bA, bSH, bCS;

    /**
     * The keys of the last extraction. extractFeatures is always handed this field, because the
     * helpers of FS_XDStandard write into it directly; created on first use, also after loading a
     * model.
     */
    protected transient long[] sink;
    private transient boolean[] keep;

    public FeatureExtractor(SymbolTable symTab)
    {
        bF = bits(symTab.forms);
        bT = bits(symTab.tags);
        bM = bits(symTab.features);
        bL = bits(symTab.deprels);
        bS = bits(symTab.stags);
        bSH = bits(symTab.shapes);
        bA = 32 - Integer.numberOfLeadingZeros(Math.max(symTab.transition2label.length - 1, 1));
        bD = 5;
        bCS = 3;
    }

    /**
     * Bits for the ids 0..size()-1 of the mapping, at least 7: then a key of template t >= 2 with
     * one field, (t << w) | v, is never the bias key (1 << 7) | 10.
     */
    private static int bits(StringSymbolMapping m)
    {
        return Math.max(7, 32 - Integer.numberOfLeadingZeros(m.size() - 1));
    }

    /**
     * Writes the keys of state s into sink from index 0, the bias key first, and returns how many
     * it wrote.
     */
    public abstract int extractFeatures(State s, long[] sink, Instance inst);

    /**
     * Seeds the bias weight of every transition in parameters.
     */
    public abstract void initWeights(SymbolTable symTab, ParametersFloat parameters, Long2IntInterface l2i);

    /**
     * Extracts the keys of s into the sink, doubling it while it is too small, and returns their
     * number. The keys stay valid until the next extraction; one extractor serves one thread.
     */
    public final int extract(State s, Instance inst)
    {
        if(sink == null)
            sink = new long[INIT_SINK];
        while(true)
        {
            try
            {
                return extractFeatures(s, sink, inst);
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                if(sink.length >= MAX_SINK)
                    throw e;
                sink = new long[sink.length * 2];
            }
        }
    }

    public long[] getSink()
    {
        if(sink == null)
            sink = new long[INIT_SINK];
        return sink;
    }

    public final int weightIndex(long key, int transitionId, Long2IntInterface l2i)
    {
        return l2i.l2i((key << bA) | transitionId);
    }

    /**
     * Sets out[j] to the score of transition allowedIds[j] under the weights w. The keys of s are
     * extracted once and d decides once per key whether it counts, for every transition alike.
     */
    public void score(State s, Instance inst, int[] allowedIds, float[] w, Long2IntInterface l2i, IDropOut d, double[] out)
    {
        int n = extract(s, inst);
        if(keep == null || keep.length < n)
            keep = new boolean[sink.length];
        for(int k = 0; k < n; k++)
            keep[k] = d.acceptNext();
        for(int j = 0; j < allowedIds.length; j++)
        {
            double sc = 0;
            for(int k = 0; k < n; k++)
            {
                if(!keep[k])
                    continue;
                int idx = weightIndex(sink[k], allowedIds[j], l2i);
                if(idx >= 0)
                    sc += w[idx];
            }
            out[j] = sc;
        }
    }

    /**
     * Writes the weight indices of the keys of s that d accepts, for transitionId, into out and
     * returns their number. out needs one slot per key; getSink().length slots suffice unless the
     * state has more keys than any extracted before.
     */
    public int collectIndices(State s, Instance inst, int transitionId, Long2IntInterface l2i, IDropOut d, int[] out)
    {
        int n = extract(s, inst);
        int c = 0;
        for(int k = 0; k < n; k++)
        {
            if(!d.acceptNext())
                continue;
            int idx = weightIndex(sink[k], transitionId, l2i);
            if(idx >= 0)
                out[c++] = idx;
        }
        return c;
    }

    /**
     * Buckets a distance or count: 0 for v <= 0, v itself up to 5, then wider bands up to 11.
     */
    protected int getIntBucket(int v)
    {
        if(v <= 5)
            return Math.max(v, 0);
        if(v < 10)
            return 6;
        if(v < 15)
            return 7;
        if(v < 20)
            return 8;
        if(v < 30)
            return 9;
        return v < 40 ? 10 : 11;
    }

    /**
     * 0 for v < 1 (no item), v up to 4, then 5 (5-7), 6 (8-12) and 7.
     */
    protected int getStackSizeBucket(int v)
    {
        if(v <= 4)
            return Math.max(v, 0);
        if(v < 8)
            return 5;
        return v < 13 ? 6 : 7;
    }

    /**
     * 0 for v < 0 (unknown), otherwise as getIntBucket.
     */
    protected int getSentLengthBucket(int v)
    {
        return getIntBucket(v);
    }

    /**
     * v up to 3, then 4 (4-6) and 5.
     */
    protected int getValencyBucket(int v)
    {
        if(v <= 3)
            return v;
        return v < 7 ? 4 : 5;
    }
}
