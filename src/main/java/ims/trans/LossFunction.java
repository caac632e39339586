package ims.trans;

import ims.data.Instance;

/**
 * Loss of a predicted state against the gold state of the same sentence. The beam trainers update
 * on a wrong final prediction only if its loss is above zero, so another derivation of the gold
 * tree costs nothing.
 */
public abstract class LossFunction
{
    public abstract double getLoss(State pred, State gold, Instance inst);

    public static LossFunction getLossFunction(Options.LossFunctionType type)
    {
        switch(type)
        {
        case Hamming:
            return new Hamming();
        default:
            throw new Error("unknown loss function: " + type);
        }
    }

    /**
     * The number of words whose head or label differs between the two states.
     */
    public static class Hamming extends LossFunction
    {
        @Override
        public double getLoss(State pred, State gold, Instance inst)
        {
            int loss = 0;
            for(int i = 1; i < gold.sentenceSize(); i++)
                if(pred.getHead(i) != gold.getHead(i) || pred.getLabel(i) != gold.getLabel(i))
                    loss++;
            return loss;
        }
    }
}
