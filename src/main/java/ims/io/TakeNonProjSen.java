/*
 * Command-line filter that copies training sentences, read through ProjDiscardingReader, to the
 * output file. It keeps only the sentences whose counts of non-projective arcs match the limits
 * set in the options.
 */
package ims.io;

import ims.data.ISentence;
import ims.trans.Options;
import ims.util.NonProjInfo;

import java.io.IOException;

public class TakeNonProjSen {

	public static void main(String[] args) throws IOException {
		Options options = new Options(args);

		SentenceReader<?> reader = ProjDiscardingReader.createReader(ReaderWriterFactory
				.getReader(options.train, Options.format.sentenceClass));
		TabbedWriter writer = ReaderWriterFactory.getWriter(options.out);

		for (ISentence s : reader) {
			int[] head = s.getGoldHeads();
			NonProjInfo proj = new NonProjInfo(head);

			int left = 0, right = 0;
			// Non-projective arcs are counted by where the head lies: a head left of its dependent
			// counts as right, otherwise as left, e.g. head 2 with dependent 5 adds to right.
			for (int dep = 1; dep < head.length; dep++)
				if (proj.isNonProjectiveEdge[dep]) {
					if (head[dep] < dep)
						right++;
					else
						left++;

				}

			// A limit of 0 or less turns its test off; a positive limit keeps only exact matches.
			if (options.keepNonProjArcCount > 0 && proj.totalNonProjArcs != options.keepNonProjArcCount)
				continue;
			if (options.left > 0 && left != options.left)
				continue;
			if (options.right > 0 && right != options.right)
				continue;

			writer.write(s);
		}
		writer.close();
	}
}
