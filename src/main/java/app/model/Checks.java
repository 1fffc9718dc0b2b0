/*
 * Integer helpers that treat zero as invalid and throw NullPointerException via throw null.
 */
package app.model;

public final class Checks {

    public static boolean matches(int value, int expected) {
		if (value != 0) {
			return value == expected;
		} else throw null;
	}
	public static int toIndex(int value) 
	{
		if (value != 0) {
			// Converts a one-based value to zero-based, so 3 becomes 2.
			return value - 1;
		} else
			throw null;
	}
}
