package ims.perceptron;

import java.io.Serializable;

/**
 * Maps a 64-bit feature key to an index into ParametersFloat.parameters.
 */
public interface Long2IntInterface extends Serializable
{
    /**
     * Returns an index in 0..size()-1 for every key; distinct keys may share an index.
     */
    public int l2i(long key);

    public int size();

    /**
     * Stops the mapping from taking new keys; called once training ends.
     */
    public void freeze();
}
