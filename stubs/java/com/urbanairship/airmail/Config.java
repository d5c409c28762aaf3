/*
 * Stand-in for the push service's build switches: not a debug build.
 */
package com.urbanairship.airmail;

public class Config {
	public static boolean debug = false;
}
