/*
 * Thin wrappers over Hutool's StrUtil: blank means null, empty or whitespace only, while empty
 * means null or zero length.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具。
 */
public class StringUtil {

	public static boolean isBlank(CharSequence str) {
		return StrUtil.isBlank(str);
	}

	public static boolean isNotBlank(CharSequence str) {
		return StrUtil.isNotBlank(str);
	}

	public static boolean isEmpty(CharSequence str) {
		return StrUtil.isEmpty(str);
	}
}
