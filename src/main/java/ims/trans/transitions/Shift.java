package ims.trans.transitions;

import ims.oracle.Configuration;
import ims.trans.State;

/**
 * Moves the front of the buffer onto the stack.
 */
public class Shift extends AbstractTransition {
  private static final long serialVersionUID = 1L;

  public Shift (int id) {
    super (id, 0, null);
  }

  public State apply (State state, double transScore) {
    return state.doShift (this, transScore);
  }

  public Configuration.TR getTR () {
    return Configuration.TR.SH;
  }
}
