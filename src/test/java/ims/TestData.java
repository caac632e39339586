package ims;

import ims.trans.Test;
import ims.trans.Train;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * Small shared test data: four sentences, of which only the second is non-projective (its arc
 * 2 -> 5 spans token 3, the head of 2; counted as a right arc).
 */
public class TestData {

	public static final String CONLL06 = ""
			+ "1\tThe\tthe\tDT\tDT\t_\t2\tdet\t_\t_\n"
			+ "2\tdog\tdog\tNN\tNN\tNum=Sg|X=1\t3\tnsubj\t_\t_\n"
			+ "3\tbarks\tbark\tVB\tVBZ\t_\t0\troot\t_\t_\n\n"
			+ "1\tA\ta\tDT\tDT\t_\t2\tdet\t_\t_\n"
			+ "2\thearing\thearing\tNN\tNN\t_\t3\tnsubj\t_\t_\n"
			+ "3\tis\tbe\tVB\tVBZ\t_\t0\troot\t_\t_\n"
			+ "4\ttoday\ttoday\tNN\tNN\t_\t3\ttmod\t_\t_\n"
			+ "5\ton\ton\tIN\tIN\t_\t2\tprep\t_\t_\n\n"
			+ "1\tHi\thi\tUH\tUH\t_\t0\troot\t_\t_\n\n"
			+ "1\tShe\tshe\tPR\tPRP\t_\t2\tnsubj\t_\t_\n"
			+ "2\tsaw\tsee\tVB\tVBD\t_\t0\troot\t_\t_\n"
			+ "3\thim\the\tPR\tPRP\t_\t2\tdobj\t_\t_\n"
			+ "4\tyesterday\tyesterday\tNN\tNN\t_\t2\ttmod\t_\t_\n\n";

	/**
	 * The same sentences in CoNLL09: the tree in HEAD/DEPREL, PHEAD/PDEPREL "_", and one APRED
	 * column.
	 */
	public static final String CONLL09 = CONLL06.replaceAll(
			"(?m)^(\\S+)\t(\\S+)\t(\\S+)\t\\S+\t(\\S+)\t(\\S+)\t(\\S+)\t(\\S+)\t_\t_$",
			"$1\t$2\t$3\t$3\t$4\t$4\t$5\t$5\t$6\t_\t$7\t_\t_\t_\t_");

	/**
	 * CoNLL-X lines from tokens "form tag head label", numbered from 1.
	 */
	public static String conll(String... toks) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < toks.length; i++) {
			String[] c = toks[i].split(" ");
			sb.append(i + 1).append('\t').append(c[0]).append("\t_\t").append(c[1]).append('\t').append(c[1])
					.append("\t_\t").append(c[2]).append('\t').append(c[3]).append("\t_\t_\n");
		}
		return sb.toString();
	}

	/**
	 * Runs Train.main or Test.main and returns what it printed on stdout and stderr.
	 */
	public static String runMain(boolean train, String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(b, true, "UTF-8");
		System.setOut(p);
		System.setErr(p);
		try {
			if (train)
				Train.main(args);
			else
				Test.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return b.toString("UTF-8");
	}

	public static File write(TemporaryFolder tmp, String name, String content) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
