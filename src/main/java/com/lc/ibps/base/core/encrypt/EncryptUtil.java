/*
 * Hashes bytes with MD5 through Hutool's DigestUtil.
 */
package com.lc.ibps.base.core.encrypt;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * 加密工具。
 */
public class EncryptUtil {

	/**
	 * MD5摘要，十六进制小写。
	 */
	public static String encryptMd5(byte[] data) {
		return DigestUtil.md5Hex(data);
	}
}
