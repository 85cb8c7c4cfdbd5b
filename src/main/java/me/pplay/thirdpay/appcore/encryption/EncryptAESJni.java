package me.pplay.thirdpay.appcore.encryption;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.pplay.thirdpay.log.Logger;

/**
 * AES codec of the pay protocol: signed requests, server replies and the pay page's client links.
 * Its native library playVipAes can't be had, so the codec is done here in Java with one fixed
 * key. A failure is logged and gives null.
 */
public final class EncryptAESJni {
	private static final byte[] KEY = "pplay.thirdpay.k".getBytes();

	public static byte[] EncryptAESNetwork(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] DecryptAESNetwork(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			Logger.log("EncryptAESJni " + e);
			return null;
		}
	}
}
