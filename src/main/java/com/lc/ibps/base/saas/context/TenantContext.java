/*
 * Holds a per-thread tenant ID; clear() removes it so a reused pool thread starts empty.
 */
package com.lc.ibps.base.saas.context;

/**
 * 当前线程的租户上下文。
 */
public class TenantContext {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();

	public static void clear() {
		TENANT_ID.remove();
	}
}
