/*
 * Keeps the parser configurations reached by transition sequences and renders them as PNG
 * dependency trees through WhatsWrongExport. Configurations are stored under their
 * transition-sequence signature, and applyTr extends a stored one by one transition. getPNG
 * rebuilds a configuration from a signature, colors arcs by the chosen ColorCoding and caches the
 * image bytes under a key that adds the curve and coding options. The cache key leaves out
 * scaleFactor, so changing it empties the cache.
 */
package ims.util.visualtrans;

import com.googlecode.whatswrong.NLPInstance;

import ims.oracle.Configuration;
import ims.util.DisjointSetZeroToN;
import ims.util.DisjointSetZeroToNRankPathComp;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds parse and display state for the current state of the display in the
 * web application. A shallow wrapper for most of the functionality of the
 * {@link WhatsWrongExport} package.
 */

public class ParseContext {

	final WhatsWrongExport wwExport;
	final String[] forms;
	final Map<String, byte[]> imgCache;
	final Map<String, Configuration> configs;
	Configuration.TR[] trs;
	Configuration current;
	
	public enum ColorCoding { None, OnlyLast, OnlyNonProj, LastAndNonProj };
	
	double scaleFactor = 1.0;
	boolean curved;
	ColorCoding cc;
	
	public ParseContext(List<String> tokens, Configuration.TR[] trs, boolean curved, ColorCoding cc) throws IOException {
		wwExport = new WhatsWrongExport();
		wwExport.setCurved(curved);
		wwExport.setFlagDepsColor(Color.RED);
		// Inserts a root token at position 0 of the caller's list, so forms and the initial
		// configuration both have one slot more than the input tokens.
		tokens.add(0, "<root>");
		forms = tokens.toArray(new String[tokens.size()]);
		imgCache = new HashMap<>();
		configs = new HashMap<>();
		current = new Configuration(new int[tokens.size()]);
		String sig = current.getTransitionSeqSignature();
		// The empty configuration is stored under its own signature so applyTr can extend it.
		configs.put(sig, current);
		this.curved = curved;
		this.cc = cc;
		this.trs = trs;
	}

	private String[] getColorCodedDeps(Configuration c, ColorCoding cc, int lastDep) {

		String[] depTypes = new String[c.getPredHeads().length];
		Arrays.fill(depTypes, "dep");
		// With no coding every arc keeps the plain dep type. Otherwise the last arc is marked red
		// unless only non-projective arcs are wanted, and with LastAndNonProj an arc that is both
		// last and non-projective turns purple.
		if(cc == ColorCoding.None) return depTypes;
		if(cc != ColorCoding.OnlyNonProj)
		{
			if(lastDep > 0) depTypes[lastDep] = "depRED";
		}
		if(cc == ColorCoding.OnlyLast) return depTypes;
		List<Integer> np = getNonProjective(c.getPredHeads());
		for(Integer i: np) 
		{
			String color = "depBLUE";
			if(cc == ColorCoding.LastAndNonProj && i == lastDep) color = "depPURPLE";
			depTypes[i] = color;
		}
		return depTypes;
	}
	
	/**
	 * Links each token to its head in a disjoint set, then for each arc checks the tokens strictly
	 * inside its span that share the head's component. Following heads upward from such a token,
	 * reaching an unattached token outside the span before the head or dependent marks the arc
	 * non-projective.
	 */
	private List<Integer> getNonProjective(int[] predHeads) {
		DisjointSetZeroToN components = new DisjointSetZeroToNRankPathComp(predHeads.length);
		for(int i = 1; i < predHeads.length; ++i) if(predHeads[i] >= 0) components.union(predHeads[i], i);
		List<Integer> r = new ArrayList<>();
		for(int dep = 1; dep < predHeads.length; ++dep)
		{
			if(predHeads[dep] == -1) continue;
			int head = predHeads[dep];
			boolean projective = true;
			int min = Math.min(head, dep);
			int max = Math.max(head, dep);
			for(int btw = min+1; btw < max; ++btw) {
				if(components.find(btw) != components.find(head)) continue;
				for(int c = btw; c != -1 && c != min && c != max; c = predHeads[c])
				{
					if(predHeads[c] == -1 && (c < min || c > max)) {
						projective = false;
						break;
					}
				}
			}
			if(!projective) r.add(dep);
		}
		return r;
	}

