/*
 * Encrypts and decrypts strings with DES, using Base64 as the text form of the ciphertext.
 * encryptDES turns plaintext into Base64 ciphertext and decryptDES reverses it. Both methods build
 * the key from the key string's bytes in the platform default charset. Both pick ECB or CBC from
 * one shared static flag, so text round-trips only when both sides use the same flag, key and IV.
 */
package me.pplay.android.playmeid;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.pplay.thirdpay.device.Base64Codec;

public class DES {
	/**
	 * No shown code assigns this flag, so both methods take the CBC branch. In ECB mode the IV
	 * below is not used.
	 */
	private static boolean isECB = false;
	/**
	 * Eight bytes, matching the DES block size that CBC needs. The same array serves both methods,
	 * which is what lets decryptDES read what encryptDES wrote.
	 */
	private static byte[] iv = { (byte) 0x6b, (byte) 0x2a, (byte) 0x5b,
			(byte) 0x61, (byte) 0x77, (byte) 0x61, (byte) 0x25, (byte) 0x72 };

	public static String decryptDES(String decryptString, String decryptKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher;
		// The ciphertext arrives as Base64 text, so it is turned back into raw bytes before the
		// cipher sees it.
		byte[] encrypted = Base64Codec.decode(decryptString);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), "DES");
		if (isECB) {
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// doFinal strips the PKCS5 padding. A wrong key or damaged data usually fails here
			// with BadPaddingException.
			byte decryptedData[] = cipher.doFinal(encrypted);
			return new String(decryptedData);
		} else {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			byte decryptedData[] = cipher.doFinal(encrypted);
			return new String(decryptedData);
		}

	}

	/**
	 * Returns the padded ciphertext as Base64. PKCS5 always adds padding: 5 input bytes give 8
	 * cipher bytes (12 Base64 chars), and 8 input bytes give 16 cipher bytes (24 chars).
	 */
	public static String encryptDES(String encryptString, String encryptKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher;
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");
		if (isECB) {
			cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64Codec.encode(cipher
					.doFinal(encryptString.getBytes()));
		} else {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			return Base64Codec.encode(cipher
					.doFinal(encryptString.getBytes()));
		}
	}

}
