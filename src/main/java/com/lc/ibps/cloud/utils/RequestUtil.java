/*
 * Resolves the caller's IP address from a servlet request.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具。
 */
public class RequestUtil {

	/**
	 * 客户端IP：X-Forwarded-For 的第一个地址，否则为请求的远程地址。
	 */
	public static String getIpAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtil.isNotBlank(forwarded)) {
			return forwarded.split(",")[0].trim();
		}
		// Without the header, the direct peer's address is used.
		return request.getRemoteAddr();
	}
}
