/*
 * Learns from training instances which dependency labels occur between each head POS and dependent
 * POS, and permits only those. The constructor walks every gold arc, gathering a sorted label set
 * per (head tag, dependent tag) pair and a count per label, then copies the sets into a dense
 * array indexed by the two tags. A pair never seen in training falls back to a one-element array
 * holding the label that was most frequent overall.
 */
package ims.trans.labelfilter;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.util.IntPair;
import ims.util.MutableInt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PosBasedLabelFilter implements ILabelFilter {
  private static final long serialVersionUID = -1697977668410159330L;

  /**
   * Indexed [headPos][depPos]; an entry stays null where the pair never occurred, and entries are
   * in ascending id order because they come from TreeSets.
   */
  final int[][][] labels;

  final int[] defaultLabel;

  /**
   * With no arcs in the instances the frequency list is empty, and taking its first entry throws.
   */
  public PosBasedLabelFilter (SymbolTable symTab, List<Instance> instances) {
    Map<IntPair, Set<Integer>> seen = new HashMap<IntPair, Set<Integer>> ();
    Map<Integer, MutableInt> lblCounts = new TreeMap<Integer, MutableInt> ();
    int maxPos = 0;

    // collect seen labels per POS pair
    for (Instance is : instances) {
      // Token 0 is skipped as a dependent; each other token contributes its gold head's tag, its
      // own tag and its gold label.
      for (int dep = 1; dep < is.tag.length; dep++) {
        final int hPos = is.tag[is.head[dep]];
        final int dPos = is.tag[dep];
        final int lbl = is.lbl[dep];
        MutableInt.incrementMapValue (lblCounts, lbl);
        addLabel (seen, hPos, dPos, lbl);
        // The largest tag seen as head or dependent sizes both dimensions of the array.
        maxPos = Math.max (maxPos, Math.max (hPos, dPos));
      }
    }

    // copy into datastructure
    labels = new int[maxPos + 1][maxPos + 1][];
    for (Map.Entry<IntPair, Set<Integer>> e : seen.entrySet()) {
      IntPair ip = e.getKey ();
      int hPos = ip.i1;
      int dPos = ip.i2;
      Set<Integer> s = e.getValue ();
      labels[hPos][dPos] = new int[s.size ()];
      int q = 0;
      for (Integer i : s)
        labels[hPos][dPos][q++] = i;
    }

    // default case
    defaultLabel = new int[] { MutableInt.getEntriesSortedByFrequencyDescending (lblCounts).get (0).getKey () };
  }

  private void addLabel (Map<IntPair, Set<Integer>> seen, int hPos, int dPos, int lbl) {
    IntPair ip = IntPair.intPairPool.get (hPos, dPos);
    Set<Integer> s = seen.get (ip);
    if (s == null) {
      s = new TreeSet<Integer> ();
      seen.put (ip, s);
    }
    s.add (lbl);
  }

  /**
   * Example: if training only had NN heads over DT dependents labelled NMOD, a query for (NN, DT)
   * returns [NMOD], while (VB, DT) returns the single most frequent label.
   */
  public int[] getAllowedLabels (int head, int dep, Instance is) {
    final int hPos = is.tag[head];
    final int dPos = is.tag[dep];
    int[] r = labels[hPos][dPos];
    if (r == null)
      return defaultLabel;
    return r;
  }
}
