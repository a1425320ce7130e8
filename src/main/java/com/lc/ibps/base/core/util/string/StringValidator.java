/*
 * Validates a string against a regular expression with Hutool's ReUtil.isMatch.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.ReUtil;

/**
 * 字符串校验。
 */
public class StringValidator {

	/**
	 * value 是否完整匹配正则表达式 regex。
	 */
	public static boolean valid(String regex, String value) {
		return ReUtil.isMatch(regex, value);
	}
}
