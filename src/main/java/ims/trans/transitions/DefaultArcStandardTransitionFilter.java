/*
 * Limits plain arc-standard parsing to legal actions: only shift while one item is stacked, left
 * arc unless the second item is token 0, shift while the buffer is non-empty, and right arc
 * whenever two items are stacked. Id arrays for each combination are built once in the constructor
 * and returned shared.
 */
package ims.trans.transitions;

import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.trans.State;

public class DefaultArcStandardTransitionFilter implements ITransitionFilter {
  private static final long serialVersionUID = 6033436057574854017L;
  final int[] SH;
  final int[] SH_RA_LA;
  final int[] SH_RA;
  final int[] RA;
  final int[] RA_LA;
  
  public DefaultArcStandardTransitionFilter (SymbolTable symTab) {
    int leftArcs = 0;
    int rightArcs = 0;
    for (int i = StringSymbolMapping.FIRST_ID; i < symTab.transition2label.length; i++) {
      ITransition tr = symTab.transition2label[i];
      switch (tr.getTR ()) {
      case RAS:
        rightArcs++;
        break;
      case LA:
        leftArcs++;
        break;
      default:
        break;
      }
    }
    SH = new int[1];
    SH_RA_LA = new int[1 + leftArcs + rightArcs];
    int idxShRaLa = 0;
    SH_RA = new int[1 + rightArcs];
    int idxShRa = 0;
    RA = new int[rightArcs];
    int idxRa = 0;
    RA_LA = new int[leftArcs + rightArcs];
    int idxRaLa = 0;
    // SH_RA_LA takes every transition in the table but is sized 1 + arcs, so the table must hold
    // one SH and otherwise only LA and RAS transitions.
    for (int i = StringSymbolMapping.FIRST_ID; i < symTab.transition2label.length; i++) {
      ITransition trans = symTab.transition2label[i];
      int id = trans.getId ();
      Configuration.TR tr = trans.getTR ();
      SH_RA_LA[idxShRaLa++] = id;
      if (tr == Configuration.TR.SH) {
        SH[0] = id;
        SH_RA[idxShRa++] = id;
      } else if (tr == Configuration.TR.LA) {
        RA_LA[idxRaLa++] = id;
      } else if (tr == Configuration.TR.RAS) {
        SH_RA[idxShRa++] = id;
        RA[idxRa++] = id;
        RA_LA[idxRaLa++] = id;
      }
    }
  }
    
  public int[] getAllowedTransitions (State s, Instance inst) {
    if (s.tail == null)
      return SH;
    boolean canLeftArc = s.tail.s0 != 0; // is this correct with || without
    // tree constraints?
    boolean canShift = s.buf.size () > 0;
    if (canLeftArc) {
      if (canShift)
        return SH_RA_LA;
      return RA_LA;
    }
    if (canShift)
      return SH_RA;
    return RA;
  }

  public boolean isPOSFiltered () {
    return false;
  }
}
