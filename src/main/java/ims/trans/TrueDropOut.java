/*
 * A drop-out policy that never drops: acceptNext always returns true and every rollback or advance
 * does nothing. The private constructor leaves the static instance field as the only object.
 */
package ims.trans;

public class TrueDropOut implements IDropOut
{
    public static final TrueDropOut instance = new TrueDropOut();

    private TrueDropOut(){}

    @Override
    public boolean acceptNext()
    {
        return true;
    }

    @Override
    public void rollbackSentence()
    {
    }

    @Override
    public void rollbackFeatures()
    {
    }

    @Override
    public void advanceState()
    {
    }

    @Override
    public void advanceSentence()
    {
    }

    @Override
    public void revertState()
    {
    }
}
