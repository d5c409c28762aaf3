/*
 * Stand-in for the push service's cipher. The messages the device and the push server exchange
 * are encrypted with the session key (the "tut") that the box office hands out with the server;
 * here with AES, keyed by the MD5 of that session key.
 */
package com.urbanairship;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	/** No session key yet: the box office has not assigned a server. */
	public static class NullUUID extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private final SecretKeySpec key;

	public Crypto(String tut) throws NullUUID {
		if (tut == null)
			throw new NullUUID();
		try {
			key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(tut.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
