/*
 * Writes sentences in their tabbed text form as UTF-8, gzip-compressed when the file name ends in
 * ".gz". Each sentence is followed by a blank line, which is the separator TabbedReader splits on.
 */
package ims.io;

import ims.data.ISentence;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class TabbedWriter implements SentenceWriter {

	private final BufferedWriter out;

	public TabbedWriter(File output) throws IOException {
		OutputStream os = new FileOutputStream(output);
		if (output.toString().endsWith(".gz")) {
			os = new GZIPOutputStream(os);
		}
		out = new BufferedWriter(new OutputStreamWriter(os, "utf8"));
	}

	public void write(ISentence s) throws IOException {
		out.write(s.getTabbedToString());
		out.newLine();
		out.newLine();
		// The flush after every sentence pushes it out of this writer's buffer at once, at a cost
		// on each write.
		out.flush();
	}

	public void close() throws IOException {
		// Closing also finishes the gzip stream, so a .gz file needs this call to get its trailer.
		out.close();
	}

}
