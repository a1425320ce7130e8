/*
 * Unchecked business exception whose getMessage() returns the message argument exactly as it was
 * passed.
 */
package com.lc.ibps.base.core.exception;

/**
 * 业务异常，异常信息即传入的 message。
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(int code, String message, Object... args) {
		super(message);
	}
}
