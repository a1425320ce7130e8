/*
 * Per-thread request ID holder; cleanAll removes the value so a reused pool thread does not see
 * the previous request's ID.
 */
package com.lc.ibps.base.web.context;

/**
 * 当前线程的请求上下文ID。
 */
public class ContextUtil {

	private static final ThreadLocal<String> ID = new ThreadLocal<String>();

	public static void setId(String id) {
		ID.set(id);
	}

	public static String getId() {
		return ID.get();
	}

	public static void cleanAll() {
		ID.remove();
	}
}
