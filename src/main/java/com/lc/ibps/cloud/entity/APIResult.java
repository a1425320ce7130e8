/*
 * Response body made of a state code, a message and a cause. toString() serialises the object
 * through JacksonUtil, e.g. {"state":400,"message":null,"cause":"bad"}.
 */
package com.lc.ibps.cloud.entity;

import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * 接口返回结果，toString() 即其JSON。
 */
public class APIResult<T> {

	private int state;
	private String message;
	private String cause;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	@Override
	public String toString() {
		return JacksonUtil.toJsonString(this);
	}
}
