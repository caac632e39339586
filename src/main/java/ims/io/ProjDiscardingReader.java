package ims.io;

import ims.data.ISentence;
import ims.util.NonProjInfo;

import java.util.Iterator;
import java.util.stream.StreamSupport;

/**
 * Yields only the non-projective sentences (by gold heads) of the wrapped reader, lazily and
 * afresh on every iterator() call.
 */
public class ProjDiscardingReader<T extends ISentence> extends AbstractReader<T> {

	private final SentenceReader<T> reader;

	private ProjDiscardingReader(SentenceReader<T> reader) {
		this.reader = reader;
	}

	public static <T extends ISentence> SentenceReader<T> createReader(SentenceReader<T> r) {
		return new ProjDiscardingReader<>(r);
	}

	public Iterator<T> iterator() {
		return StreamSupport.stream(reader.spliterator(), false)
				.filter(s -> !NonProjInfo.isProjectiveSentence(s.getGoldHeads())).iterator();
	}
}
