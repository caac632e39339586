/*
 * Copies every training sentence that NonProjDiscardingReader yields to the output file,
 * unchanged, as tabbed blocks.
 */
package ims.io;

import ims.data.ISentence;
import ims.trans.Options;

import java.io.IOException;

public class TakeProjSen {
	
	public static void main(String[] args) throws IOException {
		Options options = new Options(args);
		
		Iterable<? extends ISentence> reader = NonProjDiscardingReader.createReader(ReaderWriterFactory
				.getReader(options.train, Options.format.sentenceClass));
		TabbedWriter writer = ReaderWriterFactory.getWriter(options.out);

		for (ISentence s : reader) {
			writer.write(s);
		}
		// Closing flushes the output and, for a .gz file, finishes the stream.
		writer.close();	
	}

}
