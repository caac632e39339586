/*
 * Copies every sentence of the training file, parsed in the configured format, to the output file
 * in TabbedWriter's tabbed form.
 */
package ims.io;

import ims.data.ISentence;
import ims.trans.Options;

import java.io.IOException;

public class TestIO {
	
	public static void main(String[] args) throws IOException {
		Options options = new Options(args);
		
		SentenceReader<?> reader = ReaderWriterFactory.getReader(options.train, Options.format.sentenceClass);
		TabbedWriter writer = ReaderWriterFactory.getWriter(options.out);
		
		for(ISentence s : reader) {
			writer.write(s);
		}
		
		writer.close();
	}

}
