/*
 * Binds client-ip.white into the list of allowed client IPs.
 */
package com.lc.ibps.cloud.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 客户端IP白名单 client-ip.white
 */
@ConfigurationProperties(prefix = "client-ip")
public class ClientIpConfig {

	private List<String> white;

	public List<String> getWhite() {
		return white;
	}

	public void setWhite(List<String> white) {
		this.white = white;
	}

	public boolean isWhite(String ip) {
		// Exact string match with no wildcard or range handling; an unset list makes this false
		// for every IP.
		return white != null && white.contains(ip);
	}
}
