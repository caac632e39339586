/*
 * Copies the sentences whose length is at most options.maxLength to the output file. It then
 * prints to stderr the total count and the share kept as a percentage.
 */
package ims.io;

import ims.data.ISentence;
import ims.trans.Options;

import java.io.IOException;

public class TakeSenLength {

	public static void main(String[] args) throws IOException {

		int total = 0;
		int kept = 0;

		Options options = new Options(args);

		Iterable<? extends ISentence> reader = ReaderWriterFactory.getReader(options.train, Options.format);
		TabbedWriter writer = ReaderWriterFactory.getWriter(options.out);

		for (ISentence s : reader) {
			total++;

			if (s.getLength() <= options.maxLength) {
				kept++;
				writer.write(s);
			}
		}

		writer.close();

		System.err.println("Total: " + total);
		// With no input sentences, total is 0 and the double division prints NaN instead of
		// throwing.
		System.err.printf("Kept:  %d  (%.3f%%)\n", kept, 100.0 * kept / total);

	}
}
