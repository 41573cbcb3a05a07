/*
 * Computes the MD5 digest of a string or byte array and returns it as 32 lowercase hex characters,
 * or null if anything throws.
 */
package com.baidu.social.core.sinasso;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * Digit
	 */
	private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String hexdigest(String s) {
		try {
			// getBytes() uses the platform default charset, so non-ASCII text may hash differently
			// across devices.
			return hexdigest(s.getBytes());
		} catch (Exception e) {
			return null;
		}
	}

	public static String hexdigest(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			byte[] md = digest.digest();
			char hex[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte b = md[i];
				// High nibble first: byte 0xAB (-85) sign-extends on >>>, but & 0xf keeps 0xA
				// giving 'a', then the low nibble gives 'b'.
				hex[k++] = hexDigits[b >>> 4 & 0xf];
				hex[k++] = hexDigits[b & 0xf];
			}
			return new String(hex);
		} catch (Exception e) {
			return null;
		}
	}
}
