package com.dratefen.ios.foundation;

import java.text.NumberFormat;
import java.util.Locale;

public class NSNumberFormatter {
	private final Locale locale;

	private NSNumberFormatter(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Groups thousands with commas whatever the device's locale: 12345 gives "12,345".
	 */
	public static NSNumberFormatter commaFormatter() {
		return new NSNumberFormatter(Locale.US);
	}

	/**
	 * Null for a null number.
	 */
	public String stringFromNumber(Number number) {
		return number == null ? null : NumberFormat.getIntegerInstance(locale).format(number);
	}
}
