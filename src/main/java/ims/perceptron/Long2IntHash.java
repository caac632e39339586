package ims.perceptron;

/**
 * Feature hashing: a key is scrambled by a 64-bit finaliser and reduced modulo the table size, so
 * every key gets an index and distinct keys may share one. Holds no keys, so freezing changes
 * nothing.
 */
public class Long2IntHash implements Long2IntInterface
{
    private static final long serialVersionUID = 1L;

    private final int size;

    public Long2IntHash(int size)
    {
        this.size = size;
    }

    @Override
    public int l2i(long key)
    {
        key ^= key >>> 33;
        key *= 0xff51afd7ed558ccdL;
        key ^= key >>> 33;
        key *= 0xc4ceb9fe1a85ec53L;
        key ^= key >>> 33;
        return (int) Math.floorMod(key, (long) size);
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public void freeze()
    {
    }
}
