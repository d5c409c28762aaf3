package com.quaredor.orbital.util;

import java.util.Base64;

/**
 * Base64 for plist data elements and NSData descriptions. Encoding writes one line with padding;
 * decoding skips line breaks and other characters outside the alphabet, as plist data is wrapped.
 */
public class Base64Coder
{
	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
