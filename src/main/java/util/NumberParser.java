/*
 * One static helper that turns a displayed quote string into a float. A null text also gives 0,
 * because the exception it causes is caught.
 */
package util;

/**
 * Reads the number a quote view shows: grouping commas and a trailing "%" are dropped, so
 * "1,234.50" gives 1234.5 and "+1.20%" gives 1.2. "-", "" or any other unparsable text gives 0.
 */
public class NumberParser {
	public static float parse(String text) {
		try {
			return Float.parseFloat(text.replace(",", "").replace("%", "").trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
