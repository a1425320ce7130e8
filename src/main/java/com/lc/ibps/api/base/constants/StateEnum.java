/*
 * Status codes paired with message texts; the ERROR_SYSTEM_MAXIMUM_FILE_SIZE text is a format
 * template with one %s for the size limit in MB.
 */
package com.lc.ibps.api.base.constants;

/**
 * 返回状态码。
 */
public enum StateEnum {
	ILLEGAL_REQUEST(403, "非法请求"),
	ERROR_SYSTEM_MAXIMUM_FILE_SIZE(413, "上传文件过大[总上传文件大小不得超过%sMB]");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
