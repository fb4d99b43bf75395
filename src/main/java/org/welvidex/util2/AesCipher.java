package org.welvidex.util2;

import com.badlogic.gdx.utils.Base64Coder;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wire format is base64 of one IV block followed by the CBC ciphertext; decrypt expects exactly
 * this layout.
 */
public final class AesCipher {
	/**
	 * Encrypts a string using AES in CBC mode.
	 *
	 * @param key
	 *            the key to pass to the AES algorithm, hex encoded
	 * @param plainText
	 *            the text to encrypt
	 * @return the random IV followed by the encrypted text, encoded in base64
	 */
	public static String encrypt(final String key, final String plainText) {
		// The key must be hex; its byte length (16, 24 or 32) picks the AES key size, e.g. 32 hex
		// digits give AES-128.
		final byte[] keyBytes = hexToBytes(key);
		final byte[] plainTextbytes = plainText.getBytes(Charset.forName("UTF-8"));
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			final int blockSize = cipher.getBlockSize();
			final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			// A fresh IV per call makes equal plaintexts encrypt to different output.
			final byte[] randomIV = new byte[blockSize];
			final SecureRandom random = SecureRandom.getInstance("SHA1PRNG"); //$NON-NLS-1$
			random.nextBytes(randomIV);
			final IvParameterSpec ivSpec = new IvParameterSpec(randomIV);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			final byte[] encrypted = cipher.doFinal(plainTextbytes);
			// Example: 20 UTF-8 bytes pad to 32, so merged holds 16 + 32 = 48 bytes, which is 64
			// base64 characters.
			final byte[] merged = new byte[encrypted.length + blockSize];
			System.arraycopy(randomIV, 0, merged, 0, blockSize);
			System.arraycopy(encrypted, 0, merged, blockSize, encrypted.length);
			return new String(Base64Coder.encode(merged));
		} catch (final InvalidKeyException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		} catch (final GeneralSecurityException e) {
			// should
			// never
			// happen
			e.printStackTrace();
			throw new IllegalStateException("Unexpected exception during encryption", e);
		}
	}

	/**
	 * Decrypts a base64 string using AES in CBC mode.
	 *
	 * @param key
	 *            the key to pass to the AES algorithm, hex encoded
	 * @param base64CipherText
	 *            the text to decrypt
	 * @return the decrypted text or null if the padding is invalid (e.g. wrong AES key)
	 */
	public static String decrypt(final String key, final String base64CipherText) {
		final byte[] keyBytes = hexToBytes(key);
		final byte[] plainTextbytes = Base64Coder.decode(base64CipherText);
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			final int blockSize = cipher.getBlockSize();
			final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			final byte[] randomIV = new byte[blockSize];
			// Input shorter than one block throws from arraycopy instead of returning null.
			System.arraycopy(plainTextbytes, 0, randomIV, 0, blockSize);
			final IvParameterSpec ivSpec = new IvParameterSpec(randomIV);
			final byte[] encrypted = new byte[plainTextbytes.length - blockSize];
			System.arraycopy(plainTextbytes, blockSize, encrypted, 0, encrypted.length);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			// A wrong key usually fails the padding check and leads to null, but it can pass by
			// chance and return garbled text.
			final byte[] decrypted = cipher.doFinal(encrypted);
			return new String(decrypted, Charset.forName("UTF-8"));
		} catch (final InvalidKeyException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		} catch (final BadPaddingException e) {
			// Should
			// happen
			// when
			// key
			// is
			// incorrect
			return null;
		} catch (final GeneralSecurityException e) {
			// should
			// never
			// happen
			e.printStackTrace();
			throw new IllegalStateException("Unexpected exception during decryption", e);
		}
	}

	private static byte[] hexToBytes(final String hex) {
		// An odd trailing hex digit is dropped; a non-hex character throws NumberFormatException.
		final byte[] bts = new byte[hex.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			// byteValue keeps the low 8 bits, so "ff" becomes -1.
			bts[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return bts;
	}

	/**
	 * Gives two upper-case characters per byte, e.g. {-1, 10} gives "FF0A"; null gives "".
	 */
	public static String bytesToHex(final byte[] data) {
		if (data == null) { return ""; }
		final StringBuffer buf = new StringBuffer(data.length * 2);
		for (int idx = 0; idx < data.length; idx++) {
			// >> sign-extends negative bytes, so the mask keeps the nibble in 0..15.
			buf.append("0123456789ABCDEF".charAt(data[idx] >> 4 & 0x0f));
			buf.append("0123456789ABCDEF".charAt(data[idx] & 0x0f));
		}
		return buf.toString();
	}
}
