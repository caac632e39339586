/*
 * Records the transitions applied to a configuration as a string: each overridden transition
 * appends its key to the signature and then runs the inherited transition, and deepCopy carries
 * the signature into the copy.
 */
package ims.oracle;

import ims.data.Buffer;
import ims.data.Stack;

import java.util.Arrays;

/**
 * 
 * Same as {@link MinimalConfiguration}, but also sets an attribute for the transition signature
 * that can be abstracted for state signatures.
 *
 */
public class MinimalConfigurationWTRSig extends MinimalConfiguration {

	
	String trSig;

	public MinimalConfigurationWTRSig(int[] heads) {
		super(heads);
		// A fresh configuration starts with "0", so after a shift and then a left arc the
		// signature is "0" followed by the shift key and the left-arc key.
		trSig = "0";
	}

	private MinimalConfigurationWTRSig(Stack s, Buffer b, int[] rD, int totalTransitions, int[] pH, String trSig) {
		super(s,b,rD, totalTransitions,pH);
		this.trSig = trSig;
	}

	@Override
	public void doLA() {
		trSig += Configuration.TR.LA.k;
		super.doLA();
	}

	@Override
	public void doRA() {
		trSig += Configuration.TR.RAS.k;
		super.doRA();
	}

	@Override
	public void doShift() {
		trSig += Configuration.TR.SH.k;
		super.doShift();
	}

	@Override
	public void doSwap() {
		trSig += Configuration.TR.SW.k;
		super.doSwap();
	}

	@Override
	public String getTransitionSeqSignature() {
		return trSig;
	}
	
	@Override
	public MinimalConfigurationWTRSig deepCopy() {
		Stack s = stack.copy();
		Buffer b = buffer.copy();
		int[] rD = Arrays.copyOf(remainingDeps, remainingDeps.length);
		int[] pH = Arrays.copyOf(predHeads, predHeads.length);
		
		// Passing the same String is enough, because each later append makes a new String and
		// leaves the other copy's signature unchanged.
		return new MinimalConfigurationWTRSig(s, b, rD, totalTransitions, pH, trSig);
	}
	
}
