/*
 * Builds the label filter for the chosen mode; only the POS mode reads training instances, while
 * None needs just the symbol table.
 */
package ims.trans.labelfilter;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;

import java.util.List;

public class LabelFilterFactory {
  public static ILabelFilter getLabelFilter (SymbolTable symTab, List<Instance> instances, LBLFilter lblFilter) {
    switch (lblFilter) {
    case None:
      return new NoFilterLabelFilter (symTab);
    case POS:
      return new PosBasedLabelFilter (symTab, instances);
    default:
      // Reached only for an enum constant that has no case above.
      throw new Error ("not implemented");
    }
  }
}
