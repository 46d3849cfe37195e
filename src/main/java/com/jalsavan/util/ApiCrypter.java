package com.jalsavan.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the API traffic (requests to the server and its replies).
 *
 * Scheme (the server does exactly the same, in reverse):
 * <ul>
 * <li>passphrase: Java system property {@code jalsavan.apiKey}, default {@link #DEFAULT_PASSPHRASE}
 *     ("jalsavan-api-key");</li>
 * <li>key: the first 16 bytes of SHA-256(passphrase as UTF-8 bytes), used as an AES-128 key;</li>
 * <li>cipher: AES/CBC/PKCS5Padding with a random 16-byte IV per message;</li>
 * <li>text form: lowercase hex of (IV || ciphertext), i.e. the first 32 hex digits are the IV;</li>
 * <li>the plain text is UTF-8.</li>
 * </ul>
 * Encrypting: plain UTF-8 bytes -> AES-CBC with a fresh IV -> hex(IV || ciphertext).
 * Decrypting: trim, hex -> bytes, split off the first 16 bytes as IV, AES-CBC decrypt the rest -> UTF-8 bytes.
 */
public class ApiCrypter {

	public static final String PASSPHRASE_PROPERTY = "jalsavan.apiKey";
	public static final String DEFAULT_PASSPHRASE = "jalsavan-api-key";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec keySpec;

	public ApiCrypter() {
		String passphrase = System.getProperty(PASSPHRASE_PROPERTY, DEFAULT_PASSPHRASE);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
			keySpec = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 not available", e);
		}
	}

	/**
	 * @return lowercase hex of (IV || AES-CBC ciphertext of the UTF-8 bytes of plain)
	 */
	public String encrypt(String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, all, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			return toHex(all);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES encryption failed", e);
		}
	}

	/**
	 * @param text lowercase (or uppercase) hex of (IV || ciphertext), surrounding white space ignored
	 * @return the plain bytes (UTF-8 text)
	 * @throws Exception if the text is not hex, too short, or does not decrypt with this key
	 */
	public byte[] decrypt(String text) throws Exception {
		if (text == null) throw new IllegalArgumentException("nothing to decrypt");
		byte[] all = fromHex(text.trim());
		if (all.length < IV_LENGTH * 2 || all.length % IV_LENGTH != 0)
			throw new IllegalArgumentException("not an encrypted text (length " + all.length + ")");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(all, 0, IV_LENGTH));
		return cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
	}

	private static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex at " + (2 * i));
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
