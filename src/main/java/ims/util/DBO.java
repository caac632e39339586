package ims.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug output: progress and status messages go to System.err, so stdout carries only results.
 * Every call flushes.
 */
public class DBO {

	/**
	 * The message after a "[HH:mm:ss] " prefix, then a newline.
	 */
	public static void println(String s) {
		printNoPrefix("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + s + "\n");
	}

	/**
	 * A bare newline, which also ends a progress line.
	 */
	public static void println() {
		printNoPrefix("\n");
	}

	public static void printlnNoPrefix(String s) {
		printNoPrefix(s + "\n");
	}

	public static void printNoPrefix(String s) {
		System.err.print(s);
		System.err.flush();
	}

	/**
	 * Erases the last erase characters with backspaces and prints s without a newline; returns the
	 * length of s, which the next call erases.
	 */
	public static int eraseAndPrint(int erase, String s) {
		printNoPrefix("\b".repeat(erase) + s);
		return s.length();
	}
}
