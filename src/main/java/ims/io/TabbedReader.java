/*
 * Reads a text file of sentence blocks lazily, one parsed sentence per iteration step. Each call
 * to iterator() opens a fresh reader and wraps it in an inner iterator that holds one sentence
 * ahead. readNext gathers lines up to a blank line or the end of input, numbers sentences from 0
 * in read order, and passes the lines to lines2Sentence, which chooses the parser from the
 * requested sentence class. At the end of input the reader is closed and null marks exhaustion.
 */
package ims.io;

import ims.data.CoNLL06Sentence;
import ims.data.CoNLL09Sentence;
import ims.data.ISentence;
import ims.data.NBestCoNLL09Sentence;
import ims.data.StagStackSentence;
import ims.util.AbstractSingleItemBufferedIterator;
import ims.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabbedReader<T extends ISentence> extends AbstractReader<T> {
	private final File input;
	private final Class<T> sentenceClass;

	public TabbedReader(File input, final Class<T> sentenceClass) {
		this.input = input;
		this.sentenceClass = sentenceClass;
	}

	public Iterator<T> iterator() {
		BufferedReader br = IOUtils.getBufferedReader(input);
		try {
			return new TabbedSentenceIterator(br);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println();
			System.err.println();
			System.err.println();
			System.err.println("Caught exception when initializing sentence iterator -- ?wrong input format?");
		}
		// Reached only when building the iterator threw; any such failure becomes an Error naming
		// the file.
		throw new Error("could not read " + input);
	}

	class TabbedSentenceIterator extends AbstractSingleItemBufferedIterator<T> {
		private final BufferedReader br;
		/**
		 * Counter per iterator, so every new iteration numbers its sentences from 0 again.
		 */
		int sId = 0;

		TabbedSentenceIterator(BufferedReader br) throws IOException {
			this.br = br;
			// The first sentence is read here, so a malformed opening block already fails inside
			// iterator().
			super.initSetNext(init());
		}

		@Override
		protected T readNext() throws IOException {
			List<String> lines = new ArrayList<>();
			String line;

			// a sentence ends at the end of input or at a blank line; blank lines before it are skipped
			while ((line = br.readLine()) != null && (lines.isEmpty() || !line.matches("^\\s*$"))) {
				// Example: lines "", "a", "b", "", "c" give [a, b] first, because the leading
				// blank is skipped while lines is empty and the blank after b ends the loop; the
				// next call gives [c], and the call after that gives null.
				if (!line.matches("^\\s*$"))
					lines.add(line);
			}

			// An empty line list means end of input, which also closes the reader.
			if (lines.isEmpty()) {
				// reader is done
				br.close();
				return null;
			} else {
				return lines2Sentence(lines, sId++, sentenceClass);
			}
		}

		@Override
		protected T init() throws IOException {
			return readNext();
		}
	}

	/**
	 * The parser is chosen by exact class identity, so a subclass of a listed class falls through
	 * to the "unknown format" Error.
	 */
	public static <T extends ISentence> T lines2Sentence(List<String> lines, int sId, final Class<T> sentenceClass) throws Error {
		ISentence s;

		if (sentenceClass == CoNLL06Sentence.class) {
			s = CoNLL06Sentence.lines2Sentence(lines, sId);
		} else if (sentenceClass == CoNLL09Sentence.class) {
			s = CoNLL09Sentence.lines2Sentence(lines, sId);
		} else if (sentenceClass == StagStackSentence.class) {
			s = StagStackSentence.lines2Sentence(lines, sId);
		} else if (sentenceClass == NBestCoNLL09Sentence.class) {
			s = NBestCoNLL09Sentence.lines2Sentence(lines, sId);
		} else {
			throw new Error("unknown format");
		}

		@SuppressWarnings("unchecked") T ret = (T) s;
		return ret;
	}

}
