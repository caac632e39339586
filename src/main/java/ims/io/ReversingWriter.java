package ims.io;

import ims.data.ISentence;

import java.io.IOException;

/**
 * Writes every sentence reversed, so sentences that a ReversingReader reversed, with their
 * predictions, come out in their original token order.
 */
public class ReversingWriter implements SentenceWriter {

	private final SentenceWriter writer;

	public ReversingWriter(SentenceWriter writer) {
		this.writer = writer;
	}

	public void write(ISentence s) throws IOException {
		writer.write(s.reverse());
	}

	public void close() throws IOException {
		writer.close();
	}
}
