/*
 * Extends the swap filter with an SB transition, offered whenever the state reports it
 * permissible, and with a blocked state in which shift is withheld. The constructor builds seven
 * more id arrays, each a parent combination plus SB, and checks that every array was filled to its
 * exact length. getAllowedTransitions computes left-arc, swap and shift permission, then returns
 * an SB-including array when SB is permissible and a parent array otherwise.
 */
package ims.trans.transitions;

import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.trans.State;

public class DefaultDocBlockingSBSwapStandardFilter extends
DefaultArcStandardSwapTransitionFilter {
  private static final long serialVersionUID = 3692965612695507051L;

  final int[] SH_LA_RA_SW_BSB;
  final int[] SH_LA_RA_BSB;
  final int[] LA_RA_SW_BSB;
  final int[] LA_RA_BSB;
  final int[] SH_RA_BSB;
  final int[] SH_BSB;
  final int[] RA_BSB;
  
  public DefaultDocBlockingSBSwapStandardFilter (SymbolTable symTab) {
    super (symTab);
    // Arcs are recounted because the parent keeps its counts only as constructor locals.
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
    // The constant in each size counts the non-arc members: shift, swap and SB here, SB plus shift
    // or swap where they belong.
    SH_LA_RA_SW_BSB = new int[3 + leftArcs + rightArcs];
    int idxShLaRaSwBsb = 0;
    SH_LA_RA_BSB = new int[2 + leftArcs + rightArcs];
    int idxShLaRaBsb = 0;
    LA_RA_SW_BSB = new int[2 + leftArcs + rightArcs];
    int idxLaRaSwBsb = 0;
    LA_RA_BSB = new int[1 + leftArcs + rightArcs];
    int idxLaRaBsb = 0;
    SH_RA_BSB = new int[2 + rightArcs];
    int idxShRaBsb = 0;
    SH_BSB = new int[2];
    int idxShBsb = 0;
    RA_BSB = new int[1 + rightArcs];
    int idxRaBsb = 0;
    for (int i = StringSymbolMapping.FIRST_ID; i < symTab.transition2label.length; i++) {
      ITransition tr = symTab.transition2label[i];
      Configuration.TR t = tr.getTR ();
      int id = tr.getId ();
      SH_LA_RA_SW_BSB[idxShLaRaSwBsb++] = id; // all actions allowed

      // check if permitted to add to each bucket
      boolean inShLaRaBsb = false;
      boolean inLaRaSwBsb = false;
      boolean inLaRaBsb = false;
      boolean inShRaBsb = false;
      boolean inShBsb = false;
      boolean inRaBsb = false;
      // SB joins every bucket and SW only the swap bucket; any kind besides SH, SW, RAS, LA and SB
      // stops construction.
      switch (t) {
      case SH: 
        inShLaRaBsb = true;
        inShRaBsb = true;
        inShBsb = true;
        break;
      case SW:
        inLaRaSwBsb = true;
        break;
      case RAS:
        inShLaRaBsb = true;
        inLaRaSwBsb = true;
        inLaRaBsb = true;
        inShRaBsb = true;
        inRaBsb = true;
        break;
      case LA:
        inShLaRaBsb = true;
        inLaRaSwBsb = true;
        inLaRaBsb = true;
        break;
      case SB:
        inShLaRaBsb = true;
        inLaRaSwBsb = true;
        inLaRaBsb = true;
        inShRaBsb = true;
        inShBsb = true;
        inRaBsb = true;
        break;
      default: throw new Error ("this shouldn't happen");
      }
      
      if (inShLaRaBsb)
        SH_LA_RA_BSB[idxShLaRaBsb++] = id;
      if (inLaRaSwBsb)
        LA_RA_SW_BSB[idxLaRaSwBsb++] = id;
      if (inLaRaBsb)
        LA_RA_BSB[idxLaRaBsb++] = id;
      if (inShRaBsb)
        SH_RA_BSB[idxShRaBsb++] = id;
      if (inShBsb)
        SH_BSB[idxShBsb++] = id;
      if (inRaBsb)
        RA_BSB[idxRaBsb++] = id;
    }
    // A second SH, SW or SB would already have overflowed an array above; a missing one leaves an
    // index short, and this check catches that.
    if (!(idxShLaRaSwBsb == SH_LA_RA_SW_BSB.length
        && idxShLaRaBsb == SH_LA_RA_BSB.length
        && idxLaRaSwBsb == LA_RA_SW_BSB.length
        && idxLaRaBsb == LA_RA_BSB.length
        && idxShRaBsb == SH_RA_BSB.length
        && idxShBsb == SH_BSB.length
        && idxRaBsb == RA_BSB.length
        ))
      throw new Error ("length mismatch");
  }



  @Override
  public int[] getAllowedTransitions (State s, Instance inst) {
    boolean twoItemsOnStack = (s.tail != null);
    // A blocked shift with a single stacked item would leave nothing to do, so it is treated as an
    // invalid state.
    boolean shiftBlocked = s.isBlockedForShift ();
    if (shiftBlocked && !twoItemsOnStack)
      throw new Error (
          "Shift is blocked but there is only one item on stack. Doesn't make sense.");
    boolean canBSB = s.sbPermissible ();

    // With one stacked item, shift is the only move, joined by SB when permitted.
    if (!twoItemsOnStack) {
      if (canBSB)
        return SH_BSB;
      return SH;
    }

    boolean canLeftArc = s.tail.s0 != 0; // < not possible to left arc on doc
                                         // root
    boolean canSwap = s.tail.s0 < s.s0 && canLeftArc; // can swap on docroot?!
    // A blocked shift suppresses shift even when input remains.
    boolean canShift = s.buf.get (0) > 0 && !shiftBlocked;
    
    // Example: stack top 5 over 3, buffer front 7, SB permitted, shift not blocked gives all three
    // flags true and SH_LA_RA_SW_BSB.
    if (canBSB) {
      if (canLeftArc && canSwap && canShift)
        return SH_LA_RA_SW_BSB;
      if (canLeftArc && canSwap)
        return LA_RA_SW_BSB;
      if (canLeftArc && canShift)
        return SH_LA_RA_BSB;
      if (canSwap && canShift)
        throw new Error (
            "this cannot happen SINCE canSwap but not canLeftArc");
      if (canSwap)
        throw new Error (
            "this cannot happen SINCE canSwap but not canLeftArc");
      if (canLeftArc)
        return LA_RA_BSB;
      if (canShift)
        return SH_RA_BSB;
      return RA_BSB;
    } else {
      if (canLeftArc && canSwap && canShift)
        return SH_SW_LA_RA;
      if (canLeftArc && canShift)
        return SH_LA_RA;
      if (canSwap && canShift)
        throw new Error (
            "this cannot happen SINCE canSwap but not canLeftArc");
      if (canLeftArc && canSwap)
        return SW_LA_RA;
      if (canSwap)
        throw new Error (
            "this cannot happen SINCE canSwap but not canLeftArc");
      if (canLeftArc)
        return LA_RA;
      if (canShift)
        return SH_RA;
      return RA;
    }
  }
  @Override
  public boolean isPOSFiltered () {
    return false;
  }
  
}
