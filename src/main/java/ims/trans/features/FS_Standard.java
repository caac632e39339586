/*
 * Turns a parser state into a list of long feature keys for a perceptron model. Each key begins
 * with a template number t, and the values it combines are shifted in behind it: word forms, tags,
 * labels, morphology, distance or valency of stack items s0, s1, s2, of buffer items b0 to b2 and
 * of their leftmost and rightmost dependents. extractFeatures writes the keys into a sink array
 * supplied by the caller and returns how many it wrote. initWeights seeds one bias weight per
 * transition, using the same bias key combined with the transition id and mapped through l2i.
 * Template numbers are assigned by call order, so reordering or inserting templates changes every
 * later key and no longer matches trained weights.
 */
package ims.trans.features;

import ims.data.Instance;
import ims.hotcoref.symbols.SymbolTable;
import ims.oracle.Configuration;
import ims.perceptron.Long2IntInterface;
import ims.perceptron.ParametersFloat;
import ims.trans.FeatureExtractor;
import ims.trans.Options;
import ims.trans.State;
import ims.trans.transitions.ITransition;
import ims.util.DBO;

import java.util.HashSet;
import java.util.Set;

/**
 * Shifts each part of a key by bit widths inherited from FeatureExtractor (bF, bT, bM, bD, bL, bS,
 * bA). Bits pushed past the top of the long are lost, so each template's widths plus its number
 * must fit in 64 bits for keys to stay distinct.
 */
public class FS_Standard extends FeatureExtractor{

	private static final long serialVersionUID = -6434318953730936842L;

	/**
	 * Both flags are copied from Options once and are read only in extractStagStackFeatures. When
	 * useStag is off, no numbers are used for the stag templates, so the stack templates move down
	 * to take them; a model only fits features built with the same two settings.
	 */
	final boolean useStag;
	final boolean useStack;
	
	/**
	 * First template number. The bias key is built from it, and the unigram templates count up
	 * from it.
	 */
	private static final int INIT_T = 1;
	/**
	 * Starting bias weights decrease from arc transitions to SH to SW, so before training the arc
	 * transitions have the largest bias, then shift, then swap.
	 */
	private static final float BIAS_INIT_ARC = 0.001f;
	private static final float BIAS_INIT_SH = 0.0001f;
	private static final float BIAS_INIT_SW = 0.00001f;
	
	public FS_Standard(SymbolTable symTab, Options options) {
		super(symTab);
		this.useStag = options.useStag;
		this.useStack = options.useStack;
	}

	/**
	 * Visits every non-null transition in symTab.transition2label and appends its id to the bias
	 * key. It maps the result to a parameter index with l2i and writes the starting weight there
	 * according to the transition's kind. Parameters at other indices are left unchanged.
	 */
	@Override
	public void initWeights(SymbolTable symTab, ParametersFloat parameters, Long2IntInterface l2i) {
		
		DBO.println("Initializing bias features");
		Set<Integer> seen = new HashSet<Integer>();
		// getBias(1) gives (1 << 7) | 0xA = 128 | 10 = 138. That is the same value extractFeatures
		// writes as its first key, so this step seeds the weights of exactly that feature.
		long l = getBias(INIT_T);
		for(int i = 0; i < symTab.transition2label.length; ++i){
			ITransition t = symTab.transition2label[i];
			if(t != null){
				long k = l;
				k <<= bA;
				k |= t.getId();
				int h = l2i.l2i(k);
				// If two transitions hashed to one index they would share a single weight, and one
				// seed would overwrite the other. The error stops setup instead of letting that
				// pass unnoticed.
				if(seen.contains(h)) throw new Error("Hash collision during feature weight init -- try changing hash size");
				seen.add(h);
				if(t.isArcTransition()){
					parameters.parameters[h] = BIAS_INIT_ARC;
				}else if(t.getTR() == Configuration.TR.SW){
					parameters.parameters[h] = BIAS_INIT_SW;
				}else if(t.getTR() == Configuration.TR.SH){
					parameters.parameters[h] = BIAS_INIT_SH;
				}else throw new Error("this should not happen -- unknown transition?");			
			}
		}
	}
	
	
	/**
	 * Puts the template number above a 7-bit slot and fills that slot with the constant 0xA.
	 */
	private long getBias(int t){
		long l = t;
		l <<= 7;
		l |= 0xAL;
		return l;
	}
	



