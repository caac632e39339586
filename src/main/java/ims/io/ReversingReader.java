package ims.io;

import ims.data.ISentence;

import java.util.Iterator;
import java.util.stream.StreamSupport;

/**
 * Yields every sentence of the wrapped reader reversed (ISentence.reverse()), lazily and afresh
 * on every iterator() call.
 */
public class ReversingReader<T extends ISentence> extends AbstractReader<T> {

	private final SentenceReader<T> reader;

	private ReversingReader(SentenceReader<T> reader) {
		this.reader = reader;
	}

	public static <T extends ISentence> SentenceReader<T> createReader(SentenceReader<T> r) {
		return new ReversingReader<>(r);
	}

	/**
	 * Every sentence class returns its own class from reverse(), so the cast holds.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return StreamSupport.stream(reader.spliterator(), false).map(s -> (T) s.reverse()).iterator();
	}
}
