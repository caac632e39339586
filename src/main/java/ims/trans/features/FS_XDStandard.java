/*
 * Turns a transition parser state into a list of packed long feature keys and seeds the bias
 * weights for every transition before training. Each key starts with a template number t, then has
 * word forms, tags, labels, morphological features, shapes and bucketed counts shifted in one
 * after another, so the same context under the same template always gives the same long.
 * extractFeatures reads the stack top s0, the next stack elements s1 and s2, the buffer front b0
 * to b2, and their children from State and Instance. It writes into sink from index 0 and returns
 * how many entries it filled. Option flags read in the constructor decide which template groups
 * are emitted, and t must advance the same way on every call, so the order of the blocks is part
 * of the key format.
 */
package ims.trans.features;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the option flags and the verb tag set, fixed at construction; all per-call data comes from
 * the State and Instance passed to extractFeatures.
 */
public class FS_XDStandard extends FeatureExtractor {

	private static final long serialVersionUID = -6796860041944069747L;

	/**
	 * Copied from the Options instance once, so changing those options after construction does not
	 * affect this extractor.
	 */
	final boolean useB0Context, useStag, useStack, useShapes;

	/**
	 * Tag indices whose tag string starts with "V"; filled in the constructor and read only by the
	 * stack walk in extractFeatures.
	 */
	final TIntSet verbPosTags = new TIntHashSet();

	/**
	 * Taken from the static Options fields x0, x1 and x2 rather than from the instance passed in;
	 * they gate the two distance-bucket groups and the left/right label-pair group.
	 */
	final boolean useSentenceSizeSpan, useStackSize, useSubCats;

	/**
	 * Template number of the bias feature; extractFeatures starts its counter here, so its first
	 * key always equals getBias(INIT_T).
	 */
	private static final int INIT_T = 1;
	/**
	 * Starting weights for each transition kind's bias key in initWeights: arc transitions get the
	 * largest value, then shift, then swap.
	 */
	private static final float BIAS_INIT_ARC = 0.001F;
	private static final float BIAS_INIT_SH = 0.0001F;
	private static final float BIAS_INIT_SW = 0.00001F;

	public FS_XDStandard(SymbolTable symTab, Options options) {
		super(symTab);
		this.useStag = options.useStag;
		this.useStack = options.useStack;
		this.useB0Context = options.b0context;
		this.useShapes = options.useShape;

		// getInverted maps each tag index to its string; null slots are skipped, and the index i
		// itself is stored, matching the values held in inst.tag.
		String[] tags = symTab.tags.getInverted();
		for (int i = 0; i < tags.length; i++)
			if (tags[i] != null && tags[i].startsWith("V"))
				verbPosTags.add(i);

		this.useSentenceSizeSpan = Options.x0;
		this.useStackSize = Options.x1;
		this.useSubCats = Options.x2;
	}

	@Override
	public void initWeights(SymbolTable symTab, ParametersFloat parameters, Long2IntInterface l2i) {
		DBO.println("Initializing bias features");
		// seen holds every weight index already assigned, so two transitions that hash to the same
		// slot stop the run instead of sharing one bias weight.
		Set<Integer> seen = new HashSet<>();
		// All transitions share the base key getBias(1) = (1 << 7) | 10 = 138 and differ only in
		// the transition id shifted in below.
		long l = getBias(INIT_T);
		for (int i = 0; i < symTab.transition2label.length; i++) {
			ITransition t = symTab.transition2label[i];
			if (t == null)
				continue;
			// k is rebuilt from l for each transition: shifted left by bA and OR-ed with the id,
			// so id 4 gives (138 << bA) | 4.
			long k = l;
			k <<= bA;
			k |= t.getId();
			// l2i turns the 64-bit key into an index into parameters.parameters; that index is
			// what both the collision check and the assignment use.
			int h = l2i.l2i(k);
			if (seen.contains(h))
				throw new Error("Hash collision during feature weight init -- try changing hash size");
			seen.add(h);
			// Arc transitions take BIAS_INIT_ARC; among the rest only SW and SH are accepted and
			// any other kind throws an Error, so a new non-arc transition type needs its own
			// branch here.
			if (t.isArcTransition())
				parameters.parameters[h] = BIAS_INIT_ARC;
			else if (t.getTR() == Configuration.TR.SW)
				parameters.parameters[h] = BIAS_INIT_SW;
			else if (t.getTR() == Configuration.TR.SH)
				parameters.parameters[h] = BIAS_INIT_SH;
			else
				throw new Error("this should not happen -- unknown transition?");
		}
	}

	/**
	 * Packs a template number into a key by shifting it left 7 bits and OR-ing in 10, so
	 * getBias(1) gives 138 and getBias(2) gives 266.
	 */
	private long getBias(int t) {
		long l = t;
		l <<= 7;
		l |= 10L;
		return l;
	}

