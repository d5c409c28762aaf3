/*
 * Stand-in for the push service's Base64 helper, on the JDK's codec.
 */
package com.urbanairship.util;

import java.io.IOException;

public class Base64 {
	public static byte[] decode(byte[] encoded) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public static byte[] encodeBytesToBytes(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
