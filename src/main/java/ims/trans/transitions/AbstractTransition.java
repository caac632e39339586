package ims.trans.transitions;

import ims.trans.State;

/**
 * Common part of the transitions: the id in SymbolTable.transitions and, for labeled arcs, the
 * label. The full label is "TR_label" when labeled and the TR name otherwise, the same string as
 * the key of the transition mapping.
 */
public abstract class AbstractTransition implements ITransition {
  private static final long serialVersionUID = 1L;
  protected final int id;
  /** Label id in SymbolTable.deprels; 0 when there is none. */
  protected final int lbl;
  protected final String lblStr;

  protected AbstractTransition (int id, int lbl, String lblStr) {
    this.id = id;
    this.lbl = lbl;
    this.lblStr = lblStr;
  }

  public String getBasicTransitionLabel () {
    return getTR ().name ();
  }

  public String getFullTransitionLabel () {
    return lblStr == null ? getBasicTransitionLabel () : getBasicTransitionLabel () + "_" + lblStr;
  }

  public int getId () {
    return id;
  }

  public boolean isLabeled () {
    return lblStr != null;
  }

  public int getDep (State s) {
    return -1;
  }

  public boolean isArcTransition () {
    return false;
  }

  public boolean equals (ITransition o) {
    return o != null && o.getId () == id;
  }
}
