package ims.io;

import ims.data.ISentence;
import ims.trans.Options;

import java.io.File;
import java.io.IOException;

/**
 * Creates the readers and writers for tabbed files. Readers open nothing until they are iterated.
 */
public class ReaderWriterFactory {

	public static <T extends ISentence> SentenceReader<T> getReader(File f, Class<T> cls) {
		return new TabbedReader<>(f, cls);
	}

	/**
	 * With reversed, every sentence is reversed as it is read.
	 */
	public static <T extends ISentence> SentenceReader<T> getReader(File f, Class<T> cls, boolean reversed) {
		SentenceReader<T> r = getReader(f, cls);
		return reversed ? ReversingReader.createReader(r) : r;
	}

	public static SentenceReader<?> getReader(File f, Options.Format format) {
		return getReader(f, format.sentenceClass);
	}

	/**
	 * The training file as is: neither discarding nor reversing.
	 */
	public static SentenceReader<?> getTrainReader(Options o) {
		return getReader(o.train, Options.format);
	}

	public static SentenceReader<?> getTestReader(Options o) {
		return getReader(o.test, Options.format);
	}

	public static TabbedWriter getWriter(File f) throws IOException {
		return new TabbedWriter(f);
	}

	/**
	 * With reversed, every sentence is reversed back before it is written.
	 */
	public static SentenceWriter getWriter(File f, boolean reversed) throws IOException {
		return reversed ? new ReversingWriter(getWriter(f)) : getWriter(f);
	}
}
