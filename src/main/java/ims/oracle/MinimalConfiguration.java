package ims.oracle;

import ims.data.Buffer;
import ims.data.Stack;
import ims.trans.State;

import java.util.Arrays;

/**
 * Minimal Implementation of arc-standard configuration: this class does not check
 * for preconditions. You have to do this in the caller that uses an MinimalConfiguration
 * class.
 * <p>
 * This class keeps additional book keeping information in {@link #remainingDeps},
 * which counts for every head word the gold dependents that still have to be
 * attached. Once the head word has all the dependents that the gold tree
 * specifies, its count is {@code 0}.
 *
 */
public class MinimalConfiguration implements IConfiguration {

	final Stack stack;
	final Buffer buffer;
	
	/**
	 * Index is a token id; after construction each entry is the number of gold dependents of that
	 * token, and every arc decrements the count of the head it attaches to, so a head is complete
	 * when its count reaches 0.
	 */
	final int[] remainingDeps; // remaining deps for heads: number of gold dependents still to be attached
	/**
	 * Index is a token id; entries hold 0 until an arc sets them, and entry 0 is set to -2 by the
	 * public constructor so the root never reports a head.
	 */
	final int[] predHeads; // predicted head words (set after left / right arc)
	
	int totalTransitions;
	
	/**
	 * Takes ownership of the passed structures without copying them; deepCopy hands in fresh
	 * copies so the two configurations stay independent.
	 */
	protected MinimalConfiguration(Stack stack, Buffer buffer, int[] remainingDeps, int totalTransitions, int[] predHeads) {
		this.stack = stack;
		this.buffer = buffer;
		this.remainingDeps = remainingDeps;
		this.predHeads = predHeads;
		this.totalTransitions = totalTransitions; 
	}

	/**
	 * Expects heads[i] to be the gold head of token i for i >= 1, with index 0 as the root;
	 * heads[0] is ignored. The buffer starts with heads.length-1 tokens and the stack starts
	 * with the root 0.
	 */
	public MinimalConfiguration(int[] heads) {
		
		this.stack = new Stack(); 
		this.buffer = new Buffer(heads.length-1);
		
		// remaining deps: init - the number of gold dependents of every head
		remainingDeps = new int[heads.length];
		totalTransitions = 0;
		predHeads = new int[heads.length];
		predHeads[0] = -2; // invalid
		
		// fill in init values of book keeping structure
		for (int i = 1; i < heads.length; i++) {
			// Counts dependents per head: for heads = {x, 0, 1, 1} the result is {1, 2, 0, 0}, so
			// token 1 needs two dependents and the root one.
			remainingDeps[heads[i]] += 1;
		}
		
	}
	
	/**
	 * Buffer size of the configuration
	 * @return Buffer size of the configuration
	 */
	@Override
	public int bufferSize() {
		return buffer.size();
	}
	
	/**
	 * Stack size of the configuration
	 * @return Stack size of the configuration
	 */
	@Override
	public int stackSize() {
		return stack.size();
	}

	/**
	 * @see ims.oracle.IConfiguration#hasMinTwoStackElements()
	 */
	@Override
	public boolean hasMinTwoStackElements() {
		return stack.size() > 1;
	}
	
	/**
	 * Peek into the buffer
	 * @param d depth of location in buffer
	 * @return Token id of the buffer at depth {@code d}
	 */
	@Override
	public int peekBuffer(int d) {
		return buffer.get(d);
	}
	
	/**
	 * Peek into the stack
	 * @param d depth of location in stack
	 * @return Token id of the stack at depth {@code d}
	 */
	@Override
	public int peekStack(int d) {
		return stack.peek(d);
	}

	/**
	 * Check if an arc has attached a dep to its head
	 * @param dep the dep to check the head for
	 * @return true if dep has a head, otherwise false
	 */
	@Override
	public boolean hasHead(int dep) {
		// Unset entries are 0 and the root entry is -2, so this is also false for a token whose
		// head is the root.
		return getHead(dep) > 0;
	}
	
	/**
	 * Check if a token has all its children predicted
	 * @param head the head to check
	 * @return true if head has all dependents, otherwise false
	 */
	@Override
	public boolean hasAllDeps(int head) {
		return remainingDeps[head] == 0;
	}
	
	/**
	 * Not supported by this configuration.
	 * @param head the head to check
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public boolean hasAllLeftDeps(int head) {
		throw new UnsupportedOperationException("not implemented");
	}
	
	/**
	 * Not supported by this configuration.
	 * @param head the head to check
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public boolean hasAllRightDeps(int head) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public TokenState getTokenState(int i) {
		throw new UnsupportedOperationException("not implemented");
	}

	/**
	 * Apply a shift action: the front of the buffer is moved onto the stack.
	 * 
	 * Precondition: the buffer is not empty.
	 */
	public void doShift() {
		int b = buffer.removeFront();
		stack.add(b);
		totalTransitions++;
	}