	private String getPNGSig(String stateSig, boolean curved, ColorCoding cc) {
		// For state sig abc, curved, OnlyLast this gives abc+C+OnlyLast, and the state part ends
		// at the first plus sign.
		return stateSig + "+" + (curved ? "C" : "S") + "+" + cc.toString();
	}
	private byte[] renderConfig(Configuration c, String[] depTypes) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		NLPInstance inst = WhatsWrongExport.getNLPInstance(forms, c.getPredHeads(), true, depTypes);
		wwExport.exportToPNG(baos, inst, scaleFactor);
		return baos.toByteArray();
	}

	public byte[] getPNG(String stateSig, boolean curved, ColorCoding cc) throws IOException {
		String pngSig = getPNGSig(stateSig, curved, cc);
		byte[] r = imgCache.get(pngSig);
		if(r == null) {
			// build config and apply sequence:
			setCurved(curved);
			r = applyActionsAndRender(pngSig, cc);
			imgCache.put(pngSig, r);
		}
		return r;
	}

	private byte[] applyActionsAndRender(String sig, ColorCoding cc) throws IOException {
		Configuration c = new Configuration(new int[forms.length]);
		int lastDep = -1;
		// Index 0 of the signature is skipped; each following character up to the first plus sign
		// names a transition through k2TRLookup.
		for(int i = 1; i < sig.length(); ++i)
		{
			char ch = sig.charAt(i);
			if(ch == '+') break;
			Configuration.TR tr = VisualizationServlet.k2TRLookup.get(Character.toString(ch));
			// When the next character is the plus sign this is the last transition, and its
			// flagged dependent is read before the transition is applied.
			char ch2 = sig.charAt(i+1);
			if(ch2 == '+')
			{
				lastDep = getToFlag(tr, c);
			}
			c.applyTR(tr);
		}
		
		String[] depTypes = getColorCodedDeps(c, cc, lastDep);
		return renderConfig(c, depTypes);
	}

	/**
	 * lastSig must already be stored, since a cache miss copies that configuration; the copy is
	 * then stored under its own computed signature.
	 */
	public void applyTr(Configuration.TR tr, String lastSig) throws IOException {
		String newSig = lastSig  + tr.k;
		Configuration c = configs.get(newSig);
		if(c == null) {
			c = configs.get(lastSig).copy();
			c.applyTR(tr);
			String sig = c.getTransitionSeqSignature();
			configs.put(sig, c);
		}
		current = c;
	}

	/**
	 * Only LA and RAS give a flagged token, taken from the stack at depth 1 and 0 respectively;
	 * other or null transitions give -1, which getColorCodedDeps ignores.
	 */
	private int getToFlag(Configuration.TR tr, Configuration c) {
		
		int flagDep = -1;
		if(tr == null) return flagDep;
		switch(tr)
		{
		case LA:
			flagDep = c.peekStack(1);
			break;
		case RAS:
			flagDep = c.peekStack(0);
			break;
		default: break;
		}
		return flagDep;
	}

	public void setCurrent(String sig) {
		current = configs.get(sig);
	}

	public void setCurved(boolean curved) {
		if(this.curved == curved) return;
		// Only the renderer changes; cached images stay valid because the curve option is part of
		// their key.
		wwExport.renderer.setCurved(curved);
		this.curved = curved;
	}

	public void setScaleFactor(double scaleFactor) {
		if(this.scaleFactor == scaleFactor) return;
		this.scaleFactor = scaleFactor;
		// Scale is not part of the cache key, so images rendered at the old scale are dropped.
		imgCache.clear();
	}

}
