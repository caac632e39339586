/*
 * Shared helpers for transition filters keyed on the POS tags of the top two stack items.
 * countArcs replays each instance's gold transition sequence from its initial state. At every arc
 * transition it records the transition id under the (s0 tag, s1 tag) pair, in separate maps and
 * frequency tables for left and right arcs. register adds an id to a pair's sorted set, and
 * extractTR finds the id of a transition of a given kind.
 */
package ims.trans.transitions;

import ims.data.Instance;
import ims.hotcoref.symbols.StringSymbolMapping;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.trans.State;
import ims.util.IntPair;
import ims.util.MutableInt;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbstractPOSTransitionFilter implements ITransitionFilter {
  private static final long serialVersionUID = 770874534368108703L;

  /**
   * Scans the symbol table from FIRST_ID and returns the id of the first transition of kind tr; a
   * missing kind is an Error.
   */
  protected int extractTR (Configuration.TR tr, SymbolTable symTab) {
    int t = -1;
    for (int i = StringSymbolMapping.FIRST_ID; i < symTab.transition2label.length; i++) {
      ITransition itr = symTab.transition2label[i];
      if (itr.getTR () == tr) {
        t = itr.getId ();
        break;
      }
    }
    if (t == -1)
      throw new Error ("Found no " + tr.toString () + "??? This should not happen.");
    return t;
  }

  /**
   * Pairs come from a shared pool, so equal tag pairs map to one key and their sets merge.
   */
  protected void register (Map<IntPair, Set<Integer>> seenXA, int s0Pos, int s1Pos, int t) {
    IntPair ip = IntPair.intPairPool.get (s0Pos, s1Pos);
    Set<Integer> s = seenXA.get (ip);
    if (s == null) {
      s = new TreeSet<Integer> ();
      seenXA.put (ip, s);
    }
    s.add (t);
  }

  protected int countArcs (SymbolTable symTab, List<Instance> instances, Map<Integer, MutableInt> LAcounts, Map<Integer, MutableInt> RAcounts, Map<IntPair, Set<Integer>> seenLA, Map<IntPair, Set<Integer>> seenRA) {
    int maxPos = 0;
    ITransition[] itr = symTab.transition2label;
    for (Instance is : instances) {
      // A fresh state per instance, advanced by every transition, arc or not, keeps the stack in
      // step with the gold sequence.
      State state = State.getInitialState (is.form.length, true, is.head);
      for (int t : is.transSequence) {
        ITransition trans = itr[t];
        if (trans.isArcTransition ()) {
          int s0 = state.peekStack (0);
          int s1 = state.peekStack (1);
          int s0Pos = is.tag[s0];
          int s1Pos = is.tag[s1];
          maxPos = Math.max (maxPos, Math.max (s0Pos, s1Pos));
          // Left versus right is decided by the basic label's "LA" prefix, not by getTR.
          boolean isLA = trans.getBasicTransitionLabel ().startsWith ("LA");
          if (isLA) {
            MutableInt.incrementMapValue (LAcounts, t);
            register (seenLA, s0Pos, s1Pos, t);
          } else {
            MutableInt.incrementMapValue (RAcounts, t);
            register (seenRA, s0Pos, s1Pos, t);
          }
        }
        state = trans.apply (state, 0d);
      }
    }
    // Largest tag seen at any arc, so arrays indexed by tag need maxPos + 1 slots.
    return maxPos;
  }

  public boolean isPOSFiltered () {
    return false;
  }
}