	@Override
	public int extractFeatures(State s, long[] sink, Instance inst) {
		// t counts template numbers and i counts keys written to sink. Keys are packed by starting
		// from t and repeatedly shifting left by a field width and OR-ing in the next value. The
		// caller must size sink for the largest case, because the morphology and label loops write
		// a variable number of keys.
		int t = INIT_T;
		int i = 0;
		int s0, s1, s0f, s1f, s0t, s1t, s0lp, s1lp, s0rp, s1rp, b0, b0f, b0t;
		int s0lf, s0rf, s1lf, s1rf, s2t, s2f, b2t, b2f;
		int s0l2f, s0l2p, s0r2f, s0r2p, s1l2f, s1l2p, s1r2f, s1r2p;
		int s1ll, s0ll, s0l2l, s1l2l, s1rl, s0rl, s0r2l, s1r2l;
		int[] s0m, s1m, s0lm, s0rm, s1lm, s1rm;

		//unigram bias
		sink[i] = getBias(t); i++; t++;
		s0 = s.s0;		
		s0f = inst.form[s0];
		s0t = inst.tag[s0];
		s0m = inst.feat[s0];
		// s1 is -1 when the stack has only s0; the next node down is held in s.tail.
		s1 = s.tail == null? -1 : s.tail.s0;
		int b1, b1t, b1f;

		
		// Only indices above 0 count as a real dependent, so index 0 never supplies one. When a
		// dependent is missing, its form, tag and label all become 1 and its morphology becomes
		// NONE_ARR, so the key still has a value in every field.
		if(s.s0L > 0){
			s0lf = inst.form[s.s0L];
			s0lp = inst.tag[s.s0L];
			s0ll = s.getLabel(s.s0L);
			s0lm = inst.feat[s.s0L];
		}else{
			s0lf = s0lp = s0ll = 1;
			s0lm = NONE_ARR;
		}
		
		if(s.s0R > 0){
			s0rf = inst.form[s.s0R];
			s0rp = inst.tag[s.s0R];
			s0rl = s.getLabel(s.s0R);
			s0rm = inst.feat[s.s0R];
		}else{
			s0rf = s0rp = s0rl = 1;
			s0rm = NONE_ARR;
		}
		
		if(s1 >= 0){
			s1f = inst.form[s1];
			s1t = inst.tag[s1];
			s1m = inst.feat[s1];
			
			if(s.tail.s0L > 0){
				s1lp = inst.tag[s.tail.s0L];
				s1lf = inst.form[s.tail.s0L];				
				s1ll = s.getLabel(s.tail.s0L);
				s1lm = inst.feat[s.tail.s0L];
			}else{
				s1lp = 1;
				s1lf = 1;
				s1ll = 1;
				s1lm = NONE_ARR;
			}
			if(s.tail.s0R > 0){
				s1rp = inst.tag[s.tail.s0R];
				s1rf = inst.form[s.tail.s0R];				
				s1rl = s.getLabel(s.tail.s0R);
				s1rm = inst.feat[s.tail.s0R];
			}else{
				s1rp = 1;
				s1rf = 1;
				s1rl = 1;
				s1rm = NONE_ARR;
			}
			
			// s2 is the third stack item. Only its form and tag are used, with 1 when it is
			// missing.
			final int s2 = s.tail.tail == null? -1 : s.tail.tail.s0;
			if(s2 > -1){
				s2t = inst.tag[s2];
				s2f = inst.form[s2];
			}else{
				s2t = 1;
				s2f = 1;
			}							
		}else{
			s1f = 1;
			s1t = 1;
			s1m = NONE_ARR;
			s1lp = s1rp = s1lf = s1rf = s1ll = s1rl = 1;
			s1lm = s1rm = NONE_ARR;
			s2f = s2t = 1;
		}
		
		// Computed here but used only in the last templates of extractFeatures, as a 1-bit field.
		final int b0Swapped = s.buf.hasSwappedItems()?1:0;
		b0 = s.buf.get(0);
		// The buffer is read front to back. Once a position returns 0 or less, that item and every
		// later one is treated as missing and gets 1.
		if(b0 > 0){
			b0f = inst.form[b0];
			b0t = inst.tag[b0];
			b1 = s.buf.get(1);
			if(b1 > 0){
				b1f = inst.form[b1];
				b1t = inst.tag[b1];
				final int b2 = s.buf.get(2);
				if(b2 > 0){
					b2t = inst.tag[b2];
					b2f = inst.form[b2];
				}else{
					b2f = b2t = 1;
				}
			}else{
				b1f = b1t = b2f = b2t = 1;
			}
		}else{
			b0f = b0t = b1f = b1t = b2f = b2t = 1;
		}
		
		//unigrams
		{
			//S1 unigrams
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bT; sink[i] |= s1t; t++; i++;
			
			//S0 unigrams
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			
			//B0 unigrams
			sink[i] = t; sink[i] <<= bF; sink[i] |= b0f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= b0f; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			
			//B1 unigrams
			sink[i] = t; sink[i] <<= bF; sink[i] |= b1f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= b1t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= b1f; sink[i] <<= bT; sink[i] |= b1t; t++; i++;
		}

		//bigrams
		{
			// The first bigram packs ((((t << bF) | s1f) << bT | s1t) << bF) | s0f. Each later
			// line uses the same pattern with a different choice and order of fields, and each
			// gets its own t.
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bF; sink[i] |= s0f; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bT; sink[i] |= s0t; t++; i++;

			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bF; sink[i] |= s0f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= b0t; sink[i] <<= bT; sink[i] |= b1t; t++; i++;
			
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s1lp; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s1rp; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s0lp; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s0rp; t++; i++;
		}

		//morphology
		for (int a = 0; a < s0m.length; a++) {
			// Every pairing of an s0 morphology value with an s1 morphology value gets one key,
			// and all of them share one template number; t advances only once, after the loops.
			// For example, 2 values on s0 and 3 on s1 give 6 keys. An empty array on either side
			// gives none.
			for (int b = 0; b < s1m.length; b++) {
				sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bM; sink[i] |= s0m[a]; sink[i] <<= bM; sink[i] |= s1m[b]; i++;
			}
		}
		t++;
				
		//from here on s1 is defined
		if(s1 == -1) return i;
		
		// The return just above ends extraction for a one-item stack, because everything from here
		// on reads s.tail fields that exist only when s1 exists. The second-leftmost and
		// second-rightmost dependents of s0 and s1 are read with the same 0-or-less check and
		// placeholder 1.
		if(s.s0L2 > 0){
			s0l2f = inst.form[s.s0L2];
			s0l2p = inst.tag[s.s0L2];
			s0l2l = s.getLabel(s.s0L2);
		}else{
			s0l2f = s0l2p = s0l2l = 1;
		}
		
		if(s.s0R2 > 0){
			s0r2f = inst.form[s.s0R2];
			s0r2p = inst.tag[s.s0R2];
			s0r2l = s.getLabel(s.s0R2);
		}else{
			s0r2f = s0r2p = s0r2l = 1;
		}	
		
		if(s.tail.s0L2 > 0){
			s1l2f = inst.form[s.tail.s0L2];
			s1l2p = inst.tag[s.tail.s0L2];
			s1l2l = s.getLabel(s.tail.s0L2);
		}else{
			s1l2f = s1l2p = s1l2l = 1;
		}
		
		if(s.tail.s0R2 > 0){
			s1r2f = inst.form[s.tail.s0R2];
			s1r2p = inst.tag[s.tail.s0R2];
			s1r2l = s.getLabel(s.tail.s0R2);
		}else{		
			s1r2f = s1r2p = s1r2l = 1;
		}				
		
		//dep features
		if(s0lp != 1){
			// The block is skipped when s0lp equals the placeholder 1, so no cross-morphology keys
			// are made for a missing left dependent.
			for (int a = 0; a < s1m.length; a++) {
				for (int b = 0; b < s0lm.length; b++) {
					sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0lp; sink[i] <<= bM; sink[i] |= s1m[a]; sink[i] <<= bM; sink[i] |= s0lm[b]; i++;
				}
			}
		}
		// t advances even when the block above was skipped, so the following templates keep their
		// numbers whether or not a dependent exists. The same holds after each of the four
		// dependent blocks.
		t++;		
		if(s0rp != 1){
			for (int a = 0; a < s1m.length; a++) {
				for (int b = 0; b < s0rm.length; b++) {
					sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0rp; sink[i] <<= bM; sink[i] |= s1m[a]; sink[i] <<= bM; sink[i] |= s0rm[b]; i++;
				}
			}
		}
		t++;
		if(s1lp != 1){
			for (int a = 0; a < s0m.length; a++) {
				for (int b = 0; b < s1lm.length; b++) {
					sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1lp; sink[i] <<= bM; sink[i] |= s0m[a]; sink[i] <<= bM; sink[i] |= s1lm[b]; i++;
				}	
			}		    
		}
		t++;		
		if(s1rp != 1){
			for (int a = 0; a < s0m.length; a++) {
				for (int b = 0; b < s1rm.length; b++) {
					sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1rp; sink[i] <<= bM; sink[i] |= s0m[a]; sink[i] <<= bM; sink[i] |= s1rm[b]; i++;
				}
			}
		}
		t++;
		
		

		//distance
		final int distBucketed = getIntBucket(Math.abs(s0-s1));
		{
			// The field that follows t is the bucketed absolute distance between the positions of
			// s0 and s1, computed with getIntBucket. It is combined with forms and tags of s1, s0
			// and both.
			sink[i] = t; sink[i] <<= bD; sink[i] |= distBucketed; sink[i] <<= bF; sink[i] |= s1f; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= distBucketed; sink[i] <<= bT; sink[i] |= s1t; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= distBucketed; sink[i] <<= bF; sink[i] |= s0f; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= distBucketed; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= distBucketed; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bF; sink[i] |= s0f; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= distBucketed; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
		}		
		
		// Valency values from getLeftDeps and getRightDeps go into bD-wide fields, the same width
		// used for distance, so they must fit in bD bits.
		final int s0vL = s.getLeftDeps(s.s0);
		final int s0vR = s.getRightDeps(s.s0);
		final int s1vL, s1vR;
		if(s.tail == null){
			 s1vL = s1vR = 1;
		}else{
			s1vL = s.getLeftDeps(s.tail.s0);
			s1vR = s.getRightDeps(s.tail.s0);
		}

		//Valency
		{
			sink[i] = t; sink[i] <<= bD; sink[i] |= s1vR; sink[i] <<= bF; sink[i] |= s1f; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= s1vL; sink[i] <<= bF; sink[i] |= s1f; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= s1vR; sink[i] <<= bT; sink[i] |= s1t; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= s1vL; sink[i] <<= bT; sink[i] |= s1t; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= s0vR; sink[i] <<= bF; sink[i] |= s0f; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= s0vL; sink[i] <<= bF; sink[i] |= s0f; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= s0vR; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
			sink[i] = t; sink[i] <<= bD; sink[i] |= s0vL; sink[i] <<= bT; sink[i] |= s0t; t++; i++;
		}

		//lexical features of neighbouring nodes in tree
		{
			// One key per form, tag and label of the nearest and second-nearest dependents on each
			// side of s0 and s1. Missing dependents give the placeholder 1, so these keys are
			// always written.
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1lf; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1lp; t++; i++;
			sink[i] = t; sink[i] <<= bL; sink[i] |= s1ll; t++; i++;
			
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1rf; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1rp; t++; i++;
			sink[i] = t; sink[i] <<= bL; sink[i] |= s1rl; t++; i++;
			
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0lf; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0lp; t++; i++;			
			sink[i] = t; sink[i] <<= bL; sink[i] |= s0ll; t++; i++;
			
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0rf; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0rp; t++; i++;			
			sink[i] = t; sink[i] <<= bL; sink[i] |= s0rl; t++; i++;
			
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0l2f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0l2p; t++; i++;
			sink[i] = t; sink[i] <<= bL; sink[i] |= s0l2l; t++; i++;

			sink[i] = t; sink[i] <<= bF; sink[i] |= s0r2f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0r2p; t++; i++;			
			sink[i] = t; sink[i] <<= bL; sink[i] |= s0r2l; t++; i++;
			
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1l2f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1l2p; t++; i++;			
			sink[i] = t; sink[i] <<= bL; sink[i] |= s1l2l; t++; i++;

			sink[i] = t; sink[i] <<= bF; sink[i] |= s1r2f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1r2p; t++; i++;			
			sink[i] = t; sink[i] <<= bL; sink[i] |= s1r2l; t++; i++;		


			
		}

		//labeled dependency arc features
		{
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s0lp; sink[i] <<= bT; sink[i] |= s0l2p; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s0rp; sink[i] <<= bT; sink[i] |= s0r2p; t++; i++;

			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s1lp; sink[i] <<= bT; sink[i] |= s1l2p; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s1rp; sink[i] <<= bT; sink[i] |= s1r2p; t++; i++;
			
			//labels
			if(s.leftLabels != null){
				 
				// Each label in s0's left-label list becomes one key under a shared template
				// number; an empty list writes nothing but still consumes the number. The left and
				// right lists of s0 and then s1 are each used twice, once with the form and once
				// with the tag.
				for (short b : s.leftLabels[s0]) {
					sink[i] = t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bL; sink[i] |= b; i++;
				}
				t++;
				for (short b : s.leftLabels[s0]) {
					sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bL; sink[i] |= b; i++;
				}
				t++;				
				for (short b : s.rightLabels[s0]) {
					sink[i] = t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bL; sink[i] |= b; i++;
				}
				t++;
				for (short b : s.rightLabels[s0]) {
					sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bL; sink[i] |= b; i++;
				}
				t++;
				if(s1 >= 0){
					for (short b : s.leftLabels[s1]) {
						sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bL; sink[i] |= b; i++;
					}
					t++;
					for (short b : s.leftLabels[s1]) {
						sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bL; sink[i] |= b; i++;
					}
					t++;
					for (short b : s.rightLabels[s1]) {
						sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bL; sink[i] |= b; i++;
					}
					t++;
					for (short b : s.rightLabels[s1]) {
						sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bL; sink[i] |= b; i++;
					}
					t++;
				}else{
					// Skips the four template numbers that the s1 label loops would have used, so
					// later numbering matches either branch.
					t = t + 4;
				}
			}
		}

		
		// Neighbours up to two positions left and right of s0 and s1 are looked up by index and
		// checked against the sentence length n. Positions outside 0 to n-1 give tag 1. For
		// example, with s0 = 1, s0Minus1t is the tag at position 0 and s0Minus2t is 1.
		final int n = inst.form.length;
		final int s0Plus1t, s0Plus2t;
		if(s0+1 < n){
			s0Plus1t = inst.tag[s0+1];
			if(s0+2 < n){
				s0Plus2t = inst.tag[s0+2];
			}else s0Plus2t = 1;
		}else s0Plus1t = s0Plus2t = 1;
		
		final int s1Plus1t, s1Plus2t;
		if(s1+1 < n){
			s1Plus1t = inst.tag[s1+1];
			if(s1+2 < n){
				s1Plus2t = inst.tag[s1+2];
			}else s1Plus2t = 1;
		}else s1Plus1t = s1Plus2t = 1;
		
		final int s0Minus1t, s0Minus2t;
		if(s0-1 >= 0){
			s0Minus1t = inst.tag[s0-1];
			if(s0-2 >= 0){
				s0Minus2t = inst.tag[s0-2];
			}else s0Minus2t = 1;
		}else s0Minus1t = s0Minus2t = 1;
		
		final int s1Minus1t, s1Minus2t;
		if(s1-1 >= 0){
			s1Minus1t = inst.tag[s1-1];
			if(s1-2 >= 0){
				s1Minus2t = inst.tag[s1-2];
			}else s1Minus2t = 1;
		}else s1Minus1t = s1Minus2t = 1;
		
		
		//tag context around s0 and s1
		{
			// Three windows per node: one neighbour on each side, the next two to the right, and
			// the previous two to the left, each together with the node's own tag.
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s0Plus1t; sink[i] <<= bT; sink[i] |= s0Minus1t; i++; t++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s0Plus1t; sink[i] <<= bT; sink[i] |= s0Plus2t; i++; t++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s0Minus1t; sink[i] <<= bT; sink[i] |= s0Minus2t; i++; t++;
			
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s1Plus1t; sink[i] <<= bT; sink[i] |= s1Minus1t; i++; t++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s1Plus1t; sink[i] <<= bT; sink[i] |= s1Plus2t; i++; t++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s1Minus1t; sink[i] <<= bT; sink[i] |= s1Minus2t; i++; t++;
		}
		
		
		{
			// Pairs s0 and s1 with the form and tag of b0, then adds b2 and s2 unigrams and a tag
			// trigram of s0, s1 and b2 or s2. Missing items fall back to 1.
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bF; sink[i] |= b0f; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s0f; sink[i] <<= bF; sink[i] |= b0f; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bF; sink[i] |= b0f; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bF; sink[i] |= b0f; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s1f; sink[i] <<= bF; sink[i] |= b0f; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bF; sink[i] |= b0f; sink[i] <<= bT; sink[i] |= b0t; t++; i++;
		
			sink[i] = t; sink[i] <<= bF; sink[i] |= b2f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= b2t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= b2f; sink[i] <<= bT; sink[i] |= b2t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= b2t; t++; i++;			
		
			sink[i] = t; sink[i] <<= bF; sink[i] |= s2f; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s2t; t++; i++;
			sink[i] = t; sink[i] <<= bF; sink[i] |= s2f; sink[i] <<= bT; sink[i] |= s2t; t++; i++;
			sink[i] = t; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; sink[i] <<= bT; sink[i] |= s2t; t++; i++;			
		}
		

		
		//b0SwappedItem
		{
			// The swapped flag is only 0 or 1, so a 1-bit field is enough. The second key pairs it
			// with the tags of s0 and s1.
			sink[i] = t; sink[i] <<= 1; sink[i] |= b0Swapped; i++; t++;
			sink[i] = t; sink[i] <<= 1; sink[i] |= b0Swapped; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
		}
		
		// The stag and stack templates continue numbering from the current t, and their key count
		// is added to i. Only this point, where s1 is always a real index, reaches the call.
		i = extractStagStackFeatures(sink, inst, t, i, s0, s0t, s1, s1t, s0lp, s0rp, s1lp, s1rp);
		
		return i;	
	}
	
