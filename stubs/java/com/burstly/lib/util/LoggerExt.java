/*
 * Stand-in for the Burstly ad SDK's log switch.
 */
package com.burstly.lib.util;

public class LoggerExt {
	public static void setLogLevel(int level) {
	}
}
