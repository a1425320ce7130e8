/*
 * Spring component that stores the Environment statically when Spring hands it over, then answers
 * property lookups through static methods. Each getProperty overload throws a NullPointerException
 * if it is called before setEnvironment has run.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 静态读取Spring环境配置。
 */
@Component("envUtil")
public class EnvUtil implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		EnvUtil.environment = environment;
	}

	/**
	 * Returns defaultValue when the key is absent.
	 */
	public static String getProperty(String key, String defaultValue) {
		return environment.getProperty(key, defaultValue);
	}

	/**
	 * Returns null when the key is absent; the text is converted to targetType by Spring's
	 * conversion.
	 */
	public static <T> T getProperty(String key, Class<T> targetType) {
		return environment.getProperty(key, targetType);
	}

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return environment.getProperty(key, targetType, defaultValue);
	}
}
