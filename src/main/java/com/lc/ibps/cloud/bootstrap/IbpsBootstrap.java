/*
 * Registers a JVM shutdown hook that finds HookService implementations through Java's
 * ServiceLoader and runs each one with the application and mail settings captured at build time.
 * Instances come only from build(), and hook() returns this for chaining.
 */
package com.lc.ibps.cloud.bootstrap;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;
import com.lc.ibps.cloud.shutdown.runtime.spi.HookService;

import java.util.ServiceLoader;

/**
 * 服务启动挂载：JVM关闭时执行全部 HookService。
 */
public class IbpsBootstrap {

	private final ApplicationConfig appConfig;
	private final MailProperties mailProperties;

	private IbpsBootstrap(ApplicationConfig appConfig, MailProperties mailProperties) {
		this.appConfig = appConfig;
		this.mailProperties = mailProperties;
	}

	public static IbpsBootstrap build(ApplicationConfig appConfig, MailProperties mailProperties) {
		return new IbpsBootstrap(appConfig, mailProperties);
	}

	public IbpsBootstrap hook() {
		// Each call adds a new hook thread, so calling hook() twice runs every HookService twice
		// at shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Implementations are looked up when the JVM shuts down, not when hook() is called; an
			// exception from one ends the loop for the rest.
			for (HookService hookService : ServiceLoader.load(HookService.class)) {
				hookService.execute(appConfig, mailProperties);
			}
		}, "ibps-shutdown-hook"));
		return this;
	}
}
