/*
 * Reads blank-line-separated blocks of lines from standard input as UTF-8, shuffles the blocks
 * with a seeded Random, and writes them to standard output, each followed by one empty line. The
 * seed is fixed unless given as the first argument, so equal input and seed give equal output.
 */
package ims.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ShuffleSentences {

	public static void main(String[] args) throws Exception {
		long seed = 53401529811412711L;
		if(args.length > 0)
			seed = Long.parseLong(args[0]);
		Random rnd = new Random(seed);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "utf8")); 
		
		List<List<String>> sentences = new ArrayList<List<String>>();
		List<String> sent = new ArrayList<String>();
		String line;
		while((line = reader.readLine()) != null) {
			// A line of only whitespace ends a block; consecutive blank lines add empty blocks,
			// which print as extra empty lines.
			if(line.matches("^\\s*$")) {
				sentences.add(sent);
				sent = new ArrayList<String>();
			} else {
				sent.add(line);
			}
		}
		// keep the last sentence when the input does not end with a blank line
		if(!sent.isEmpty())
			sentences.add(sent);
		reader.close();
		
		Collections.shuffle(sentences, rnd);
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(System.out, "utf8")); 
		for(List<String> s : sentences) {
			for(String l : s) {
				writer.write(l);
				writer.newLine();
			}
			writer.newLine();
		}
		writer.close();
	}

}
