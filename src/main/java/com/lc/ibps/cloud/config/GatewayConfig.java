/*
 * Binds gateway.* properties: a switch that turns the gateway checks off, regex patterns for paths
 * exempt from them, the two secret values read by SecrectUtil, and the origins echoed on /error.
 * With disable unset, it defaults to false, so the checks stay on.
 */
package com.lc.ibps.cloud.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 网关配置 gateway.*
 */
@ConfigurationProperties(prefix = "gateway")
public class GatewayConfig {

	/** 关闭网关校验 */
	private boolean disable;
	/** 不校验的地址，正则表达式 */
	private List<String> ignoreUrls;
	/**
	 * Read through SecrectUtil.getGatewaySecretValue().
	 */
	private String gatewaySecret;
	/**
	 * Read through SecrectUtil.getInnerSecretValue().
	 */
	private String innerSecret;
	/** /error 回显的跨域来源 */
	private List<String> allowedOrigins;

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public List<String> getIgnoreUrls() {
		return ignoreUrls;
	}

	public void setIgnoreUrls(List<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}

	public String getGatewaySecret() {
		return gatewaySecret;
	}

	public void setGatewaySecret(String gatewaySecret) {
		this.gatewaySecret = gatewaySecret;
	}

	public String getInnerSecret() {
		return innerSecret;
	}

	public void setInnerSecret(String innerSecret) {
		this.innerSecret = innerSecret;
	}

	public List<String> getAllowedOrigins() {
		return allowedOrigins;
	}

	public void setAllowedOrigins(List<String> allowedOrigins) {
		this.allowedOrigins = allowedOrigins;
	}
}
