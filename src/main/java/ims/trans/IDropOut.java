package ims.trans;

/**
 * Decides which feature keys take part in scoring and updates. acceptNext draws the decision for
 * the next key; the other methods set and rewind bookmarks per state and per sentence, so a state
 * or sentence that is extracted again sees the same decisions.
 */
public interface IDropOut
{
    boolean acceptNext();

    void rollbackSentence();

    void rollbackFeatures();

    void advanceState();

    void advanceSentence();

    void revertState();
}
