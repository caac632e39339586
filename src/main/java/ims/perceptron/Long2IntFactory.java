package ims.perceptron;

import ims.trans.Options;

public class Long2IntFactory
{
    /**
     * Builds the mapping named by options.l2iImpl; its size is options.hashSize, the same size
     * ParametersFloat.createParameters allocates.
     */
    public static Long2IntInterface getLong2Int(Options options)
    {
        switch(options.l2iImpl)
        {
        case Hash:
            return new Long2IntHash(options.hashSize);
        default:
            throw new Error("unknown l2i implementation: "+options.l2iImpl);
        }
    }
}
