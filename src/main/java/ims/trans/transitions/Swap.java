package ims.trans.transitions;

import ims.oracle.Configuration;
import ims.trans.State;

/**
 * Puts the second stack item back onto the front of the buffer.
 */
public class Swap extends AbstractTransition {
  private static final long serialVersionUID = 1L;

  public Swap (int id) {
    super (id, 0, null);
  }

  public State apply (State state, double transScore) {
    return state.doSwap (this, transScore);
  }

  public Configuration.TR getTR () {
    return Configuration.TR.SW;
  }
}
