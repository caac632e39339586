/*
 * Reports training sentences whose ArcSNewSwap canonical sequence swaps after the buffer has once
 * become empty. Each sequence is replayed on a configuration built from the gold heads, and
 * sentences are numbered from 1 in reader order.
 */
package ims.trans.util;

import ims.data.ISentence;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.oracle.Configuration;
import ims.oracle.IOracle;
import ims.oracle.MinimalConfiguration;
import ims.oracle.OracleFactory;
import ims.trans.Options;

import java.util.List;

public class XX {
	public static void main(String[] args) {
		Options options = new Options(args);
		SentenceReader<?> reader = ReaderWriterFactory.getTrainReader(options);
		IOracle o = OracleFactory.getStaticOracle(Options.TransitionSystem.ArcSNewSwap);
		int i = 1;
		for (ISentence s : reader) {
			List<String> trs = o.getCanonicalSequence(s, false);
			MinimalConfiguration mc = new MinimalConfiguration(s.getGoldHeads());
			boolean seenEmpty = false;
			for (String q : trs) {
				Configuration.TR t = Configuration.TR.fromString(q);
				if (seenEmpty && t == Configuration.TR.SW) System.out.println("Happens in S" + i);
				
				mc.applyTR(t);
				// The flag is set after the transition is applied, so a swap counts only when it
				// comes after the step that emptied the buffer.
				if (mc.bufferSize() == 0) seenEmpty = true;
			}
			i++;
		}
	}
}