	/**
	 * Apply a left-arc action: the second stack element becomes a dependent
	 * of the top stack element and is removed from the stack.
	 * 
	 * Precondition: the stack holds at least two elements.
	 * This has to be checked beforehand.
	 */
	public void doLA() {
		
		int s0 = stack.pop();
		int s1 = stack.pop();
		// Popping both and pushing s0 back drops s1 while keeping s0 as the new top.
		stack.add(s0); // s0 stays on top of the stack

		remainingDeps[s0] -= 1; // one remaining dep less for the head

		int dep = s1;
		int head = s0;
		
		predHeads[dep] = head;
		
		totalTransitions++;
	}

	/**
	 * Apply a right-arc action: the top stack element becomes a dependent
	 * of the second stack element and is removed from the stack.
	 * 
	 * Precondition: the stack holds at least two elements.
	 * This has to be checked beforehand.
	 */
	public void doRA() {
		
		int s0 = stack.pop();
		// peek rather than pop: the head s1 stays on the stack and only the dependent s0 leaves.
		int s1 = stack.peek(0);
		
		remainingDeps[s1] -= 1;
		
		int dep = s0;
		int head = s1;
		
		predHeads[dep] = head;
		
		totalTransitions++;
		
	}
	
	/**
	 * Apply a swap action: the second stack element is moved back to the
	 * front of the buffer.
	 * 
	 * Precondition: the stack holds at least two elements.
	 * This has to be checked beforehand.
	 */
	public void doSwap() {
		int s0 = stack.pop();
		int s1 = stack.pop();
				
		stack.add(s0);
		// s1 goes back to the front of the buffer, so the next shift moves it onto the stack
		// again.
		buffer.pushBack(s1);
		totalTransitions++;
	}

	@Override
	public int sentenceSize() {
		// Includes the root slot at index 0, so this is one more than the number of words.
		return predHeads.length;
	}

	@Override
	public int getBufferNoPushedBack() {
		return buffer.getBufferNoPushedBack();
	}

	@Override
	public String getTransitionSeqSignature() {
		throw new UnsupportedOperationException("not supported");
	}

	
	public MinimalConfiguration deepCopy() {
		Stack s = stack.copy();
		Buffer b = buffer.copy();
		int[] rD = Arrays.copyOf(remainingDeps, remainingDeps.length);
		int[] pH = Arrays.copyOf(predHeads, predHeads.length);
		
		return new MinimalConfiguration(s, b, rD, totalTransitions, pH);
	}
	
	public void applyTR(Configuration.TR tr) {
		switch(tr) {
		case SH : doShift(); break;
		case SW : doSwap(); break;
		case LA : doLA(); break;
		case RAS : doRA(); break;
		// Only these four transitions are applied here; any other value, including SB, ends in an
		// Error.
		default : throw new Error("!");
		}
	}

	public boolean isTerminal() {
		// Terminal means a single token left on the stack with an empty buffer.
		return (stack.size() == 1) && (buffer.size() == 0);
	}

	@Override
	public int getHead(int d) {
		return predHeads[d];
	}

	public int[] getHeads() {
		// Returns the live array, not a copy; writes by the caller change this configuration.
		return predHeads;
	}

	@Override
	public int getLbl(int i) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public StringBuilder appendStackSig(StringBuilder sb) {
		return Configuration.appendStackSigLinear(sb, this);
	}

	@Override
	public String getULBLStateSig() {
		return State.getULBLSig(this);
	}

	@Override
	public String getLBLStateSig() {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public int getRemainingDeps(int head) {
		return remainingDeps[head];
	}
	
	public String getStackBufSig() {
		// Each token id is cast to one char, buffer front to back followed by stack top to bottom,
		// so two configurations give equal strings only when their buffer and stack contents
		// match.
		StringBuilder sb = new StringBuilder(stack.size()+buffer.size());
		
		for (int i = 0 ; i < buffer.size(); i++) {
			sb.append((char)buffer.get(i));
		}
		for (int i = stack.size()-1 ; i >= 0; i--) {
			sb.append((char)stack.peek(i));
		}		
		return sb.toString();
	}

	/**
	 * Get a copy of the given configuration {@code c} in which the first element
	 * of the buffer has been shifted onto the stack. Predicted heads are not copied.
	 * @param c the original configuration; unchanged
	 * @param length the length of the original sentence
	 * @return a shifted version of {@code c}
	 */
	public static MinimalConfiguration getMinimalConfigurationCopyShiftedByOne(IConfiguration c, int length) {
		
		Stack stack = c.getStackCopy();
		// The copied stack gets the buffer front pushed on top, matching what doShift would do.
		stack.add(c.peekBuffer(0));
		
		Buffer buffer = Buffer.copyOfBufferShiftedOne(c);
		
		int[] remainingDeps = new int[length];
		for (int i = 0; i < length; i++)
			remainingDeps[i] = c.getRemainingDeps(i);
		
		// Left all zero, so hasHead is false for every token here.
		int[] predHeads = new int[length];
		
		// The extra transition accounts for the shift applied in the copy.
		return new MinimalConfiguration(stack,buffer,remainingDeps,c.getTotalTransitions() + 1, predHeads);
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
	public Configuration.TR getPrevTR() {
		throw new Error("not implemented");
	}

	@Override
	public boolean sbPermissible() {
		throw new Error("not implemented");
	}

	
}
