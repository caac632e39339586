/*
 * Holds one parser state of a stack-and-buffer transition system over a sentence: the stack, the
 * buffer, the predicted heads, and counts from the gold tree of the dependents each head still has
 * to take on its left and right. It also keeps a signature string of the transitions applied.
 * copy() shares every structure, and each transition first replaces the structures it changes with
 * fresh copies, so a copy and its source can diverge without affecting each other. equals,
 * hashCode and compareTo look only at the stack, the buffer and the heads, so states reached along
 * different paths can be merged, and incoming and outgoing link states into a graph.
 */
package ims.oracle;

import ims.data.Buffer;
import ims.data.Stack;
import ims.trans.State;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Configuration implements Comparable<Configuration>, IConfiguration {

	/**
	 * Each transition carries a one-char code that is added to the signature, a display name and
	 * an HTML colour; fromC returns null for a code no constant has.
	 */
	public enum TR {
		// shift
		SH('a', "Shift", "#CCCC66"),
		// left arc (over/within stack
		LA('b', "LeftArc", "#6666CC"),
		// RA for stack-to-stack
		RAS('c', "RightArcS", "#66CC66"),
		// swap
		SW('f', "Swap", "#CC6666"),
		// Sent Boundary
		SB('h', "SentBound", "#000000"),
		;

		public final char k;
		public final String name;
		public final String htmlColor;

		TR(char k, String name, String htmlColor) {
			this.k = k;
			this.name = name;
			this.htmlColor = htmlColor;
		}

		public static TR fromC(char c) {
			for (TR tr : values())
				if (tr.k == c)
					return tr;
			return null;
		}

		/**
		 * Labeled names have the form TR_label; splitting at the first underscore keeps labels
		 * that contain underscores, e.g. "LA_a_b" gives LA. valueOf throws
		 * IllegalArgumentException on an unknown name.
		 */
		public static TR fromString(String s) {
			if (s.contains("_")) {
				String[] p = s.split("_", 2);
				return TR.valueOf(p[0]);
			} else {
				return TR.valueOf(s);
			}
		}
	}

	public int x = -1;
	public int y = -1;

	private Stack stack;
	private Buffer buffer;
	private int[] predHeads;
	/**
	 * remainingDepsLeft[h] counts the gold dependents left of h that LA has not yet attached;
	 * remainingDepsRight does the same for RAS. Index 0 is the root.
	 */
	private short[] remainingDepsLeft;
	private short[] remainingDepsRight;
	/**
	 * Starts as "0" and grows by one code char per transition.
	 */
	private String signature = "0";
	/**
	 * Set when a token is shifted and cleared when it is swapped back; it stays true after the
	 * token gets a head, so getTokenState uses hasHead to tell Gone from OnStack.
	 */
	private boolean[] onStack;

	int totalTransitions = 0;
	public short deadEndState = 0;

	public Map<Configuration, TR> incoming = new HashMap<>();
	public Map<TR, Configuration> outgoing = new HashMap<>();

	public Configuration(int[] heads) {
		stack = new Stack();
		buffer = new Buffer(heads.length - 1);
		onStack = new boolean[heads.length];
		onStack[0] = true; // ROOT starts on the stack
		// -1 means no head yet; root at index 0 is never given one.
		predHeads = new int[heads.length];
		Arrays.fill(predHeads, -1);

		remainingDepsLeft = new short[heads.length];
		remainingDepsRight = new short[heads.length];

		// set remainingDeps according to gold tree
		for (int i = 1 /* don't care of 0/ROOT */; i < heads.length; i++) {
			// Example: heads[1]=2 and heads[2]=0; token 1 has 1<2, so remainingDepsLeft[2] becomes
			// 1; token 2 has 2<0 false, so remainingDepsRight[0] becomes 1.
			if (i < heads[i])
				// head is right
				remainingDepsLeft[heads[i]]++;
			else
				// head is left
				remainingDepsRight[heads[i]]++;
		}
	}

	// FOR COPY
	private Configuration() {
	}

	/**
	 * Shallow copy: the stack, buffer and arrays are shared until a transition on either side
	 * replaces them. totalTransitions, deadEndState, x, y and the two maps are not carried over
	 * and start at their initial values in the copy.
	 */
	public Configuration copy() {
		Configuration r = new Configuration();
		r.stack = stack;
		r.buffer = buffer;
		r.predHeads = predHeads;
		r.signature = signature;
		r.remainingDepsLeft = remainingDepsLeft;
		r.remainingDepsRight = remainingDepsRight;
		r.onStack = onStack;

		return r;
	}

	@Override
	public boolean equals(Object o) {
		// The cast throws ClassCastException for arguments of any other type.
		return equals((Configuration) o);
	}

	public boolean equals(Configuration o) {
		// Signature, remaining counts and onStack are not compared, so the same stack, buffer and
		// arcs reached by different sequences count as equal.
		if (o.stack.equals(stack) && o.buffer.equals(buffer)
				&& Arrays.equals(o.predHeads, predHeads))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Equal configurations have equal buffer front and stack size, so this hash is consistent
		// with equals; many different states share a bucket.
		return buffer.get(0) * 13 + stack.size() * 7;
	}

	// SHIFT AND REDUCE SYSTEM
	public void doShift() {
		// These parts may be shared with copies, so they are duplicated before the shift changes
		// them.
		buffer = buffer.copy();
		stack = stack.copy();
		onStack = Arrays.copyOf(onStack, onStack.length);

		// shift the first buffer element onto the stack
		int b0 = buffer.removeFront();
		stack.add(b0);
		onStack[b0] = true;

		signature = signature + TR.SH.k;

		totalTransitions++;
	}

	public void doRightArcS() {
		predHeads = Arrays.copyOf(predHeads, predHeads.length);
		remainingDepsRight = Arrays.copyOf(remainingDepsRight, remainingDepsRight.length);
		stack = stack.copy();

		// do a right-arc, removing the top stack element and making it a
		// dependent of the new top stack element
		int dep = stack.pop();
		int head = stack.peek(0);
		// The count is lowered whether or not the arc is in the gold tree, so an arc to a wrong
		// head still reduces that head's count.
		remainingDepsRight[head]--;

		signature = signature + TR.RAS.k;

		// set head for LAS/RAS
		predHeads[dep] = head;

		totalTransitions++;
	}

	public void doLeftArc() {
		predHeads = Arrays.copyOf(predHeads, predHeads.length);
		remainingDepsLeft = Arrays.copyOf(remainingDepsLeft, remainingDepsLeft.length);
		stack = stack.copy();

		// do a left-arc, removing the second top stack element and making it a
		// dependent of the top stack element
		// -> the top stack element stays on the stack
		int head = stack.pop();
		// Example: stack [0, 3, 5] with 5 on top gives head 5 and dependent 3, leaves [0, 5] and
		// sets predHeads[3]=5.
		int dep = stack.pop();
		stack.add(head);
		remainingDepsLeft[head]--;

		signature = signature + TR.LA.k;

		// set head for LAS/RAS
		predHeads[dep] = head;

		totalTransitions++;
	}

	public void doSwap() {
		buffer = buffer.copy();
		stack = stack.copy();
		onStack = Arrays.copyOf(onStack, onStack.length);

		// swap
		// push back the second stack element to the buffer, and push the top
		// stack element back onto the stack
		int s0 = stack.pop();
		// Example: stack [0, 2, 4] gives s0=4 and s1=2, leaves [0, 4], and 2 goes back through
		// buffer.pushBack and is then reported as OnBuffer.
		int s1 = stack.pop();
		stack.add(s0);
		buffer.pushBack(s1);
		onStack[s1] = false;

		signature = signature + TR.SW.k;

		totalTransitions++;
	}

	public boolean hasAllDeps(int idx) {
		return remainingDepsLeft[idx] == 0 && remainingDepsRight[idx] == 0;
	}

	public boolean hasAllLeftDeps(int idx) {
		return remainingDepsLeft[idx] == 0;
	}

	public boolean hasAllRightDeps(int idx) {
		return remainingDepsRight[idx] == 0;
	}

	@Override
	public int compareTo(Configuration o) {

		// Orders by buffer, then stack, then predicted heads from token 1 on, the same three parts
		// equals compares, so it agrees with equals.
		int bufferCmp = buffer.compareTo(o.buffer);
		if (bufferCmp != 0)
			return bufferCmp;

		int stackCmp = stack.compareTo(o.stack);
		if (stackCmp != 0)
			return stackCmp;

		// this comparison is what we get if we compare on arcs
		for (int i = 1; i < predHeads.length; i++)
			if (predHeads[i] != o.predHeads[i])
				return predHeads[i] - o.predHeads[i];

		// we are equal
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Buffer: ").append(buffer.toString()).append('\n');
		sb.append("Stack:  ").append(stack.toString()).append('\n');
		sb.append("Sig: ").append(signature).append('\n');
		sb.append("State sig: ").append(getStateSignature());

		return sb.toString();
	}

	public void applyTR(TR tr) {
		switch (tr) {
		case SH:
			doShift();
			break;
		case LA:
			doLeftArc();
			break;
		case RAS:
			doRightArcS();
			break;
		case SW:
			doSwap();
			break;
		default:
			throw new Error("Unknown TR: " + tr);
		}
	}

	public boolean isTerminal() {
		// Terminal means an empty buffer and exactly one item left on the stack.
		return buffer.isEmpty() && stack.size() == 1;
	}

	@Override
	public String getTransitionSeqSignature() {
		return signature;
	}

	public String getStateSignature() {
		StringBuilder sb = new StringBuilder();

		// buffer, then separator
		buffer.appendSignature(sb).append(STATE_SIG_SEPARATOR);
		// predicted heads
		for (int i = 1; i < predHeads.length; i++)
			sb.append((char) predHeads[i]);
		// stack
		stack.appendSignature(sb);

		return sb.toString();
	}

	@Override
	public int bufferSize() {
		return buffer.size();
	}

	@Override
	public boolean hasHead(int dep) {
		return predHeads[dep] != -1;
	}

	@Override
	public int peekStack(int d) {
		return stack.peek(d);
	}

	@Override
	public int peekBuffer(int d) {
		return buffer.get(d);
	}

	@Override
	public boolean hasMinTwoStackElements() {
		return stack.size() >= 2;
	}

	public int[] getPredHeads() {
		return predHeads;
	}

	public boolean isPermissible(TR tr) {
		switch (tr) {
		case SH:
			// SH needs a non-empty buffer; RAS and LA need two stack items and a top with no head
			// yet, and LA also refuses when the item second from the top is the root.
			return buffer.size() > 0;
		case RAS:
			return stack.size() > 1 && predHeads[stack.peek(0)] == -1;
		case LA:
			return stack.size() > 1 && predHeads[stack.peek(0)] == -1 && stack.peek(1) != 0;
		case SW:
			// Swap only when the second item has the smaller index, e.g. [.., 2, 5] may swap to
			// [.., 5] with 2 back in the buffer, but [.., 5, 2] may not.
			return stack.size() > 1 && stack.peek(1) < stack.peek(0);
		default:
			return false;
		}
	}

	@Override
	public int stackSize() {
		return stack.size();
	}

	public String stackToString() {
		return stack.toString();
	}

	public String bufferToString() {
		return buffer.toString();
	}

	public String bufferToString(String[] t) {
		return buffer.toString(t);
	}

	@Override
	public TokenState getTokenState(int i) {
		// Never shifted, or swapped back: OnBuffer; on the stack with a head: Gone, since an arc
		// popped it; otherwise OnStack.
		if (!onStack[i])
			return TokenState.OnBuffer;
		else if (hasHead(i))
			return TokenState.Gone;
		else
			return TokenState.OnStack;
	}

	@Override
	public int sentenceSize() {
		// The root is included, so n tokens give a size of n+1.
		return predHeads.length;
	}

	@Override
	public int getBufferNoPushedBack() {
		return buffer.getBufferNoPushedBack();
	}

	@Override
	public int getHead(int d) {
		return predHeads[d];
	}

	@Override
	public int getLbl(int i) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public StringBuilder appendStackSig(StringBuilder sb) {
		return appendStackSigLinear(sb, this);
	}

	@Override
	public String getULBLStateSig() {
		return State.getULBLSig(this);
	}

	@Override
	public String getLBLStateSig() {
		throw new UnsupportedOperationException("not implemented");
	}

	public static StringBuilder appendStackSigLinear(StringBuilder sb, IConfiguration c) {
		// Emits the stack from bottom to top as chars, e.g. root below 3 gives char 0 and then
		// char 3.
		for (int i = c.stackSize() - 1; i >= 0; i--)
			sb.append((char) c.peekStack(i));

		return sb;
	}

	@Override
	public int getRemainingDeps(int head) {
		// Dependents still owed on both sides together.
		return remainingDepsLeft[head] + remainingDepsRight[head];
	}

	@Override
	public Stack getStackCopy() {
		return stack.copy();
	}

	@Override
	public int getTotalTransitions() {
		return totalTransitions;
	}

	@Override
	public boolean isBlockedForShift() {
		throw new Error("not implemented");
	}

	@Override
	public TR getPrevTR() {
		throw new Error("not implemented");
	}

	@Override
	public boolean sbPermissible() {
		throw new Error("not implemented");
	}

}
