/*
 * Reads the gateway and inner secrets from the GatewayConfig bean on every call. It therefore
 * needs AppUtil to already hold the Spring context.
 */
package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.cloud.config.GatewayConfig;

/**
 * 网关、内部调用密钥（gateway.gateway-secret、gateway.inner-secret）。
 */
public class SecrectUtil {

	public static String getGatewaySecretValue() {
		return AppUtil.getBean(GatewayConfig.class).getGatewaySecret();
	}

	public static String getInnerSecretValue() {
		return AppUtil.getBean(GatewayConfig.class).getInnerSecret();
	}
}
