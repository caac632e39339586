package ims.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that reads one item ahead; null marks the end. The constructor does nothing, so a
 * subclass sets up its source first and then calls initSetNext(init()).
 */
public abstract class AbstractSingleItemBufferedIterator<T> implements Iterator<T> {

	private T next;

	protected void initSetNext(T first) {
		next = first;
	}

	protected abstract T readNext() throws IOException;

	protected abstract T init() throws IOException;

	public boolean hasNext() {
		return next != null;
	}

	public T next() {
		if (next == null)
			throw new NoSuchElementException();
		T r = next;
		try {
			next = readNext();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return r;
	}
}
