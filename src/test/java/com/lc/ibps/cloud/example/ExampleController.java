/*
 * Test endpoints: /hello answers the localised greeting plus the local port, which shows which
 * instance served a call. /proxy calls /hello on the ibps-example service through the RestTemplate
 * bean, using the inner secret.
 */
package com.lc.ibps.cloud.example;

import com.lc.ibps.cloud.utils.SecrectUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class ExampleController {

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private RestTemplate restTemplate;

	/**
	 * 当前语言的问候语及处理请求的端口。
	 */
	@GetMapping("/hello")
	public String hello(Locale locale, HttpServletRequest request) {
		// The locale comes from the request; the tests send Accept-Language en-US and expect the
		// English greeting followed by a space and the port.
		return messageSource.getMessage("hello", null, locale) + " " + request.getLocalPort();
	}

	/**
	 * 经负载均衡的 RestTemplate 以内部密钥调用本服务的实例。
	 */
	@GetMapping("/proxy")
	public String proxy(Locale locale) {
		HttpHeaders headers = new HttpHeaders();
		// Forwards the caller's language so the called instance answers in that language.
		headers.set(HttpHeaders.ACCEPT_LANGUAGE, locale.toLanguageTag());
		// Sends the inner secret header instead of the gateway one, read from GatewayConfig on
		// each call.
		headers.set("X-Authorization-inner", SecrectUtil.getInnerSecretValue());
		return restTemplate.exchange("http://ibps-example/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
	}
}
