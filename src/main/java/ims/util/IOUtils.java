package ims.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Opening readers and writers. Files whose name ends in ".gz" are gzip-compressed, and text is
 * UTF-8, as in TabbedWriter.
 */
public class IOUtils {

	/**
	 * Throws no checked exception: an IOException, such as a missing file, becomes an
	 * UncheckedIOException.
	 */
	public static BufferedReader getBufferedReader(File f) {
		try {
			return getBufferedReader(f, "UTF-8", f.getName().endsWith(".gz"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static BufferedReader getBufferedReader(File f, String encoding, boolean gzipped) throws IOException {
		InputStream is = new FileInputStream(f);
		if (gzipped)
			is = new GZIPInputStream(is);
		return new BufferedReader(new InputStreamReader(is, encoding));
	}

	/**
	 * All lines in order; closes the reader.
	 */
	public static List<String> slurpLines(BufferedReader r) throws IOException {
		List<String> l = new ArrayList<>();
		try (BufferedReader br = r) {
			String line;
			while ((line = br.readLine()) != null)
				l.add(line);
		}
		return l;
	}

	public static BufferedReader getSTDINBufferedReader() {
		return new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	}

	public static BufferedWriter getBufferedWriter(File f) throws IOException {
		OutputStream os = new FileOutputStream(f);
		if (f.getName().endsWith(".gz"))
			os = new GZIPOutputStream(os);
		return new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
	}

	/**
	 * Creates the parent directory of a file-name prefix such as "out/dot/sent"; false only if it
	 * does not exist and cannot be created.
	 */
	public static boolean createParentFolderIfNecessary(String pathPrefix) {
		File parent = new File(pathPrefix).getAbsoluteFile().getParentFile();
		return parent == null || parent.isDirectory() || parent.mkdirs();
	}
}
