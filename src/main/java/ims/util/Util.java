package ims.util;

import java.util.Locale;
import java.util.StringJoiner;

/**
 * Small string and process helpers.
 */
public class Util {

	public static long getCurrentProcessPID() {
		return ProcessHandle.current().pid();
	}

	/**
	 * The value with a comma every three digits, e.g. 1234567 gives "1,234,567"; a duration in
	 * milliseconds (isMillis) gets the unit " ms" appended.
	 */
	public static String insertCommas(long value, boolean isMillis) {
		return String.format(Locale.ROOT, "%,d", value) + (isMillis ? " ms" : "");
	}

	/**
	 * The toString() of every item, separated by sep; no items give "".
	 */
	public static String joinStrings(Iterable<?> items, String sep) {
		StringJoiner sj = new StringJoiner(sep);
		for (Object o : items)
			sj.add(String.valueOf(o));
		return sj.toString();
	}

	/**
	 * The value left-padded with zeros to width digits, e.g. (4, 7) gives "0007".
	 */
	public static String padZerosFront(int width, int value) {
		return String.format("%0" + width + "d", value);
	}
}
