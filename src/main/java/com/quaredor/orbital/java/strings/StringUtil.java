package com.quaredor.orbital.java.strings;

import java.io.IOException;
import java.io.StringReader;

/**
 * A collection of static utility methods for Strings.
 * 
 */
public abstract class StringUtil
{	
	/**
	 * Checks that <tt>s</tt> is not null.
	 * 
	 * @param s The string to check.
	 * @return <tt>s</tt>
	 * @throws IllegalStateException If <tt>s</tt> is null.
	 */
	public static String CheckNull(String s) {
		if (s == null) throw new IllegalStateException("String was NULL");
		return s;
	}
	
	/**
	 * If <tt>s</tt> is null, returns the empty string instead.
	 * 
	 * @param s The string to test.
	 * @return <tt>s</tt>
	 */
	public static String UnNull(String s) {
		return s == null ? "" : s;
	}
	
	/**
	 * If <tt>s</tt> is null, returns the empty string instead.
	 * If <tt>s</tt> is not null, returns the result of <tt>s.toString()</tt>
	 * 
	 * @param s The value to test.
	 * @return <tt>s</tt> as a string
	 */
	public static <X> String UnNullToString(X s) {
		return s == null ? "" : s.toString();
	}
	
	/**
	 * Capitalizes the first character of <tt>s</tt>.
	 * 
	 * @param s The string to uppercase the first character of.
	 * @return <tt>s</tt> with its first character uppercased.
	 */
	public static String capitalizeFirst(String s)
	{
		// Only the first character changes; the rest keeps its case.
		if (s == null || s.length() == 0)
		{
			return s;
		}
		char[] characters = s.toCharArray();
		characters[0] = Character.toUpperCase(characters[0]);
		return new String(characters);
	}
	
	/**
	 * Converts the <tt>input</tt> string to proper case: lowercases it and
	 * uppercases the first letter of each word.
	 * 
	 * @param input The string to properly case.
	 * @return The string properly cased.
	 * @throws IOException If an IO error occurs parsing the string. 
	 */
	public static String properCase(String input) throws IOException {
		// Null input throws NullPointerException. Only the listed punctuation starts a new word,
		// so "o'neil-SMITH" gives "O'Neil-smith".
		StringReader stream = new StringReader(input.toLowerCase());
		boolean precededBySpace = true;
		StringBuffer result = new StringBuffer();
		while (true) {
			int ich = stream.read();
			if (ich == -1) {
				return result.toString();
			}
			char ch = (char)ich;
			if (ch == ' ' || ch == '"' || ch == '(' || ch == '.' || ch == '/' || ch == '\\' || ch == ',' || ch == '\'')
			{
				result.append(ch);
				precededBySpace = true;
			}
			else if (precededBySpace) {
				result.append(Character.toUpperCase(ch));
				precededBySpace = false;
			}
			else {
				result.append(ch);
			}
		}
	}
	
	/**
	 * Pad <tt>str</tt> on the left with <tt>padChar</tt> so that the total length is at least <tt>length</tt>.
	 * If <tt>str</tt> is already longer than <tt>length</tt> then no padding occurs.
	 * @param str The string to pad
	 * @param length The desired size of the output string.
	 * @param padChar The string to pad with.
	 * @return The padded string, or "{null}" if <tt>str</tt> is null.
	 */
	public static String padLeft(String str, int length, String padChar) {
		if (str == null) {
			return "{null}";
		}
		// padChar is prepended whole each time, so padLeft("7", 3, "0") gives "007". A
		// two-character padChar can overshoot, as padLeft("x", 2, "ab") gives "abx". padChar must
		// be non-empty whenever padding is needed, or this loop never ends.
		while (str.length() < length)
		{
			str = padChar + str;
		}
		return str;
	}
	
	public static boolean isNullOrEmpty(String value)
	{
		// Whitespace-only strings count as non-empty.
		return value == null || value.equals("");
	}
}
