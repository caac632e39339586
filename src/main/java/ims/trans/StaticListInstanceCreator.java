package ims.trans;

import ims.data.Instance;

import java.util.List;

/**
 * Hands a trainer its training instances: a fixed list in reader order, whose positions are the
 * sentence ids of the transition-sequence files.
 */
public class StaticListInstanceCreator
{
    private final List<Instance> instances;

    public StaticListInstanceCreator(List<Instance> instances)
    {
        this.instances = instances;
    }

    public List<Instance> getInstances()
    {
        return instances;
    }
}
