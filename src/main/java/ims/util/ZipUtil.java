package ims.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Model files are zip files holding serialized objects and text entries.
 */
public class ZipUtil {

	public static ZipOutputStream openZOS(File f) throws IOException {
		return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
	}

	/**
	 * Writes o serialized as the entry; the zip stream stays open for further entries.
	 */
	public static void writeObjectAsZipEntry(ZipOutputStream zos, String entry, Object o) throws IOException {
		zos.putNextEntry(new ZipEntry(entry));
		ObjectOutputStream oos = new ObjectOutputStream(zos);
		oos.writeObject(o);
		oos.flush();
		zos.closeEntry();
	}

	/**
	 * A UTF-8 text entry with one newline-terminated line per element.
	 */
	public static void writeStringTXT(ZipOutputStream zos, String entry, List<String> lines) throws IOException {
		zos.putNextEntry(new ZipEntry(entry));
		for (String l : lines)
			zos.write((l + "\n").getBytes(StandardCharsets.UTF_8));
		zos.closeEntry();
	}

	public static <T> T loadObjectFromEntry(String entry, File zip, Class<T> cls) throws IOException, ClassNotFoundException {
		try (ZipFile zf = new ZipFile(zip)) {
			ZipEntry e = zf.getEntry(entry);
			if (e == null)
				throw new IOException("No entry " + entry + " in " + zip);
			try (ObjectInputStream ois = new ObjectInputStream(zf.getInputStream(e))) {
				return cls.cast(ois.readObject());
			}
		}
	}
}