	@Override
	public int extractFeatures(State s, long[] sink, Instance inst) {
		// t is the running template number: every block uses the current t and then advances it,
		// so keys from different templates stay apart even when their value bits coincide.
		int t = INIT_T;
		int i = 0;

		// Entry 0 is always the bias key, and the first real template starts at t = 2.
		sink[i] = getBias(t);
		i++;
		t++;

		// Positions index the Instance arrays form, tag and feat; s0 is read without a check, so
		// the stack must have a top when this is called.
		int s0 = s.s0;
		int s0f = inst.form[s0];
		int s0t = inst.tag[s0];
		int[] s0m = inst.feat[s0];

		// s1 is -1 when the stack holds only s0; that -1 selects all the filler branches below and
		// the early return after the shape features.
		int s1 = s.tail == null ? -1 : s.tail.s0;

		int s0lf, s0lp, s0ll;
		int[] s0lm;

		// Child indexes greater than 0 count as present. Otherwise form, tag and label become the
		// filler 1 and the feature list becomes NONE_ARR, so the templates still fire with a fixed
		// value instead of being dropped.
		if (s.s0L > 0) {
			s0lf = inst.form[s.s0L];
			s0lp = inst.tag[s.s0L];
			s0ll = s.getLabel(s.s0L);
			s0lm = inst.feat[s.s0L];
		} else {
			s0lf = 1;
			s0lp = 1;
			s0ll = 1;
			s0lm = NONE_ARR;
		}
		int s0rf, s0rp, s0rl;

		int[] s0rm;
		if (s.s0R > 0) {
			s0rf = inst.form[s.s0R];
			s0rp = inst.tag[s.s0R];
			s0rl = s.getLabel(s.s0R);
			s0rm = inst.feat[s.s0R];
		} else {
			s0rf = 1;
			s0rp = 1;
			s0rl = 1;
			s0rm = NONE_ARR;
		}

		int s1f, s1t, s2t, s2f;
		int[] s1m;

		int s1lp, s1lf, s1ll;
		int[] s1lm;

		int s1rp, s1rf, s1rl;
		int[] s1rm;

		// All values for s1, its children and s2 are read through s.tail, which exists exactly
		// when s1 >= 0.
		if (s1 >= 0) {

			s1f = inst.form[s1];
			s1t = inst.tag[s1];
			s1m = inst.feat[s1];

			if (s.tail.s0L > 0) {
				s1lp = inst.tag[s.tail.s0L];
				s1lf = inst.form[s.tail.s0L];
				s1ll = s.getLabel(s.tail.s0L);
				s1lm = inst.feat[s.tail.s0L];
			} else {
				s1lp = 1;
				s1lf = 1;
				s1ll = 1;
				s1lm = NONE_ARR;
			}

			if (s.tail.s0R > 0) {
				s1rp = inst.tag[s.tail.s0R];
				s1rf = inst.form[s.tail.s0R];
				s1rl = s.getLabel(s.tail.s0R);
				s1rm = inst.feat[s.tail.s0R];
			} else {
				s1rp = 1;
				s1rf = 1;
				s1rl = 1;
				s1rm = NONE_ARR;
			}

			// s2 is the third stack element, two tail links down from s.
			int s2 = s.tail.tail == null ? -1 : s.tail.tail.s0;
			if (s2 > -1) {
				s2t = inst.tag[s2];
				s2f = inst.form[s2];
			} else {
				s2t = 1;
				s2f = 1;
			}
		} else {
			s1f = 1;
			s1t = 1;
			s1m = NONE_ARR;

			s1lp = 1;
			s1rp = 1;
			s1lf = 1;
			s1rf = 1;
			s1ll = 1;
			s1rl = 1;

			s1lm = NONE_ARR;
			s1rm = NONE_ARR;

			s2f = 1;
			s2t = 1;
		}

		// A buffer position counts as absent when it is not positive. b1 is read only if b0 is
		// present, and b2 only if b1 is, so a missing b0 turns every buffer value into the filler
		// 1.
		int b0 = s.buf.get(0);

		int b0f, b0t, b1f, b1t, b2f, b2t, b0shape, b0fcs, b0m1shape;
		if (b0 > 0) {
			b0f = inst.form[b0];
			b0t = inst.tag[b0];
			b0shape = inst.shape[b0];
			b0fcs = inst.firstCharShape[b0];
			// b0 > 0 here, so b0 - 1 is at least 0 and this read stays inside the arrays.
			b0m1shape = inst.shape[b0 - 1];
			int b1 = s.buf.get(1);
			if (b1 > 0) {
				b1f = inst.form[b1];
				b1t = inst.tag[b1];
				int b2 = s.buf.get(2);
				if (b2 > 0) {
					b2t = inst.tag[b2];
					b2f = inst.form[b2];
				} else {
					b2t = 1;
					b2f = 1;
				}
			} else {
				b1f = 1;
				b1t = 1;
				b2f = 1;
				b2t = 1;
			}
		} else {
			b0f = 1;
			b0t = 1;
			b1f = 1;
			b1t = 1;
			b2f = 1;
			b2t = 1;
			b0shape = 1;
			b0fcs = 1;
			b0m1shape = 1;
		}
		// Computed once and reused by the shape keys, the distance-bucket keys and the label-pair
		// keys.
		int distToLastSB = getSentLengthBucket(-1);

		// Every template follows one pattern: start from t, shift by each part's width and OR its
		// value in. For s1f then s1t the key is ((t << bF | s1f) << bT) | s1t.
		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		t++;
		i++;
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bT;
		sink[i] |= s1t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		t++;
		i++;
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= b0f;
		t++;
		i++;
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= b0f;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= b1f;
		t++;
		i++;
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= b1t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= b1f;
		sink[i] <<= bT;
		sink[i] |= b1t;
		t++;
		i++;

		// Pair and triple templates over s1, s0, b0 and b1; the order of the shifts is part of the
		// key, so the same values in a different order give a different key.
		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		t++;
		i++;
		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bF;
		sink[i] |= s0f;
		t++;
		i++;
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= b0t;
		sink[i] <<= bT;
		sink[i] |= b1t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		// Combines s1t, the tag of s1's leftmost child (or the filler) and s0t; the next three
		// templates put in s1's right child and s0's left and right child instead.
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s1lp;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s1rp;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s0lp;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s0rp;
		t++;
		i++;

		// One key per pair of s0 and s1 morphological feature values, all under the same t: 3 and
		// 2 features give 6 keys, and the count is always the product of the two lengths.
		for (int a = 0; a < s0m.length; a++)
			for (int b = 0; b < s1m.length; b++) {
				sink[i] = t;
				sink[i] <<= bT;
				sink[i] |= s0t;
				sink[i] <<= bT;
				sink[i] |= s1t;
				sink[i] <<= bM;
				sink[i] |= s0m[a];
				sink[i] <<= bM;
				sink[i] |= s1m[b];
				i++;
			}
		// t advances once after the loop, even when the loop wrote nothing, so later template
		// numbers stay fixed.
		t++;

		// extractB0Context returns the new fill index but not t, so the caller reserves 11
		// template numbers whether or not useB0Context is on, matching the 11 keys it writes when
		// enabled.
		i = extractB0Context(inst, b0, b0t, t, i);
		t += 11;

		if (useShapes) {

			int b0m1t, b0p1shape, b0p2shape, b0m1lcs, b0m2shape;
			int b0m2lcs, b0lcs, s0shape, s0m1shape, s0m2shape, s0p1shape;
			int s0p2shape, s0m2lcs, s0m1lcs, s0p1lcs, s0p2lcs, s0lcs, s0fcs;
			int lastTR;
			int b0p1lcs, b0p2lcs;

			// This stackSize is local to the shape block and bucketed from expensiveStackSize; a
			// separate stackSize from the stack walk is declared after the block.
			int stackSize = getIntBucket(s.expensiveStackSize());
			s0shape = inst.shape[s0];
			s0lcs = inst.lastCharShape[s0];
			s0fcs = inst.firstCharShape[s0];

			b0lcs = b0 > 0 ? inst.lastCharShape[b0] : 1;
			lastTR = s.lastAction == null ? 1 : s.lastAction.getId();

			// Right-hand neighbours of b0 are bounded by the sentence length in inst.form;
			// positions past the end take the filler 1.
			if (b0 > 0 && b0 + 1 < inst.form.length) {
				b0p1shape = inst.shape[b0 + 1];
				b0p1lcs = inst.lastCharShape[b0 + 1];
				if (b0 + 2 < inst.form.length) {
					b0p2shape = inst.shape[b0 + 2];
					b0p2lcs = inst.lastCharShape[b0 + 2];
				} else {
					b0p2shape = 1;
					b0p2lcs = 1;
				}
			} else {
				b0p1shape = 1;
				b0p1lcs = 1;
				b0p2shape = 1;
				b0p2lcs = 1;
			}

			// The left-neighbour checks only require b0 - 1 >= 0, so index 0 counts as a valid
			// neighbour.
			if (b0 - 1 >= 0) {
				b0m1lcs = inst.shape[b0 - 1];
				b0m1t = inst.tag[b0 - 1];
				if (b0 - 2 >= 0) {
					b0m2shape = inst.shape[b0 - 2];
					b0m2lcs = inst.shape[b0 - 2];
				} else {
					b0m2shape = 1;
					b0m2lcs = 1;
				}
			} else {
				b0m2shape = 1;
				b0m1lcs = 1;
				b0m2lcs = 1;
				b0m1t = 1;
			}

			// The same bounded look-around is done for s0, reading the shapes of up to two tokens
			// on each side.
			if (s0 + 1 < inst.form.length) {
				s0p1shape = inst.shape[s0 + 1];
				s0p1lcs = inst.lastCharShape[s0 + 1];
				if (s0 + 2 < inst.form.length) {
					s0p2shape = inst.shape[s0 + 2];
					s0p2lcs = inst.shape[s0 + 2];
				} else {
					s0p2shape = 1;
					s0p2lcs = 1;
				}
			} else {
				s0p1shape = 1;
				s0p1lcs = 1;
			}

			if (s0 - 1 >= 0) {
				s0m1shape = inst.shape[s0 - 1];
				s0m1lcs = inst.lastCharShape[s0 - 1];
				if (s0 - 2 >= 0) {
					s0m2shape = inst.shape[s0 - 2];
					s0m2lcs = inst.shape[s0 - 2];
				} else {
					s0m2shape = 1;
					s0m2lcs = 1;
				}
			} else {
				s0m1shape = 1;
				s0m1lcs = 1;
				s0m2shape = 1;
				s0m2lcs = 1;
			}

			// Nine shape templates over b0 and its neighbours, most of them also carrying the
			// stack size bucket and distToLastSB; each uses exactly one template number.
			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0p1shape;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bSH;
			sink[i] |= b0p1shape;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			sink[i] <<= bCS;
			sink[i] |= b0fcs;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			sink[i] <<= bCS;
			sink[i] |= b0fcs;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			sink[i] <<= bT;
			sink[i] |= b0m1t;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			sink[i] <<= bT;
			sink[i] |= b0m1t;
			i++;
			t++;

		}

		// With a one-element stack the result holds only the bias, basic, b0-context and shape
		// keys, and later template numbers are never reached.
		if (s1 == -1) // this won't work without s1
			return i;

		// Walks the stack from the top through tail links; ss ends as the number of stack
		// elements, s0 included, and feeds the stack size bucket. topVerb is the topmost stack
		// item with a verb tag and topVerbDepth its depth (s0 is 1), both -1 without one.
		int ss = 0, topVerb = -1, topVerbDepth = -1;
		for (State c = s; c != null; c = c.tail) {
			ss++;
			if (topVerb != -1 || !verbPosTags.contains(inst.tag[c.s0]))
				continue;
			topVerb = c.s0;
			topVerbDepth = ss;
		}

		int topMostVerb = topVerb;
		// While topVerb is -1, the verb tag and form fall back to the filler 1.
		int topMostVerbPos = topVerb > 0 ? inst.tag[topVerb] : 1;
		int topMostVerbForm = topVerb > 0 ? inst.form[topVerb] : 1;
		int topMostVerbDepth = getStackSizeBucket(topVerbDepth);
		int stackSize = getStackSizeBucket(ss);

		// Both distance-bucket groups call the same helper, which writes 6 keys, or 10 with
		// shapes. t is advanced here by the same count because the helper only changes its own
		// copy. The first call passes the constant 3 where the second passes the stack size
		// bucket.
		if (useSentenceSizeSpan) {
			i = addDistBucketSBFeatures(distToLastSB, i, t, s0t, s1t, s0f, s1f, b0t, b0f, b0shape, b0m1shape, b0fcs, 3);
			if (useShapes)
				t += 10;
			else
				t += 6;
		}

		if (useStackSize) {
			i = addDistBucketSBFeatures(distToLastSB, i, t, s0t, s1t, s0f, s1f, b0t, b0f, b0shape, b0m1shape, b0fcs, stackSize);
			if (useShapes)
				t += 10;
			else
				t += 6;
		}

		if (useSubCats) {

			short[] leftLabels, rightLabels;
			int tPos, tForm;
			int targetWord = topMostVerb;

			// Without a target word the label arrays are empty, so none of the label loops below
			// emit anything, though t still advances by 6.
			if (targetWord < 0) {
				leftLabels = NONE_SHORT_ARR;
				rightLabels = NONE_SHORT_ARR;
				tPos = 1;
				tForm = 1;
			} else {
				tPos = inst.tag[targetWord];
				tForm = inst.form[targetWord];

				// Arrays of length 2 or more are copied before sorting, so the State's own arrays
				// keep their order. Sorting makes each pair come out as (smaller, larger),
				// whatever order the children were attached in.
				switch (s.leftLabels[targetWord].length) {
				case 0:
					leftLabels = NONE_SHORT_ARR;
					break;
				case 1:
					leftLabels = new short[] { s.leftLabels[targetWord][0] };
					break;
				default:
					leftLabels = Arrays.copyOf(s.leftLabels[targetWord], s.leftLabels[targetWord].length);
					Arrays.sort(leftLabels);
				}

				switch (s.rightLabels[targetWord].length) {
				case 0:
					rightLabels = NONE_SHORT_ARR;
					break;
				case 1:
					rightLabels = new short[] { s.rightLabels[targetWord][0] };
					break;
				default:
					rightLabels = Arrays.copyOf(s.rightLabels[targetWord], s.rightLabels[targetWord].length);
					Arrays.sort(rightLabels);
				}
			}

			// l l
			if (leftLabels.length == 1) {
				// A single left label is paired with the constant 1 in the second label slot, so a
				// lone label still yields one t key and one t + 1 key.
				sink[i] = t;
				sink[i] <<= bT;
				sink[i] |= tPos;
				sink[i] <<= bD;
				sink[i] |= topMostVerbDepth;
				sink[i] <<= bL;
				sink[i] |= leftLabels[0];
				sink[i] <<= bL;
				sink[i] |= 1L;
				sink[i] <<= bD;
				sink[i] |= distToLastSB;
				i++;

				sink[i] = t + 1;
				sink[i] <<= bT;
				sink[i] |= tPos;
				sink[i] <<= bD;
				sink[i] |= topMostVerbDepth;
				sink[i] <<= bF;
				sink[i] |= tForm;
				sink[i] <<= bL;
				sink[i] |= leftLabels[0];
				sink[i] <<= bL;
				sink[i] |= 1L;
				sink[i] <<= bD;
				sink[i] |= distToLastSB;
				i++;

			} else
				for (int l = 0; l < leftLabels.length; l++)
					for (int l2 = l + 1; l2 < leftLabels.length; l2++) {
						// Each unordered pair of sorted left labels gives two keys: t with tag,
						// depth bucket and the pair, and t + 1 also carrying the form. Labels {7,
						// 2, 5} sort to {2, 5, 7} and give pairs (2,5), (2,7) and (5,7), so 6
						// keys.
						sink[i] = t;
						sink[i] <<= bT;
						sink[i] |= tPos;
						sink[i] <<= bD;
						sink[i] |= topMostVerbDepth;
						sink[i] <<= bL;
						sink[i] |= leftLabels[l];
						sink[i] <<= bL;
						sink[i] |= leftLabels[l2];
						sink[i] <<= bD;
						sink[i] |= distToLastSB;
						i++;

						sink[i] = t + 1;
						sink[i] <<= bT;
						sink[i] |= tPos;
						sink[i] <<= bD;
						sink[i] |= topMostVerbDepth;
						sink[i] <<= bF;
						sink[i] |= tForm;
						sink[i] <<= bL;
						sink[i] |= leftLabels[l];
						sink[i] <<= bL;
						sink[i] |= leftLabels[l2];
						sink[i] <<= bD;
						sink[i] |= distToLastSB;
						i++;
					}
			// Each label group uses two template numbers, one for its t keys and one for its t + 1
			// keys.
			t += 2;

			// r r
			if (rightLabels.length == 1) {
				// Right labels follow the same single-label and pairwise scheme as the left
				// labels.
				sink[i] = t;
				sink[i] <<= bT;
				sink[i] |= tPos;
				sink[i] <<= bD;
				sink[i] |= topMostVerbDepth;
				sink[i] <<= bL;
				sink[i] |= rightLabels[0];
				sink[i] <<= bL;
				sink[i] |= 1L;
				sink[i] <<= bD;
				sink[i] |= distToLastSB;
				i++;

				sink[i] = t + 1;
				sink[i] <<= bT;
				sink[i] |= tPos;
				sink[i] <<= bD;
				sink[i] |= topMostVerbDepth;
				sink[i] <<= bF;
				sink[i] |= tForm;
				sink[i] <<= bL;
				sink[i] |= rightLabels[0];
				sink[i] <<= bL;
				sink[i] |= 1L;
				sink[i] <<= bD;
				sink[i] |= distToLastSB;
				i++;
			} else
				for (int r = 0; r < rightLabels.length; r++)
					for (int r2 = r + 1; r2 < rightLabels.length; r2++) {
						sink[i] = t;
						sink[i] <<= bT;
						sink[i] |= tPos;
						sink[i] <<= bD;
						sink[i] |= topMostVerbDepth;
						sink[i] <<= bL;
						sink[i] |= rightLabels[r];
						sink[i] <<= bL;
						sink[i] |= rightLabels[r2];
						sink[i] <<= bD;
						sink[i] |= distToLastSB;
						i++;

						sink[i] = t + 1;
						sink[i] <<= bT;
						sink[i] |= tPos;
						sink[i] <<= bD;
						sink[i] |= topMostVerbDepth;
						sink[i] <<= bF;
						sink[i] |= tForm;
						sink[i] <<= bL;
						sink[i] |= rightLabels[r];
						sink[i] <<= bL;
						sink[i] |= rightLabels[r2];
						sink[i] <<= bD;
						sink[i] |= distToLastSB;
						i++;
					}
			t += 2;

			// l r
			for (int l = 0; l < leftLabels.length; l++)
				for (int r = 0; r < rightLabels.length; r++) {
					// Every left label is crossed with every right label, with no single-label
					// special case: 2 left and 3 right labels give 6 pairs and 12 keys, and an
					// empty side gives none.
					sink[i] = t;
					sink[i] <<= bT;
					sink[i] |= tPos;
					sink[i] <<= bD;
					sink[i] |= topMostVerbDepth;
					sink[i] <<= bL;
					sink[i] |= leftLabels[l];
					sink[i] <<= bL;
					sink[i] |= rightLabels[r];
					sink[i] <<= bD;
					sink[i] |= distToLastSB;
					i++;

					sink[i] = t + 1;
					sink[i] <<= bT;
					sink[i] |= tPos;
					sink[i] <<= bD;
					sink[i] |= topMostVerbDepth;
					sink[i] <<= bF;
					sink[i] |= tForm;
					sink[i] <<= bL;
					sink[i] |= leftLabels[l];
					sink[i] <<= bL;
					sink[i] |= rightLabels[r];
					sink[i] <<= bD;
					sink[i] |= distToLastSB;
					i++;
				}
			t += 2;
		}

		int s0l2f, s0l2p, s0l2l, s0r2f, s0r2p, s0r2l, s1l2f, s1l2p, s1l2l, s1r2f, s1r2p, s1r2l;

		// Second left and right children of s0 and s1 use the same present-if-positive rule and
		// filler 1 as the first children; s.tail is non-null here because s1 exists.
		if (s.s0L2 > 0) {
			s0l2f = inst.form[s.s0L2];
			s0l2p = inst.tag[s.s0L2];
			s0l2l = s.getLabel(s.s0L2);
		} else {
			s0l2f = 1;
			s0l2p = 1;
			s0l2l = 1;
		}
		if (s.s0R2 > 0) {
			s0r2f = inst.form[s.s0R2];
			s0r2p = inst.tag[s.s0R2];
			s0r2l = s.getLabel(s.s0R2);
		} else {
			s0r2f = 1;
			s0r2p = 1;
			s0r2l = 1;
		}

		if (s.tail.s0L2 > 0) {
			s1l2f = inst.form[s.tail.s0L2];
			s1l2p = inst.tag[s.tail.s0L2];
			s1l2l = s.getLabel(s.tail.s0L2);
		} else {
			s1l2f = 1;
			s1l2p = 1;
			s1l2l = 1;
		}
		if (s.tail.s0R2 > 0) {
			s1r2f = inst.form[s.tail.s0R2];
			s1r2p = inst.tag[s.tail.s0R2];
			s1r2l = s.getLabel(s.tail.s0R2);
		} else {
			s1r2f = 1;
			s1r2p = 1;
			s1r2l = 1;
		}

		// Each of the four child cross-feature loops is skipped when the child tag equals 1, which
		// covers the absent case; t advances after each loop regardless.
		if (s0lp != 1)
			for (int a = 0; a < s1m.length; a++)
				for (int b = 0; b < s0lm.length; b++) {
					sink[i] = t;
					sink[i] <<= bT;
					sink[i] |= s1t;
					sink[i] <<= bT;
					sink[i] |= s0lp;
					sink[i] <<= bM;
					sink[i] |= s1m[a];
					sink[i] <<= bM;
					sink[i] |= s0lm[b];
					i++;
				}
		t++;

		if (s0rp != 1)
			for (int a = 0; a < s1m.length; a++)
				for (int b = 0; b < s0rm.length; b++) {
					sink[i] = t;
					sink[i] <<= bT;
					sink[i] |= s1t;
					sink[i] <<= bT;
					sink[i] |= s0rp;
					sink[i] <<= bM;
					sink[i] |= s1m[a];
					sink[i] <<= bM;
					sink[i] |= s0rm[b];
					i++;
				}
		t++;

		if (s1lp != 1)
			for (int a = 0; a < s0m.length; a++)
				for (int b = 0; b < s1lm.length; b++) {
					sink[i] = t;
					sink[i] <<= bT;
					sink[i] |= s0t;
					sink[i] <<= bT;
					sink[i] |= s1lp;
					sink[i] <<= bM;
					sink[i] |= s0m[a];
					sink[i] <<= bM;
					sink[i] |= s1lm[b];
					i++;
				}
		t++;

		if (s1rp != 1)
			for (int a = 0; a < s0m.length; a++)
				for (int b = 0; b < s1rm.length; b++) {
					sink[i] = t;
					sink[i] <<= bT;
					sink[i] |= s0t;
					sink[i] <<= bT;
					sink[i] |= s1rp;
					sink[i] <<= bM;
					sink[i] |= s0m[a];
					sink[i] <<= bM;
					sink[i] |= s1rm[b];
					i++;
				}
		t++;

		// The distance between the two stack tops is taken as an absolute value before bucketing,
		// so s0 = 4, s1 = 9 and s0 = 9, s1 = 4 share a bucket.
		int distBucketed = getIntBucket(Math.abs(s0 - s1));

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distBucketed;
		sink[i] <<= bF;
		sink[i] |= s1f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distBucketed;
		sink[i] <<= bT;
		sink[i] |= s1t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distBucketed;
		sink[i] <<= bF;
		sink[i] |= s0f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distBucketed;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distBucketed;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bF;
		sink[i] |= s0f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distBucketed;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		// Left and right dependent counts of s0 and s1 are bucketed, then each bucket is combined
		// with that word's form or tag alone.
		int s0vL = getValencyBucket(s.getLeftDeps(s.s0));
		int s0vR = getValencyBucket(s.getRightDeps(s.s0));
		int s1vL, s1vR;

		if (s.tail == null) {
			s1vL = 1;
			s1vR = 1;
		} else {
			s1vL = getValencyBucket(s.getLeftDeps(s.tail.s0));
			s1vR = getValencyBucket(s.getRightDeps(s.tail.s0));
		}

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s1vR;
		sink[i] <<= bF;
		sink[i] |= s1f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s1vL;
		sink[i] <<= bF;
		sink[i] |= s1f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s1vR;
		sink[i] <<= bT;
		sink[i] |= s1t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s1vL;
		sink[i] <<= bT;
		sink[i] |= s1t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s0vR;
		sink[i] <<= bF;
		sink[i] |= s0f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s0vL;
		sink[i] <<= bF;
		sink[i] |= s0f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s0vR;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= s0vL;
		sink[i] <<= bT;
		sink[i] |= s0t;
		t++;
		i++;

		// Unigrams for the form, tag and label of each first and second child, one template each,
		// followed by triples of a head tag with its two left or its two right child tags.
		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1lf;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1lp;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s1ll;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1rf;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1rp;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s1rl;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0lf;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0lp;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s0ll;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0rf;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0rp;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s0rl;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0l2f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0l2p;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s0l2l;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0r2f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0r2p;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s0r2l;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1l2f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1l2p;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s1l2l;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1r2f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1r2p;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bL;
		sink[i] |= s1r2l;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s0lp;
		sink[i] <<= bT;
		sink[i] |= s0l2p;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s0rp;
		sink[i] <<= bT;
		sink[i] |= s0r2p;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s1lp;
		sink[i] <<= bT;
		sink[i] |= s1l2p;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s1rp;
		sink[i] <<= bT;
		sink[i] |= s1r2p;
		t++;
		i++;

		// Context: both stack elements

		int s0Plus1t, s0Plus2t, s0Minus1t, s0Minus2t;
		// len bounds the look-ahead for both stack words; positions past either end take the
		// filler 1.
		int len = inst.form.length;
		int s1Plus1t;
		int s1Plus2t;
		int s1Minus1t;
		int s1Minus2t;

		if (s0 + 1 < len) {
			s0Plus1t = inst.tag[s0 + 1];
			if (s0 + 2 < len)
				s0Plus2t = inst.tag[s0 + 2];
			else
				s0Plus2t = 1;
		} else {
			s0Plus1t = 1;
			s0Plus2t = 1;
		}
		
		if (s1 + 1 < len) {
			s1Plus1t = inst.tag[s1 + 1];
			if (s1 + 2 < len)
				s1Plus2t = inst.tag[s1 + 2];
			else
				s1Plus2t = 1;
		} else {
			s1Plus1t = 1;
			s1Plus2t = 1;
		}
		
		// The lower bound is 0, so s0 - 1 may read index 0.
		if (s0 - 1 >= 0) {
			s0Minus1t = inst.tag[s0 - 1];
			if (s0 - 2 >= 0)
				s0Minus2t = inst.tag[s0 - 2];
			else
				s0Minus2t = 1;
		} else {
			s0Minus1t = 1;
			s0Minus2t = 1;
		}
		
		if (s1 - 1 >= 0) {
			s1Minus1t = inst.tag[s1 - 1];
			if (s1 - 2 >= 0)
				s1Minus2t = inst.tag[s1 - 2];
			else
				s1Minus2t = 1;
		} else {
			s1Minus1t = 1;
			s1Minus2t = 1;
		}
		
		// Tag trigram windows around s0 and s1: the centre with one neighbour on each side, then
		// two to the right, then two to the left.
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s0Plus1t;
		sink[i] <<= bT;
		sink[i] |= s0Minus1t;
		i++;
		t++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s0Plus1t;
		sink[i] <<= bT;
		sink[i] |= s0Plus2t;
		i++;
		t++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s0Minus1t;
		sink[i] <<= bT;
		sink[i] |= s0Minus2t;
		i++;
		t++;

		// s1 context

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s1Plus1t;
		sink[i] <<= bT;
		sink[i] |= s1Minus1t;
		i++;
		t++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s1Plus1t;
		sink[i] <<= bT;
		sink[i] |= s1Plus2t;
		i++;
		t++;
		
		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s1Minus1t;
		sink[i] <<= bT;
		sink[i] |= s1Minus2t;
		i++;
		t++;
		
		// Combine with form

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bF;
		sink[i] |= b0f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bF;
		sink[i] |= b0f;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bF;
		sink[i] |= b0f;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bT;
		sink[i] |= b0t;
		sink[i] <<= bF;
		sink[i] |= b0f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bT;
		sink[i] |= b0t;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bF;
		sink[i] |= b0f;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bF;
		sink[i] |= b0f;
		sink[i] <<= bT;
		sink[i] |= b0t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= b2f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= b2t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= b2f;
		sink[i] <<= bT;
		sink[i] |= b2t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= b2t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s2f;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s2t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bF;
		sink[i] |= s2f;
		sink[i] <<= bT;
		sink[i] |= s2t;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= s2t;
		t++;
		i++;

		// swap

		int b0Swapped = s.buf.hasSwappedItems() ? 1 : 0;

		// The swap flag takes a single bit: the key is (t << 1) | 1 when the buffer holds swapped
		// items and t << 1 otherwise; the second template adds the s0 and s1 tags.
		sink[i] = t;
		sink[i] <<= 1;
		sink[i] |= b0Swapped;
		i++;
		t++;

		sink[i] = t;
		sink[i] <<= 1;
		sink[i] |= b0Swapped;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		i++;
		t++;

		// i is now the number of filled entries.
		return i;
	}

