package ims.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A mutable counter for use as a map value.
 */
public class MutableInt {

	private int value;

	public MutableInt(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Adds one to the count of key, starting at 1 for a new key.
	 */
	public static <K> void incrementMapValue(Map<K, MutableInt> m, K key) {
		MutableInt i = m.get(key);
		if (i == null)
			m.put(key, new MutableInt(1));
		else
			i.value++;
	}

	/**
	 * A new list of the entries, highest count first. The sort is stable, so ties keep the map's
	 * iteration order (with a TreeMap, the smallest key wins a tie).
	 */
	public static <K> List<Map.Entry<K, MutableInt>> getEntriesSortedByFrequencyDescending(Map<K, MutableInt> m) {
		List<Map.Entry<K, MutableInt>> l = new ArrayList<>(m.entrySet());
		l.sort((a, b) -> Integer.compare(b.getValue().value, a.getValue().value));
		return l;
	}
}
