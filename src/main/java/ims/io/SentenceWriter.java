/*
 * A closeable sink that takes sentences one at a time through write.
 */
package ims.io;

import ims.data.ISentence;

import java.io.Closeable;
import java.io.IOException;

public interface SentenceWriter extends Closeable {

	void write(ISentence s) throws IOException;

	void close() throws IOException;
}
