/*
 * Binds hook.mail.* SMTP settings and recipients for the offline notice. HookService
 * implementations receive this bean, together with ApplicationConfig, through IbpsBootstrap's
 * shutdown hook.
 */
package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 服务下线通知邮件配置 hook.mail.*
 */
@ConfigurationProperties(prefix = "hook.mail")
public class MailProperties {

	/**
	 * Host, port and sender of the SMTP server; port stays null when it is not configured.
	 */
	private String host;
	private Integer port;
	private String mailAddress;
	/**
	 * Login credentials for the SMTP server.
	 */
	private String username;
	private String password;
	/** 收件人，以逗号或分号分隔 */
	private String notifyTo;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNotifyTo() {
		return notifyTo;
	}

	public void setNotifyTo(String notifyTo) {
		this.notifyTo = notifyTo;
	}
}
