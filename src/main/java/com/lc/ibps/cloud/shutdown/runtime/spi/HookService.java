/*
 * Service-provider interface for shutdown actions: ServiceLoader finds the implementations, and
 * each receives the application and mail settings in execute.
 */
package com.lc.ibps.cloud.shutdown.runtime.spi;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;

/**
 * 服务下线时执行的钩子，由 ServiceLoader 加载。
 */
public interface HookService {

	String type();

	void execute(ApplicationConfig appConfig, MailProperties hookMailProperties);
}
