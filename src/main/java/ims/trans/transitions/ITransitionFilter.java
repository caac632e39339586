/*
 * Contract for picking which transition ids are legal in a state of an instance.
 */
package ims.trans.transitions;

import ims.data.Instance;
import ims.trans.State;

import java.io.Serializable;

public interface ITransitionFilter extends Serializable {
  public int[] getAllowedTransitions (State s, Instance inst);

  public boolean isPOSFiltered ();
}
