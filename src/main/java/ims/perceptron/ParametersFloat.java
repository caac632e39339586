package ims.perceptron;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.map.TIntIntMap;
import ims.trans.Options;

import java.io.Serializable;

/**
 * The weight vector of the perceptron, indexed by Long2IntInterface.l2i, with an accumulator for
 * averaging. An update of delta d at clock c adds d to parameters and c*d to acc; with c counted
 * as the number of training instances finished before the update, parameters - acc/C is the mean
 * of the weight vectors after each of the first C instances.
 */
public class ParametersFloat implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The update rule, printed in the model info.
     */
    public final String reg = "Perceptron";

    public float[] parameters;

    /**
     * Null in a final copy, which takes no more updates.
     */
    private float[] acc;

    private ParametersFloat(float[] parameters, float[] acc)
    {
        this.parameters = parameters;
        this.acc = acc;
    }

    /**
     * Allocates options.hashSize zero weights, the size Long2IntFactory gives the mapping.
     */
    public static ParametersFloat createParameters(Options options)
    {
        return new ParametersFloat(new float[options.hashSize], new float[options.hashSize]);
    }

    /**
     * Adds tau times each count in diff (weight index to count) at clock c.
     */
    public void update(TIntIntMap diff, double tau, int c)
    {
        for(TIntIntIterator it = diff.iterator(); it.hasNext(); )
        {
            it.advance();
            double d = tau * it.value();
            parameters[it.key()] += d;
            acc[it.key()] += c * d;
        }
    }

    /**
     * Returns a copy without accumulator: the averaged weights at clock c (c > 0) when average is
     * set, the current weights otherwise.
     */
    public ParametersFloat finalCopy(boolean average, int c)
    {
        float[] p = parameters.clone();
        if(average)
            for(int i = 0; i < p.length; i++)
                p[i] -= acc[i] / c;
        return new ParametersFloat(p, null);
    }
}
