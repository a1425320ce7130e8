/*
 * Copies map entries into SLF4J's per-thread MDC so later log lines on this thread carry them.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志上下文工具。
 */
public class LogUtil {

	/**
	 * 将键值逐个放入当前线程的日志上下文（MDC）。
	 */
	public static void setMDC(Map<String, String> contextMap) {
		// Existing keys are overwritten and other MDC keys are kept; a null map throws.
		for (Map.Entry<String, String> entry : contextMap.entrySet()) {
			MDC.put(entry.getKey(), entry.getValue());
		}
	}
}
