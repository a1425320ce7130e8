/*
 * Per-thread holder of the current RequestLocalModel. current() returns null until setCurrent is
 * called, and remove() clears the value so a pooled thread does not carry the previous request.
 */
package com.lc.ibps.cloud.request;

/**
 * 当前线程的请求信息。
 */
public class RequestLocal {

	private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<RequestLocalModel>();

	public static void setCurrent(RequestLocalModel current) {
		CURRENT.set(current);
	}

	public static RequestLocalModel current() {
		return CURRENT.get();
	}

	public static void remove() {
		CURRENT.remove();
	}
}
