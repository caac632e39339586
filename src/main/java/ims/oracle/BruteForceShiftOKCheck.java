/*
 * Decides whether shifting keeps the gold tree reachable by running a greedy simulation on a
 * private MinimalConfiguration copy. The loop tries left-arc, then right-arc, then swap, then
 * shift, and succeeds once only two stack items remain; it fails when none of them applies. Each
 * check object mutates its copy, so it is good for one run only. The no-reswapping variant refuses
 * to swap while the item second from the top is still the one present at the start.
 */
package ims.oracle;

public class BruteForceShiftOKCheck {

	private MinimalConfiguration config;
	private DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder;
	private int[] heads;

	private BruteForceShiftOKCheck(IConfiguration config, DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder, int[] heads) {
		this.config = MinimalConfiguration.getMinimalConfigurationCopyShiftedByOne(config, heads.length);
		this.inOrder = inOrder;
		this.heads = heads;
	}

	public boolean canReachTerminal() {

		// Stops at two stack elements, the root and one token.
		while (config.stack.size() > 2) {
			if (DeterministicArcStandardOracle.canLeftArc(heads, config)) {
				config.doLA();
			} else if (DeterministicArcStandardOracle.canRightArc(heads, config)) {
				config.doRA();
			} else if (inOrder != null && DeterministicArcStandardSwapOldOracle.canSwap(heads, config, inOrder)) {
				config.doSwap();
			} else if (config.bufferSize() > 0) {
				config.doShift();
			} else {
				// More than two stack items, an empty buffer and no arc or swap possible: a dead
				// end.
				return false;
			}
		}

		return true;
	}

	private boolean canReachTerminalWithoutReswapping() {

		// Remembers the item second from the top at the start; swaps are allowed only once it has
		// changed.
		int initS1 = config.peekStack(1);

		while (config.stack.size() > 2) {
			if (DeterministicArcStandardOracle.canLeftArc(heads, config)) {
				config.doLA();
			} else if (DeterministicArcStandardOracle.canRightArc(heads, config)) {
				config.doRA();
			} else if (config.peekStack(1) != initS1 && DeterministicArcStandardSwapOldOracle.canSwap(heads, config, inOrder)) {
				// basically the same as canSwap(), but whether s1 is still the
				// same
				config.doSwap();
			} else if (config.bufferSize() > 0) {
				config.doShift();
			} else
				return false;
		}

		return true;
	}

	public static boolean canShift(IConfiguration c, DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder, int[] heads) {

		// An empty buffer makes shifting impossible, so no simulation is run.
		if (c.bufferSize() == 0)
			// if we can't do anything, we must be done
			return false;

		// A new check is built on each call because the simulation uses up its copy of the
		// configuration.
		BruteForceShiftOKCheck check = new BruteForceShiftOKCheck(c, inOrder, heads);
		return check.canReachTerminal();
	}

	public static boolean canShiftWithoutReswapping(IConfiguration c, DeterministicArcStandardSwapOldOracle.InOrderOrder inOrder, int[] heads) {

		if (c.bufferSize() == 0)
			// if we can't do anything, we must be done
			return false;

		BruteForceShiftOKCheck check = new BruteForceShiftOKCheck(c, inOrder, heads);
		return check.canReachTerminalWithoutReswapping();
	}

}
