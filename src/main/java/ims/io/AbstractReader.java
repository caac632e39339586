package ims.io;

import ims.data.ISentence;

/**
 * Base class of the sentence readers.
 */
public abstract class AbstractReader<T extends ISentence> implements SentenceReader<T> {
}
