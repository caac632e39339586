package ims.hotcoref.symbols;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps strings to consecutive int ids. Ids 0 and 1 are reserved: 0 means unknown (what a frozen
 * mapping returns for an unseen string) and 1 is the "missing" filler of the feature code, so
 * real strings get ids from 2 on.
 */
public class StringSymbolMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int UNKNOWN = 0;
	public static final int FIRST_ID = 2;

	private final Map<String, Integer> map = new HashMap<>();
	private final List<String> strings = new ArrayList<>();
	private boolean frozen = false;
	private String[] inverted;

	/**
	 * Returns the id of s. While the mapping is not frozen, an unseen string gets the next id;
	 * once it is frozen, an unseen string gives 0 and nothing is added.
	 */
	public int lookup(String s) {
		Integer id = map.get(s);
		if (id != null)
			return id;
		if (frozen)
			return UNKNOWN;
		int r = FIRST_ID + strings.size();
		map.put(s, r);
		strings.add(s);
		inverted = null;
		return r;
	}

	/**
	 * Returns the strings indexed by id, with null at 0 and 1. The array is shared and must not
	 * be changed.
	 */
	public String[] getInverted() {
		String[] r = inverted;
		if (r == null) {
			r = new String[size()];
			for (int i = 0; i < strings.size(); i++)
				r[FIRST_ID + i] = strings.get(i);
			inverted = r;
		}
		return r;
	}

	public void freeze() {
		frozen = true;
	}

	/**
	 * The largest id plus one, i.e. 2 plus the number of strings.
	 */
	public int size() {
		return FIRST_ID + strings.size();
	}
}
