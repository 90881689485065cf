/*
 * Encrypts and decrypts strings with AES in CBC mode. The key and IV both come from one SHA-256
 * digest of the salt followed by the password. Cipher text travels as lower-case hex. The class
 * also offers an MD5 hex digest.
 */
package com.gallara.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption keyed by a password and a salt. The same password, salt and clear text always give
 * the same hex text, so an encrypted value can itself serve as a key or a lookup name.
 */
public class SimpleCrypto {

	public static String encrypt(String password, String cleartext, String salt) throws GeneralSecurityException {
		// Clear text is encoded as UTF-8, and PKCS5 padding rounds it up to whole 16-byte blocks.
		// So 5 ASCII characters give 16 bytes, or 32 hex digits, while exactly 16 bytes gain a
		// full extra block and give 64 digits.
		byte[] result = getCipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
		return toHex(result);
	}

	public static String decrypt(String password, String encrypted, String salt) throws GeneralSecurityException {
		// A wrong password or salt usually fails the padding check. It then throws
		// BadPaddingException, which is a GeneralSecurityException.
		byte[] result = getCipher(Cipher.DECRYPT_MODE, password, salt).doFinal(fromHex(encrypted));
		return new String(result, StandardCharsets.UTF_8);
	}

	/**
	 * The MD5 digest of the text as 32 lower-case hex digits.
	 */
	public static String toMd5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// Every Java platform must support MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The SHA-256 digest of salt and password gives the 128-bit key and the IV.
	 */
	private static Cipher getCipher(int mode, String password, String salt) throws GeneralSecurityException {
		// The salt comes before the password in the digest input. Swapping them changes both the
		// key and the IV.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Digest bytes 0 to 15 form the AES-128 key, and bytes 16 to 31 form the IV.
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
		return cipher;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// For a byte argument, Formatter adds 256 to negative values. So -1 prints as ff, and
			// every byte gives exactly two digits.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// Expects an even-length hex string. An odd final digit is ignored, and a non-hex pair
		// throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
