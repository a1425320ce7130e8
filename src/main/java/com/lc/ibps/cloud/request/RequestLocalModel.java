/*
 * Per-request state: the caller's IP and a map from key to an already chosen instance, so later
 * lookups in the same request can reuse that choice.
 */
package com.lc.ibps.cloud.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求信息：来源IP及本次请求已选取的服务实例。
 */
public class RequestLocalModel {

	private String ip;
	/**
	 * Starts empty; putLoadBalance overwrites an existing key, and getLoadBalance returns null for
	 * an unknown one.
	 */
	private Map<String, String> loadBalance = new HashMap<String, String>();

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void putLoadBalance(String key, String value) {
		loadBalance.put(key, value);
	}

	public String getLoadBalance(String key) {
		return loadBalance.get(key);
	}
}
