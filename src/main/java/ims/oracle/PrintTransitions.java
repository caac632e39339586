/*
 * Prints the oracle's canonical transition sequence for each of the first options.count training
 * sentences, one comma-separated line per sentence, built from the gold heads, the gold labels and
 * the labeled option.
 */
package ims.oracle;

import ims.data.ISentence;
import ims.io.NonProjDiscardingReader;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.trans.Options;
import ims.util.Util;

import java.io.IOException;
import java.util.List;

public class PrintTransitions {

  public static void main(String[] args) throws IOException {
    Options options = new Options(args);
    // Switches off the error messages PlotOracleLattice prints to standard error.
    PlotOracleLattice.VERBOSE_ERRORS = false;
    
    SentenceReader<?> reader = ReaderWriterFactory.getTrainReader(options);
    if (options.discardNonProj)
      reader = NonProjDiscardingReader.createReader(reader);
    
    IOracle oracle = OracleFactory.getVanillaOracle(options.oracle, options.transitionSystem);
    int i = 0;
    for (ISentence s : reader) {
      // Checked before anything is read, so a count of zero prints nothing.
      if (i >= options.count)
        break;
      int[] head = s.getGoldHeads();
      String[] lbl = s.getGoldLabels();
      List<String> seq = oracle.getCanonicalSequence(head,lbl,options.labeled);
      System.out.println(Util.joinStrings(seq, ","));
      i++;
    }
  }

}
