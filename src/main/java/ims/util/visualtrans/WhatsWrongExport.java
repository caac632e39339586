/*
 * Draws dependency trees with the What's Wrong With My NLP renderer and writes them as PNG
 * images. getNLPInstance turns token forms, head indices and edge types into an instance, and
 * exportToPNG renders it once to measure, then again at the given scale onto a white image.
 * Edge types containing depRED, depBLUE or depPURPLE are drawn in those colours, others black.
 */
package ims.util.visualtrans;

import com.googlecode.whatswrong.NLPInstance;
import com.googlecode.whatswrong.SingleSentenceRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class WhatsWrongExport {

	static final int RIGHT_PAD = 4;

	final SingleSentenceRenderer renderer;

	public WhatsWrongExport() {
		renderer = new SingleSentenceRenderer();
		// The renderer matches a colour key as a substring of the edge type, so plain "dep" gets
		// no key: it would match every coloured type.
		renderer.setEdgeTypeColor("depRED", Color.RED);
		renderer.setEdgeTypeColor("depBLUE", Color.BLUE);
		renderer.setEdgeTypeColor("depPURPLE", new Color(128, 0, 128));
	}

	public void setCurved(boolean curved) {
		renderer.setCurved(curved);
	}

	/**
	 * Sets the colour of the flagged arcs, those of type depRED.
	 */
	public void setFlagDepsColor(Color c) {
		renderer.setEdgeTypeColor("depRED", c);
	}

	/**
	 * Builds an instance from tokens[i] and heads[i] (-1 for no head), where depTypes[i] is the
	 * type of the arc into token i, or "dep" for all arcs when depTypes is null. With drawRoot
	 * token 0 is drawn with its arcs; without, token 0 and its arcs are left out and the other
	 * indices move down by one, since the renderer needs token indices from 0 without gaps.
	 */
	public static NLPInstance getNLPInstance(String[] tokens, int[] heads, boolean drawRoot, String[] depTypes) {
		NLPInstance inst = new NLPInstance();
		int off = drawRoot ? 0 : 1;
		for(int i = off; i < tokens.length; ++i)
			inst.addToken().addProperty("Word", tokens[i]);
		for(int d = 1; d < heads.length; ++d)
		{
			if(heads[d] < off) continue;
			// An empty label makes the renderer throw, a space draws nothing.
			inst.addDependency(heads[d] - off, d - off, " ", depTypes == null ? "dep" : depTypes[d]);
		}
		return inst;
	}

	/**
	 * Writes inst as a PNG image to out, scaled by scale; out is left open.
	 */
	public void exportToPNG(OutputStream out, NLPInstance inst, double scale) throws IOException {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = probe.createGraphics();
		Dimension d = renderer.render(inst, g);
		g.dispose();
		// The measured width can end inside the last glyph, which then loses its right edge (a
		// final d looks like a c), so a few pixels are added.
		int w = Math.max(1, (int) Math.ceil((d.width + RIGHT_PAD) * scale));
		int h = Math.max(1, (int) Math.ceil(d.height * scale));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		g = img.createGraphics();
		// The renderer paints no background.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.scale(scale, scale);
		renderer.render(inst, g);
		g.dispose();
		ImageIO.setUseCache(false);
		if(!ImageIO.write(img, "png", out)) throw new IOException("no PNG writer");
	}

}
