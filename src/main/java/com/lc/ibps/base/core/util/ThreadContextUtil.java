/*
 * Wipes every MDC key of the current thread, not only the ones set through LogUtil.
 */
package com.lc.ibps.base.core.util;

import org.slf4j.MDC;

/**
 * 线程日志上下文工具。
 */
public class ThreadContextUtil {

	/**
	 * 清除当前线程的日志上下文（MDC）。
	 */
	public static void cleanAll() {
		MDC.clear();
	}
}
