/*
 * Flattens an exception chain into one string so a message can be matched wherever it sits in the
 * chain.
 */
package com.lc.ibps.base.core.util;

/**
 * 异常工具。
 */
public class ExceptionUtil {

	/**
	 * 异常及其全部原因的描述，便于匹配被包装在原因中的信息。
	 */
	public static String analysisCause(Throwable throwable) {
		StringBuilder builder = new StringBuilder(String.valueOf(throwable));
		// Stops at the end of the chain, or when a cause points back at the top exception. Each
		// level adds its toString(), e.g. "A: x" then "\nCaused by: B: y".
		for (Throwable cause = throwable.getCause(); cause != null && cause != throwable; cause = cause.getCause()) {
			builder.append("\nCaused by: ").append(cause);
		}
		return builder.toString();
	}
}
