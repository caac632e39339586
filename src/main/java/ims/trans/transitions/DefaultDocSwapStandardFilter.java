/*
 * Adds an SB option to the swap filter. When one item is stacked, the buffer is non-empty with
 * nothing pushed back, the front token is above 1, and the last action exists and was not SB, both
 * shift and SB are offered. Otherwise the parent's rules apply.
 */
package ims.trans.transitions;

import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.trans.State;

public class DefaultDocSwapStandardFilter extends DefaultArcStandardSwapTransitionFilter {
  private static final long serialVersionUID = -4282079304382449834L;
  final int[] SH_SB = new int[2];

  public DefaultDocSwapStandardFilter (SymbolTable symTab) {
    super (symTab);
    // SH_SB gets the SH and SB ids in table order, which assumes exactly one of each.
    int idxShSb = 0;
    for (int i = StringSymbolMapping.FIRST_ID; i < symTab.transition2label.length; i++) {
      ITransition tr = symTab.transition2label[i];
      Configuration.TR t = tr.getTR ();
      int id = tr.getId ();
      if (t == Configuration.TR.SH || t == Configuration.TR.SB)
        SH_SB[idxShSb++] = id;
    }
  }

  @Override
  public int[] getAllowedTransitions (State s, Instance inst) {
    // A null lastAction falls through to the parent, so SB is never offered before any action, and
    // two SBs never occur in a row.
    if (s.tail == null
        && s.bufferSize () > 0
        && s.buf.getNoPushedBack () == 0
        && s.peekBuffer (0) > 1
        && s.lastAction != null
        && s.lastAction.getTR () != Configuration.TR.SB
        )
      return SH_SB;
    return super.getAllowedTransitions (s, inst);
  }

}
