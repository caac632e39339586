package ims.io;

import ims.data.ISentence;

/**
 * A source of sentences. Every iterator() call starts a fresh pass, so a reader can be read
 * several times.
 */
public interface SentenceReader<T extends ISentence> extends Iterable<T> {
}
