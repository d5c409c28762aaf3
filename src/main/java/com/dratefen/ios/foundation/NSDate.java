/*
 * A point in time stored as a double count of seconds relative to the reference date. date() reads
 * the system clock and shifts it from the 1970 epoch by NSTimeIntervalSince1970. The other
 * initialisers set that count directly or offset another date's count.
 */
package com.dratefen.ios.foundation;

import java.util.Date;

public class NSDate extends NSObject {
	
	// Seconds between 1970-01-01 and the 2001-01-01 reference date
	public static double NSTimeIntervalSince1970 = 9783072e5 / 1.e3;
	
	public static NSDate date() {
		return new NSDate().init();
	}
	
	public static NSDate distantPast() {
		// The most negative float lies before any real date.
		return new NSDate().initWithTimeIntervalSinceReferenceDate(-Float.MAX_VALUE);
	}
	
	public NSDate dateByAddingTimeInterval(float seconds) {
		return new NSDate().initWithTimeIntervalSinceDate(seconds, this);
	}
	
	public double timeIntervalSinceNow() {
		// Takes a fresh current time on each call; the result is positive when this date is later
		// than now.
		return contents - date().contents;
	}
	private double contents;
	
	private NSDate() {
		super();

	}
	
	private NSDate init() {
		long timeMS = new Date().getTime();
		// For example, a clock reading of 1500 ms becomes 1.5 seconds before the epoch offset is
		// subtracted.
		contents = (timeMS / 1.e3) - NSTimeIntervalSince1970;
		return this;		
	}
	
	private NSDate initWithTimeIntervalSinceDate(float seconds, NSDate refDate) {
		contents = refDate.contents + seconds;
		return this;		
	}
	
	private NSDate initWithTimeIntervalSinceReferenceDate(float timeIntervalSinceJan2001) {
		contents = timeIntervalSinceJan2001;
		return this;		
	}
	
	@Override
	public String toString() {
		return "" + contents;
	}
}
