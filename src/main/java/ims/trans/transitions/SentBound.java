package ims.trans.transitions;

import ims.oracle.Configuration;
import ims.trans.State;

/**
 * Marks that a new sentence begins at the front of the buffer (document mode).
 */
public class SentBound extends AbstractTransition {
  private static final long serialVersionUID = 1L;

  public SentBound (int id) {
    super (id, 0, null);
  }

  public State apply (State state, double transScore) {
    return state.doSentBound (this, transScore);
  }

  public Configuration.TR getTR () {
    return Configuration.TR.SB;
  }
}
