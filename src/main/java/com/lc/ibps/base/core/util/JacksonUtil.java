/*
 * Serialises objects to JSON with one shared ObjectMapper.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON转换工具。
 */
public class JacksonUtil {

	/**
	 * Shared by all callers; ObjectMapper is thread-safe once it is configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// Wraps Jackson's checked exception in an unchecked one so callers such as
			// APIResult.toString() need no throws clause.
			throw new IllegalArgumentException(e);
		}
	}
}