	/**
	 * Writes 6 keys, plus 4 more when useShapes is on, into the inherited sink field starting at
	 * index i, and returns the next free index. Its t is a local copy, so the caller must add 6 or
	 * 10 itself to stay in step.
	 */
	private int addDistBucketSBFeatures(int distToLastSB, int i, int t, int s0t, int s1t, int s0f, int s1f, int b0t, int b0f, 
			int b0shape, int b0m1shape, int b0fcs, int stackSize) {

		// Every key starts with distToLastSB and ends with the stackSize argument, so the same
		// word values under different stack buckets give different keys.
		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distToLastSB;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bD;
		sink[i] |= stackSize;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distToLastSB;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bT;
		sink[i] |= b0t;
		sink[i] <<= bD;
		sink[i] |= stackSize;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distToLastSB;
		sink[i] <<= bF;
		sink[i] |= s0f;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bD;
		sink[i] |= stackSize;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distToLastSB;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bF;
		sink[i] |= s1f;
		sink[i] <<= bD;
		sink[i] |= stackSize;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distToLastSB;
		sink[i] <<= bT;
		sink[i] |= s0t;
		sink[i] <<= bT;
		sink[i] |= s1t;
		sink[i] <<= bF;
		sink[i] |= b0f;
		sink[i] <<= bD;
		sink[i] |= stackSize;
		t++;
		i++;

		sink[i] = t;
		sink[i] <<= bD;
		sink[i] |= distToLastSB;
		sink[i] <<= bF;
		sink[i] |= b0f;
		sink[i] <<= bD;
		sink[i] |= stackSize;
		t++;
		i++;

		// These four shape keys repeat the b0 shape combinations from extractFeatures but add the
		// distance and stack buckets.
		if (useShapes) {

			sink[i] = t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			t++;
			i++;
			
			sink[i] = t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			t++;
			i++;

			sink[i] = t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			sink[i] <<= bSH;
			sink[i] |= b0shape;
			sink[i] <<= bSH;
			sink[i] |= b0m1shape;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			t++;
			i++;
			
			sink[i] = t;
			sink[i] <<= bD;
			sink[i] |= distToLastSB;
			sink[i] <<= bCS;
			sink[i] |= b0fcs;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bD;
			sink[i] |= stackSize;
			t++;
			i++;
			
		}

		return i;
	}

