/*
 * Exposes a parser configuration to the oracles through stack and buffer peeks by relative
 * position and token states. It also gives the heads and labels assigned so far, whether each
 * token has its dependents, state signatures and the transition history. Tokens are addressed by
 * integer index within the sentence.
 */
package ims.oracle;

import ims.data.Stack;

public interface IConfiguration {
	/**
	 * Tells where a token is. Each constant fixes two flags, so callers test stack or buffer
	 * membership directly; Gone clears both.
	 */
	public static enum TokenState {
		OnStack(true, false), OnBuffer(false, true), Gone(false, false);
		public final boolean onStack;
		public final boolean onBuffer;

		TokenState(boolean s, boolean b) {
			onStack = s;
			onBuffer = b;
		}
	}

	char STATE_SIG_SEPARATOR = '\u0201';

	int sentenceSize();

	int bufferSize();

	int stackSize();

	boolean hasMinTwoStackElements();

	int peekBuffer(int relIndex);

	int peekStack(int relIndex);

	int getHead(int k);

	int getLbl(int k);

	boolean hasHead(int k);

	boolean hasAllDeps(int k);

	boolean hasAllLeftDeps(int k);

	boolean hasAllRightDeps(int k);

	TokenState getTokenState(int k);

	int getBufferNoPushedBack();

	String getTransitionSeqSignature();

	StringBuilder appendStackSig(StringBuilder sb);

	String getULBLStateSig();

	String getLBLStateSig();

	int getRemainingDeps(int k);

	Stack getStackCopy();

	/**
	 * The number of transitions applied so far. DeterministicModelOracle uses it as the index into
	 * its cached decoded sequence.
	 */
	int getTotalTransitions();

	boolean isBlockedForShift();

	Configuration.TR getPrevTR();

	boolean sbPermissible();

}
