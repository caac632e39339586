package ims.trans.transitions;

import ims.oracle.Configuration;
import ims.trans.State;

/**
 * Makes the top stack item a dependent of the second item and removes it from the stack.
 */
public class RightArcS extends AbstractTransition {
  private static final long serialVersionUID = 1L;

  /**
   * lblStr is null for an unlabeled arc, which then has label id 0.
   */
  public RightArcS (int id, int lbl, String lblStr) {
    super (id, lbl, lblStr);
  }

  public State apply (State state, double transScore) {
    return state.doRightArc (this, lbl, transScore);
  }

  public Configuration.TR getTR () {
    return Configuration.TR.RAS;
  }

  @Override
  public int getDep (State s) {
    return s.s0;
  }

  @Override
  public boolean isArcTransition () {
    return true;
  }
}