	/**
	 * Writes 11 keys for b0's neighbouring tags and forms into the inherited sink field when
	 * useB0Context is on, and nothing otherwise. Either way the caller adds 11 to t, so later
	 * template numbers do not depend on this flag.
	 */
	private int extractB0Context(Instance inst, int b0, int b0t, int t, int i) {
		// w b0
		if (useB0Context) {

			int b0Plus1t, b0Plus2t, b0Minus1t, b0Minus2t;
			int b0Plus1f, b0Plus2f, b0Minus1f, b0Minus2f;

			// Neighbours are bounded only by the sentence length and by 0; b0t is passed in and is
			// already the filler 1 when b0 was absent.
			if (b0 + 1 < inst.form.length) {
				b0Plus1t = inst.tag[b0 + 1];
				b0Plus1f = inst.form[b0 + 1];
				if (b0 + 2 < inst.form.length) {
					b0Plus2t = inst.tag[b0 + 2];
					b0Plus2f = inst.form[b0 + 2];
				} else {
					b0Plus2t = 1;
					b0Plus2f = 1;
				}
			} else {
				b0Plus1t = 1;
				b0Plus2t = 1;
				b0Plus1f = 1;
				b0Plus2f = 1;
			}

			if (b0 - 1 >= 0) {
				b0Minus1t = inst.tag[b0 - 1];
				b0Minus1f = inst.form[b0 - 1];
				if (b0 - 2 >= 0) {
					b0Minus2t = inst.tag[b0 - 2];
					b0Minus2f = inst.form[b0 - 2];
				} else {
					b0Minus2t = 1;
					b0Minus2f = 1;
				}
			} else {
				b0Minus1t = 1;
				b0Minus2t = 1;
				b0Minus1f = 1;
				b0Minus2f = 1;
			}

			// Three tag trigrams centred on b0, then four neighbour-form unigrams, then four pairs
			// of b0's tag with a neighbour form: 11 keys, each with its own template number.
			sink[i] = t;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bT;
			sink[i] |= b0Plus1t;
			sink[i] <<= bT;
			sink[i] |= b0Minus1t;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bT;
			sink[i] |= b0Plus1t;
			sink[i] <<= bT;
			sink[i] |= b0Plus2t;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bT;
			sink[i] |= b0Minus1t;
			sink[i] <<= bT;
			sink[i] |= b0Minus2t;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bF;
			sink[i] |= b0Plus1f;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bF;
			sink[i] |= b0Plus2f;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bF;
			sink[i] |= b0Minus1f;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bF;
			sink[i] |= b0Minus2f;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bF;
			sink[i] |= b0Plus1f;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bF;
			sink[i] |= b0Plus2f;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bF;
			sink[i] |= b0Minus1f;
			i++;
			t++;

			sink[i] = t;
			sink[i] <<= bT;
			sink[i] |= b0t;
			sink[i] <<= bF;
			sink[i] |= b0Minus2f;
			i++;
			t++;
		}
		// Returns the advanced index; the changes to t here are local and are discarded.
		return i;
	}

}
