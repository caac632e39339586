package ims.util;

import java.util.HashMap;
import java.util.Map;

/**
 * An immutable pair of ints with value equality; intPairPool hands out one shared instance per
 * value.
 */
public class IntPair {

	public static final Pool intPairPool = new Pool();

	public final int i1;
	public final int i2;

	public IntPair(int i1, int i2) {
		this.i1 = i1;
		this.i2 = i2;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntPair && ((IntPair) o).i1 == i1 && ((IntPair) o).i2 == i2;
	}

	@Override
	public int hashCode() {
		return 31 * i1 + i2;
	}

	/**
	 * A cache of canonical instances.
	 */
	public static class Pool {
		private final Map<IntPair, IntPair> pool = new HashMap<>();

		public synchronized IntPair get(int i1, int i2) {
			IntPair p = new IntPair(i1, i2);
			IntPair r = pool.putIfAbsent(p, p);
			return r == null ? p : r;
		}
	}
}
