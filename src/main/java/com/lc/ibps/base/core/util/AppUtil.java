/*
 * Holds the Spring ApplicationContext in a static field so code outside the container can look up
 * beans by type.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 静态获取Spring容器中的Bean。
 */
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		// The static field is filled only when Spring calls this on a registered instance; until
		// then getBean throws a NullPointerException.
		AppUtil.context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}
}
