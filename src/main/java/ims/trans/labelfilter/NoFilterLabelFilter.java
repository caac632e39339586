/*
 * Allows every known dependency label except <root> for any head-dependent pair, computing the id
 * list once in the constructor.
 */
package ims.trans.labelfilter;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;

public class NoFilterLabelFilter implements ILabelFilter {
  private static final long serialVersionUID = 7466341144410234228L;
  private final int[] labels;

  public NoFilterLabelFilter (SymbolTable symTab) {
    // Two passes over the inverted table: the first counts non-null, non-root labels to size the
    // array, the second fills it in the same order.
    int c = 0;
    String[] lbls = symTab.deprels.getInverted ();
    for (String s : lbls)
      if (s != null && !s.equals ("<root>"))
        c++;
    labels = new int[c];
    int d = 0;
    for (String s : lbls)
      if (s != null && !s.equals ("<root>"))
        labels[d++] = symTab.deprels.lookup (s);
  }

  /**
   * Returns the same array on every call, so a caller that changes it changes the result for all
   * later calls.
   */
  public int[] getAllowedLabels (int head, int dep, Instance is) {
    return labels;
  }


}
