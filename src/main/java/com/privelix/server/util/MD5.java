/*
 * Computes the MD5 of a string's UTF-8 bytes as 32 hex characters; a null text throws.
 */
package com.privelix.server.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5签名
 */
public class MD5 {

	/** UTF-8字节的MD5，十六进制小写 */
	public static String md5Digest(String text) {
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