	/**
	 * Appends the optional template groups enabled by useStag and useStack and returns the updated
	 * key count. t is a local copy, so its final value is not passed back.
	 */
	private int extractStagStackFeatures(long[] sink, Instance inst, int t, int i, int s0, int s0t, int s1, int s1t, int s0lp, int s0rp, int s1lp, int s1rp){
	
		// Reads per-token arrays from inst at the positions of s0 and s1. These arrays must be
		// filled whenever useStag is set, since nothing here checks them.
		if(useStag){
			final int s0Stag = inst.stag[s0];
			final int s0HeadDir = inst.stagHeadDir[s0];
			final int s0WantsLeftDep = inst.stagDeps[s0][0];
			final int s0WantsRightDep = inst.stagDeps[s0][1];
			final int s0StagLbl= inst.stagLbl[s0];
			
			final int s1Stag = inst.stag[s1];
			final int s1HeadDir = inst.stagHeadDir[s1];
			final int s1WantsLeftDep = inst.stagDeps[s1][0];
			final int s1WantsRightDep = inst.stagDeps[s1][1];
			final int s1StagLbl= inst.stagLbl[s1];
			
			sink[i] = t; sink[i] <<= bS; sink[i] |= s0Stag; i++; t++;
			sink[i] = t; sink[i] <<= bS; sink[i] |= s0Stag; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;			
			sink[i] = t; sink[i] <<= bS; sink[i] |= s0Stag; sink[i] <<= bT; sink[i] |= s0lp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= bS; sink[i] |= s0Stag; sink[i] <<= bT; sink[i] |= s0rp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			
			// Head direction and the left and right dependency values each sit in a 3-bit field,
			// so only values 0 to 7 are kept without overlapping the tag fields.
			sink[i] = t; sink[i] <<= 3; sink[i] |= s0WantsLeftDep; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 3; sink[i] |= s1HeadDir; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 3; sink[i] |= s0WantsLeftDep; sink[i] <<= 3; sink[i] |= s1HeadDir; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= bL; sink[i] |= s0StagLbl; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			
			sink[i] = t; sink[i] <<= 3; sink[i] |= s0WantsLeftDep; sink[i] <<= bT; sink[i] |= s0lp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 3; sink[i] |= s0WantsRightDep; sink[i] <<= bT; sink[i] |= s0rp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			
			
			sink[i] = t; sink[i] <<= bS; sink[i] |= s1Stag; i++; t++;
			sink[i] = t; sink[i] <<= bS; sink[i] |= s1Stag; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= bS; sink[i] |= s1Stag; sink[i] <<= bT; sink[i] |= s1lp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= bS; sink[i] |= s1Stag; sink[i] <<= bT; sink[i] |= s1rp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 3; sink[i] |= s1WantsRightDep; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;

			sink[i] = t; sink[i] <<= 3; sink[i] |= s0HeadDir; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 3; sink[i] |= s1WantsRightDep; sink[i] <<= 3; sink[i] |= s0HeadDir; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= bL; sink[i] |= s1StagLbl; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			
			sink[i] = t; sink[i] <<= 3; sink[i] |= s1WantsLeftDep; sink[i] <<= bT; sink[i] |= s1lp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 3; sink[i] |= s1WantsRightDep; sink[i] <<= bT; sink[i] |= s1rp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
		}
		
		// The stack group reads inst.stackLbl, stackHasLeftDep, stackHasRightDep and stackHead.
		// The yes/no values built from them are written into 2-bit fields.
		if(useStack){
			final int s0StackLbl = inst.stackLbl[s0];
			final int s0NeedsLeftDeps = inst.stackHasLeftDep[s0]?1:0;
			final int s0NeedsRightDeps = inst.stackHasRightDep[s0]?1:0;
			
			// Both comparisons use the positions of s0 and s1 on the stack, so each flag is 1 only
			// when the stackHead entry of one is exactly the position of the other.
			final int s0HeadOfS1 = inst.stackHead[s1] == s0?1:0;
			final int s1HeadOfS0 = inst.stackHead[s0] == s1?1:0;

			// Is 1 when the recorded head index is smaller than the token's own index, meaning the
			// head lies to its left; equal indices give 0.
			final int headOnLeftS0 = inst.stackHead[s0] < s0?1:0;
			final int headOnLeftS1 = inst.stackHead[s1] < s1?1:0;
			
			final int s1StackLbl =  inst.stackLbl[s1];
			final int s1NeedsLeftDeps = inst.stackHasLeftDep[s1]?1:0;
			final int s1NeedsRightDeps =  inst.stackHasRightDep[s1]?1:0;
		
		
			// Every stack key ends with the tags of s0 and s1, so each flag or label is
			// conditioned on the current pair being compared.
			sink[i] = t; sink[i] <<= 2; sink[i] |= s0HeadOfS1; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 2; sink[i] |= s1HeadOfS0; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;		

			sink[i] = t; sink[i] <<= 2; sink[i] |= headOnLeftS0; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 2; sink[i] |= headOnLeftS1; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			
			sink[i] = t; sink[i] <<= bL; sink[i] |= s0StackLbl; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= bL; sink[i] |= s1StackLbl; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			
			sink[i] = t; sink[i] <<= 2; sink[i] |= s0NeedsLeftDeps; sink[i] <<= bT; sink[i] |= s0lp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			sink[i] = t; sink[i] <<= 2; sink[i] |= s0NeedsRightDeps; sink[i] <<= bT; sink[i] |= s0rp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;
			
			sink[i] = t; sink[i] <<= 2; sink[i] |= s1NeedsLeftDeps; sink[i] <<= bT; sink[i] |= s1lp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;			
			sink[i] = t; sink[i] <<= 2; sink[i] |= s1NeedsRightDeps; sink[i] <<= bT; sink[i] |= s1rp; sink[i] <<= bT; sink[i] |= s0t; sink[i] <<= bT; sink[i] |= s1t; i++; t++;			
		}
		
		// Returns the total key count, including the keys written by extractFeatures before this
		// call, because i was passed in and increased here.
		return i;
	}


}
