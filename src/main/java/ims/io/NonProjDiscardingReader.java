package ims.io;

import ims.data.ISentence;
import ims.util.NonProjInfo;

import java.util.Iterator;
import java.util.stream.StreamSupport;

/**
 * Yields only the projective sentences (by gold heads) of the wrapped reader, lazily and afresh
 * on every iterator() call.
 */
public class NonProjDiscardingReader<T extends ISentence> extends AbstractReader<T> {

	private final SentenceReader<T> reader;

	private NonProjDiscardingReader(SentenceReader<T> reader) {
		this.reader = reader;
	}

	public static <T extends ISentence> SentenceReader<T> createReader(SentenceReader<T> r) {
		return new NonProjDiscardingReader<>(r);
	}

	public Iterator<T> iterator() {
		return StreamSupport.stream(reader.spliterator(), false)
				.filter(s -> NonProjInfo.isProjectiveSentence(s.getGoldHeads())).iterator();
	}
}
