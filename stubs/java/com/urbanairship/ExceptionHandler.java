/*
 * Stand-in for the push service's exception reporter: it logs the exception.
 */
package com.urbanairship;

public class ExceptionHandler {
	public static void logException(Exception e) {
		Logger.error("Push service error.", e);
	}
}
