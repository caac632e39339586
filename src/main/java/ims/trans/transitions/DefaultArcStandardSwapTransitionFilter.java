/*
 * Limits arc-standard parsing with swap to the actions legal in the current state. The constructor
 * counts left-arc and right-arc transitions in the symbol table, then fills one precomputed id
 * array per combination of shift, swap and arcs. getAllowedTransitions picks an array from the
 * stack and buffer contents and returns it without copying, so callers must not change it.
 */
package ims.trans.transitions;

import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.trans.State;

public class DefaultArcStandardSwapTransitionFilter implements ITransitionFilter {
  private static final long serialVersionUID = -4429857234458386815L;
  /**
   * Each array holds transition ids in symbol-table order; the sizes assume exactly one SH and one
   * SW transition, and SH_SW_LA_RA takes every kind except SB.
   */
  final int[] SH;
  final int[] SH_SW_LA_RA;
  final int[] SW_LA_RA;
  final int[] SH_LA_RA;
  final int[] LA_RA;
  final int[] SH_RA;
  final int[] RA;
  
  public DefaultArcStandardSwapTransitionFilter (SymbolTable symTab) {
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
    SH_SW_LA_RA = new int[2 + leftArcs + rightArcs];
    int idxShSwLaRa = 0;
    SW_LA_RA = new int[1 + leftArcs + rightArcs];
    int idxSwLaRa = 0;
    SH_LA_RA = new int[1 + leftArcs + rightArcs];
    int idxShLaRa = 0;
    LA_RA = new int[leftArcs + rightArcs];
    int idxLaRa = 0;
    SH_RA = new int[1 + rightArcs];
    int idxShRa = 0;
    RA = new int[rightArcs];
    int idxRa = 0;
    for (int i = StringSymbolMapping.FIRST_ID; i < symTab.transition2label.length; i++) {
      ITransition tr = symTab.transition2label[i];
      Configuration.TR t = tr.getTR ();
      int id = tr.getId ();
      if (t != Configuration.TR.SB)
        SH_SW_LA_RA[idxShSwLaRa++] = id;
      if (t == Configuration.TR.SH) {
        SH[0] = id;
        SH_LA_RA[idxShLaRa++] = id;
        SH_RA[idxShRa++] = id;
      } else if (t == Configuration.TR.SW) {
        SW_LA_RA[idxSwLaRa++] = id;
      } else if (t == Configuration.TR.RAS) {
        SW_LA_RA[idxSwLaRa++] = id;
        SH_LA_RA[idxShLaRa++] = id;
        LA_RA[idxLaRa++] = id;
        SH_RA[idxShRa++] = id;
        RA[idxRa++] = id;
      } else if (t == Configuration.TR.LA) {
        SW_LA_RA[idxSwLaRa++] = id;
        SH_LA_RA[idxShLaRa++] = id;
        LA_RA[idxLaRa++] = id;
      }
    }
  }
    
  public int[] getAllowedTransitions (State s, Instance inst) {
    // A null tail means only one item is stacked, so only shift is offered.
    boolean twoItemsOnStack = s.tail != null;
    if (!twoItemsOnStack)
      return SH;
    boolean canLeftArc = s.tail.s0 != 0; // is this correct with || without
    // tree constraints?
    boolean canShift = s.buf.get (0) > 0;
    // Swap needs the second item to precede the top in index order and not be token 0: a stack
    // ending 3, 5 may swap, one ending 5, 3 may not.
    boolean canSwap = twoItemsOnStack && s.tail.s0 < s.s0 && s.tail.s0 > 0;
    // Right arc is in every array returned from here on, since two stacked items can always be
    // joined rightward.
    if (canLeftArc) {
      if (canShift && canSwap)
        return SH_SW_LA_RA;
      if (canShift)
        return SH_LA_RA;
      if (canSwap)
        return SW_LA_RA;
      return LA_RA;
    }
    if (canShift)
      return SH_RA;
    return RA;
  }
  
  public boolean isPOSFiltered () {
    return false;
  }
    
}
