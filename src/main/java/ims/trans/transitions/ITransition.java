/*
 * Contract for a parser transition: applying it yields the next state, and it reports its id,
 * kind, labels, whether it is labeled and whether it builds an arc.
 */
package ims.trans.transitions;

import ims.oracle.Configuration;
import ims.trans.State;

import java.io.Serializable;

public interface ITransition extends Serializable {
  public State apply (State state, double transScore);

  public String getBasicTransitionLabel ();

  public String getFullTransitionLabel ();

  public int getId ();

  public Configuration.TR getTR ();

  public boolean isLabeled ();

  public int getDep (State s);

  public boolean equals (ITransition o);

  public boolean isArcTransition ();
}
