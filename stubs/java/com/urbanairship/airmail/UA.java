/*
 * Stand-in for the push service's constants: its action prefix, preference file and keys, and
 * the session key of the current connection (set by BoxOfficeClient).
 */
package com.urbanairship.airmail;

public class UA {
	public static final String BASE_PACKAGE = "com.urbanairship.airmail";
	public static final String TAG = "com.urbanairship.airmail";
	public static final String PUSH_ENABLED = "UAPushEnabled";
	public static final String LASTREG_KEY = "UALastRegistration";
	public static String tut;
}
