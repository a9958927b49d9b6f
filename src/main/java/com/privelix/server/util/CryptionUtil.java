/*
 * Decrypts Base64 text with AES, using the key string's UTF-8 bytes as the key.
 */
package com.privelix.server.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * 客户端数据解密：Base64 + AES/ECB/PKCS5Padding，密钥为16个字符的deckey
 */
public class CryptionUtil {

	private static Logger log = Logger.getLogger(CryptionUtil.class);

	/** 解密失败时返回空数据 */
	public static byte[] Decrypt(String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key must be 16, 24 or 32 bytes long or init throws, which lands in the catch.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return cipher.doFinal(Base64.getDecoder().decode(data.trim()));
		} catch (Exception e) {
			log.info("解密失败:" + e);
			// Callers get an empty array instead of an exception.
			return new byte[0];
		}
	}
}
