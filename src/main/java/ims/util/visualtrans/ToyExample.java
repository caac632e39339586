/*
 * Writes one PNG per step of a fixed transition sequence over a five-token example with token 0 as
 * root, so the images show the tree growing. An image is rendered before each transition and one
 * more after the last, giving nine files.
 */
package ims.util.visualtrans;

import com.googlecode.whatswrong.NLPInstance;

import ims.oracle.Configuration;
import ims.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;

public class ToyExample {

	public static void main(String[] args) throws IOException {
		// forms goes from 1..n, zero is root
		// x means unattached
		
		/*
			c
			|
			b
			^
		R-> |
		  / | \
		 /  v  \
		a   d   x
		   
		 */
		
		String[] forms = new String[] { "R", "a", "b", "c", "d" };
		String[] ops = new String[] { "sh", "sh", "la", "sh", "ras", "sh", "ras", "ras" };
		Configuration c = new Configuration(new int[forms.length]);
		WhatsWrongExport export = new WhatsWrongExport();
		String outPrefix = "./foo-test";
		for(int o = 0; o < ops.length; ++o)
		{
			makeImage(forms, c, export, outPrefix, o);
			// Names are upper-cased to match the TR constants; valueOf throws on a name that is
			// not one.
			c.applyTR(Configuration.TR.valueOf(ops[o].toUpperCase()));
		}
		makeImage(forms, c, export, outPrefix, ops.length);
	}

	private static void makeImage(String[] forms, Configuration c, WhatsWrongExport export, String outPrefix, int o) throws IOException {
		// The step number, passed through Util.padZerosFront with width argument 4, goes into the
		// file name after the prefix.
		FileOutputStream fos = new FileOutputStream(outPrefix + "." + Util.padZerosFront(4, o) + ".png");
		NLPInstance nlpInstance = WhatsWrongExport.getNLPInstance(forms, c.getPredHeads(), true, null);
		export.exportToPNG(fos, nlpInstance, 1.0);
		fos.close();
	}

}
