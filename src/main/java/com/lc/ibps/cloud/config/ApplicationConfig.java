/*
 * Spring Boot binds app.* properties into this bean. Besides the service's identity, it holds two
 * Ribbon selection switches and per-host weights that getOrderedWeight() hands out sorted.
 */
package com.lc.ibps.cloud.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 应用配置 app.*
 */
@ConfigurationProperties(prefix = "app")
public class ApplicationConfig {

	private String id;
	private String name;
	private String version;
	private String ipAddress;
	private Integer port;
	/** 是否按来源IP代理Ribbon选取 */
	private boolean ribbonProxy = true;
	/** 是否优先选取与来源IP同主机的实例 */
	private boolean ribbonLocalProxy = false;
	/** key: 主机  value: 分值 */
	private Map<String, Integer> weight = new LinkedHashMap<String, Integer>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public boolean isRibbonProxy() {
		return ribbonProxy;
	}

	public void setRibbonProxy(boolean ribbonProxy) {
		this.ribbonProxy = ribbonProxy;
	}

	public boolean isRibbonLocalProxy() {
		return ribbonLocalProxy;
	}

	public void setRibbonLocalProxy(boolean ribbonLocalProxy) {
		this.ribbonLocalProxy = ribbonLocalProxy;
	}

	/**
	 * Replaces the whole map; the raw map has no getter and is read only through
	 * getOrderedWeight().
	 */
	public void setWeight(Map<String, Integer> weight) {
		this.weight = weight;
	}

	/**
	 * 按分值从高到低排列的权重。
	 */
	public Map<String, Integer> getOrderedWeight() {
		// The entries are copied so that sorting leaves the bound map untouched.
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(weight.entrySet());
		// Sorts by value, highest first: {a=1, b=5, c=3} becomes b, c, a. Equal scores keep their
		// map order because List.sort is stable, and a null score throws.
		entries.sort(Collections.reverseOrder(Map.Entry.comparingByValue()));
		// A LinkedHashMap keeps the sorted order for callers that iterate it.
		Map<String, Integer> ordered = new LinkedHashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : entries) {
			ordered.put(entry.getKey(), entry.getValue());
		}
		return ordered;
	}
}
