package com.parse;

/**
 * Test helper: Parse initialises once per process, Robolectric makes a new App per test.
 * Parse.destroy() is package-private, so it is reached from this package.
 */
public class ParseTestReset {

	public static void reset() {
		Parse.destroy();
	}
}
