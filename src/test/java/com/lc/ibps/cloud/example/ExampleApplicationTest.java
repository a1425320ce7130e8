package com.lc.ibps.cloud.example;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lc.ibps.cloud.bootstrap.IbpsBootstrap;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;
import com.lc.ibps.cloud.controller.ResponseErrorController;
import com.lc.ibps.cloud.filter.FileUploadFilter;
import com.lc.ibps.cloud.filter.LogFilter;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicLoadBalancerRandomRule;
import com.lc.ibps.cloud.shutdown.runtime.spi.HookService;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;

/**
 * 以示例服务的配置逐项验证本库的各项功能。
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "ibps-example.ribbon.listOfServers=127.0.0.1:${local.server.port},localhost:${local.server.port}")
public class ExampleApplicationTest {

	/**
	 * Header that carries the gateway secret; the tests expect requests without a matching value
	 * to answer state 403.
	 */
	private static final String GATEWAY = "X-Authorization-gateway";

	@Autowired
	private ApplicationContext context;

	@Autowired
	private TestRestTemplate http;

	@Test
	public void autoConfigurationBringsTheLibraryBeans() {
		// The library's error controller must replace Spring Boot's default one, and the getBean
		// calls fail if a bean is missing.
		assertTrue(context.getBean(ErrorController.class) instanceof ResponseErrorController);
		context.getBean(FileUploadFilter.class);
		context.getBean(IbpsBootstrap.class);
	}

	@Test
	public void ribbonRuleSticksThenPrefersLocalHostElseHighestWeight() {
		ApplicationConfig appConfig = context.getBean(ApplicationConfig.class);
		// The load balancer that Spring Cloud built for the ibps-example client, which uses the
		// library's IRule.
		ILoadBalancer loadBalancer = context.getBean(SpringClientFactory.class).getLoadBalancer("ibps-example");
		RequestLocalModel request = new RequestLocalModel();
		request.setIp("127.0.0.1");
		// The rule reads the caller's IP from RequestLocal, so the model must be set on this
		// thread before any choice is made.
		RequestLocal.setCurrent(request);
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.set(GATEWAY, "example-gateway-secret");
			// This first call runs while the local-host preference is still off, so the weights
			// decide which server is picked.
			context.getBean(RestTemplate.class).exchange("http://ibps-example/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class);
			// Switched on only after the first choice, to show that the pick stored for this
			// request wins over the local-host rule.
			appConfig.setRibbonLocalProxy(true);
			// 同一请求沿用 RestTemplate 按权重选中的 localhost
			for (int i = 0; i < 8; i++) {
				// Eight tries rule out a lucky random pick between two servers, which would happen
				// by chance only once in 256 runs.
				assertEquals("localhost", loadBalancer.chooseServer(null).getHost());
			}
			RequestLocal.setCurrent(request = new RequestLocalModel());
			request.setIp("127.0.0.1");
			assertEquals("127.0.0.1", loadBalancer.chooseServer(null).getHost());
			// 权重主机不可用时回落到传入的服务
			RequestLocal.setCurrent(request = new RequestLocalModel());
			request.setIp("10.0.0.9");
			Server dead = new Server("127.0.0.1", 1);
			Server other = new Server("10.0.0.1", 1);
			other.setAlive(true);
			assertEquals(other, context.getBean(BasicLoadBalancerRandomRule.class).proxy(Arrays.asList(dead, other), other));
		} finally {
			// Restores the shared config bean and clears this thread's request model so that other
			// tests are unaffected.
			appConfig.setRibbonLocalProxy(false);
			RequestLocal.remove();
		}
	}

	@Test
	public void messageSourceReadsTheI18nFolderPerLocale() {
		MessageSource messageSource = context.getBean(MessageSource.class);
		// The same key resolves to different text for each locale.
		assertEquals("Hello from", messageSource.getMessage("hello", null, Locale.US));
		assertEquals("你好，来自", messageSource.getMessage("hello", null, Locale.SIMPLIFIED_CHINESE));
	}

	@Test
	public void metersCarryTheApplicationTag() {
		MeterRegistry registry = context.getBean(MeterRegistry.class);
		// Every meter is expected to carry an application tag with the service name;
		// jvm.memory.used serves as a sample meter.
		assertEquals("ibps-example", registry.get("jvm.memory.used").meter().getId().getTag("application"));
	}

	@Test
	public void shutdownHookMailsNotifyToAndNothingWithoutIt() throws Exception {
		// In-memory SMTP server on a free port with authentication off, so the configured
		// credentials are not checked.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		MailProperties mail = context.getBean(MailProperties.class);
		// The original port is saved so that finally can restore the shared MailProperties bean.
		Integer port = mail.getPort();
		try {
			mail.setPort(smtp.getSmtp().getPort());
			// Runs each hook twice, once with the configured settings and once with empty ones;
			// exactly one message must arrive overall, so the empty settings send nothing.
			for (HookService hookService : ServiceLoader.load(HookService.class)) {
				hookService.execute(context.getBean(ApplicationConfig.class), mail);
				hookService.execute(context.getBean(ApplicationConfig.class), new MailProperties());
			}
			assertEquals(1, smtp.getReceivedMessages().length);
			// The recipient must come from the configured notify-to, and the subject must name the
			// service.
			assertEquals("ops@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertThat(smtp.getReceivedMessages()[0].getSubject(), containsString("ibps-example"));
		} finally {
			mail.setPort(port);
			smtp.stop();
		}
	}

	@Test
	public void gatewayFilterNeedsASecretOrAnIgnoredUrl() {
		// Without the gateway header, the body is an APIResult JSON carrying state 403.
		assertThat(http.getForObject("/hello", String.class), containsString("\"state\":403"));
		// call() also sends Accept-Language en-US, which is why the English greeting is expected.
		assertThat(call("/hello", "example-gateway-secret", null), containsString("Hello from"));
		assertThat(call("/hello", "wrong", null), containsString("\"state\":403"));
		// The actuator path answers without any secret, so the gateway check must skip it.
		assertThat(http.getForObject("/actuator/metrics", String.class), containsString("jvm.memory.used"));
	}

	@Test
	public void whiteListRefusesAnotherIp() {
		// Even with the correct secret, a forwarded IP outside the white list is still refused.
		assertThat(call("/hello", "example-gateway-secret", "10.0.0.9"), containsString("\"state\":403"));
	}

	@Test
	public void uploadOverMaxUploadSizeIsRefused() {
		HttpHeaders headers = new HttpHeaders();
		headers.set(GATEWAY, "example-gateway-secret");
		LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// 1,100,000 bytes exceed 1 MB (1,048,576 bytes), the limit named in the expected message.
		// Overriding getFilename makes the part a file upload.
		body.add("file", new ByteArrayResource(new byte[1100000]) {
			@Override
			public String getFilename() {
				return "big.bin";
			}
		});
		String answer = http.postForObject("/hello", new HttpEntity<>(body, headers), String.class);
		// This is StateEnum's size template with the limit filled in as 1.
		assertThat(answer, containsString("上传文件过大[总上传文件大小不得超过1MB]"));
	}

	@Test
	public void logContextHoldsTheRequestAndIsCleanedAfter() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/hello");
		request.addHeader("X-Authorization-traceid", "trace-1");
		request.addHeader("Accept", "text/plain");
		Map<String, String> seen = new HashMap<>();
		// Calls the filter directly; the chain lambda copies the MDC while the request is inside
		// the filter.
		context.getBean(LogFilter.class).doFilter(request, new MockHttpServletResponse(), (req, res) -> seen.putAll(MDC.getCopyOfContextMap()));
		// The trace header value is expected under traceid, and the request headers as JSON under
		// headers.
		assertEquals("trace-1", seen.get("traceid"));
		assertThat(seen.get("headers"), containsString("\"Accept\":\"text/plain\""));
		// Once doFilter returns, the filter must have cleared the MDC on this thread.
		assertNull(MDC.get("traceid"));
	}

	@Test
	public void errorPathAnswersApiResult() throws Exception {
		// MockMvc lets the test set the servlet error attributes that a container sets when it
		// forwards to /error.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup((WebApplicationContext) context).build();
		// With status 400 and message "bad", the status becomes state, the error message becomes
		// cause, and the allowed Origin is echoed back.
		mvc.perform(get("/error").header("Origin", "http://localhost:8080").requestAttr("javax.servlet.error.status_code", 400).requestAttr("javax.servlet.error.message", "bad"))
				.andExpect(header().string("Access-Control-Allow-Origin", "http://localhost:8080"))
				.andExpect(content().string("{\"state\":400,\"message\":null,\"cause\":\"bad\"}"));
		// Each error is paired by index with the expected start of its cause in causes.
		Throwable[] errors = {new IllegalStateException(), new MaxUploadSizeExceededException(1), new MultipartException("broken"),
				new RuntimeException("UT000020: Connection terminated as request was larger than 10"),
				new RuntimeException("wrapped", new IllegalStateException("Multipart Mime part file exceeds max filesize"))};
		// Upload-size errors map to one message whether they are typed, container text, or wrapped
		// as a cause. Other errors show their toString().
		String[] causes = {"java.lang.IllegalStateException", "上传文件过大[单文件大小不得超过1MB]", "org.springframework.web.multipart.MultipartException: broken",
				"上传文件过大[单文件大小不得超过1MB]", "上传文件过大[单文件大小不得超过1MB]"};
		for (int i = 0; i < errors.length; i++) {
			// This origin is expected not to be allowed, so no CORS header is sent; every
			// exception here answers state 500.
			mvc.perform(get("/error").header("Origin", "http://a").requestAttr("javax.servlet.error.exception", errors[i]))
					.andExpect(header().doesNotExist("Access-Control-Allow-Origin"))
					.andExpect(content().string(containsString("\"state\":500")))
					.andExpect(content().string(containsString("\"cause\":\"" + causes[i])));
		}
	}

	/**
	 * Sends a GET with the given gateway secret and an English Accept-Language header. A non-null
	 * forwardedFor fills X-Forwarded-For to act as another client IP.
	 */
	private String call(String url, String gatewaySecret, String forwardedFor) {
		HttpHeaders headers = new HttpHeaders();
		headers.set(GATEWAY, gatewaySecret);
		headers.set(HttpHeaders.ACCEPT_LANGUAGE, "en-US");
		if (forwardedFor != null) {
			headers.set("X-Forwarded-For", forwardedFor);
		}
		// Only the body is returned; the HTTP status is not checked.
		return http.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
	}
}
