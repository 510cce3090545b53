/*
 * Static helpers that turn text into a lowercase hex MD5 digest, an AES ciphertext encoded as
 * Base64, or a seed string from the current time. The methods share no state except the fixed key,
 * so they can be called in any order.
 */
package jp.valdefen.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 端末IDなどの暗号化。
 */
public class Crypto {

	/**
	 * Sixteen ASCII characters give 16 bytes, the length of an AES-128 key; every encrypt call
	 * uses this same key.
	 */
	private static final byte[] KEY = "jp.valdefen.quiz".getBytes();

	/** MD5の16進文字列 */
	public static String encryptMD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff turns each byte into a value from 0 to 255, so each byte always
			// gives two hex digits and a 16-byte digest gives 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** AES(ECB, PKCS5Padding)で暗号化し、Base64で返す */
	public static String encrypt(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// NO_WRAP leaves out line breaks, so the result is one unbroken Base64 string.
		return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
	}

	/** ゲスト用IDのシード(現在時刻) */
	public static String getGuestSeed() {
		return Long.toString(System.currentTimeMillis());
	}
}
