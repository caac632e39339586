package ims.trans.transitions;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.DeterministicModelOracle;
import ims.oracle.IOracle;
import ims.trans.Options;

import java.util.List;

public class TransitionFilterFactory {
  /**
   * A model oracle rebuilds the filter kind of its gold model over symTab; any other oracle gets
   * the default filter, with swap if it handles non-projective trees.
   */
  public static ITransitionFilter getTransitionFilter (SymbolTable symTab, List<Instance> instances, Options options, IOracle oracle) {
    if (oracle instanceof DeterministicModelOracle)
      return ((DeterministicModelOracle) oracle).getTransitionFilter (symTab, instances);
    return getTransitionFilter (symTab, instances, false, oracle.canDoNonProj ());
  }

  /**
   * No filter restricts arcs by POS, so instances is unused and posFiltered must be false.
   */
  public static ITransitionFilter getTransitionFilter (SymbolTable symTab, List<Instance> instances, boolean posFiltered, boolean nonProj) {
    if (posFiltered)
      throw new Error ("no POS-filtered transition filter exists");
    if (nonProj)
      return new DefaultArcStandardSwapTransitionFilter (symTab);
    return new DefaultArcStandardTransitionFilter (symTab);
  }
}
