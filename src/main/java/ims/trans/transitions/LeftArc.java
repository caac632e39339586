package ims.trans.transitions;

import ims.oracle.Configuration;
import ims.trans.State;

/**
 * Makes the second stack item a dependent of the top item and removes it from the stack.
 */
public class LeftArc extends AbstractTransition {
  private static final long serialVersionUID = 1L;

  /**
   * lblStr is null for an unlabeled arc, which then has label id 0.
   */
  public LeftArc (int id, int lbl, String lblStr) {
    super (id, lbl, lblStr);
  }

  public State apply (State state, double transScore) {
    return state.doLeftArc (this, lbl, transScore);
  }

  public Configuration.TR getTR () {
    return Configuration.TR.LA;
  }

  @Override
  public int getDep (State s) {
    return s.tail.s0;
  }

  @Override
  public boolean isArcTransition () {
    return true;
  }
}
