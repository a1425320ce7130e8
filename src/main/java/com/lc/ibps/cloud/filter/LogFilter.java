/*
 * Prepares per-request context for everything later in the chain. It binds the request and
 * response to RequestContext and Spring's RequestContextHolder, gives the request a new id, and
 * fills the logging MDC with ids, addresses, URL, method, headers and parameters. Its finally
 * block clears all these thread-bound holders, along with the tenant, thread-context and
 * RequestLocal data, so nothing carries over to the next request served on the same thread. With
 * order -1 it wraps GatewayFilter and ClientWhiteIpFilter, so its cleanup runs after they return.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.util.MDCUtil;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * 日志前置，包装日志数据
 */
public class LogFilter implements Filter ,Ordered {

	private static final Logger logger = LoggerFactory.getLogger(LogFilter.class);

	@Autowired
	private ApplicationConfig applicationConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if(logger.isDebugEnabled()){
			logger.debug("{} initial.",this.getClass().getName());
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		String url = httpRequest.getRequestURI();
		String primaryClientIp=httpRequest.getHeader("X-Authorization-client");
		String ip= RequestUtil.getIpAddr(httpRequest);
		// As in GatewayFilter, a forwarded X-Authorization-client value takes priority over the
		// connection IP.
		if(StringUtil.isNotBlank(primaryClientIp)){
			ip=primaryClientIp;
		}

		try {
			RequestContext.setHttpServletRequest(httpRequest);
			RequestContext.setHttpServletResponse((HttpServletResponse) response);
			// This new id becomes the spanid, read back from ContextUtil just below.
			ContextUtil.setId(UniqueIdUtil.getId());
			ServletWebRequest servletWebRequest=new ServletWebRequest(httpRequest, (HttpServletResponse) response);
			RequestContextHolder.setRequestAttributes(servletWebRequest);

			Map<String, String> outContextMap = new HashMap<String, String>();
			String spanid = ContextUtil.getId();
			outContextMap.put("spanid", spanid);
			outContextMap.put("clientip", ip);
			outContextMap.put("serverip", applicationConfig.getIpAddress());
			outContextMap.put("serverport", applicationConfig.getPort() + "");
			outContextMap.put("appversion", applicationConfig.getVersion());
			outContextMap.put("url", url);
			outContextMap.put("method", httpRequest.getMethod());
			String headerTraceId = httpRequest.getHeader("X-Authorization-traceid");
			// A trace id passed in from upstream is reused; otherwise a new one is started. This
			// lets one trace id follow a call across services.
			headerTraceId = StringUtil.isBlank(headerTraceId)?UniqueIdUtil.getId():headerTraceId;
			//当前请求traceId
			outContextMap.put("traceid", headerTraceId);
			// getHeader keeps only the first value of a repeated header, so the map holds one
			// value per name.
			Enumeration<String> headers = httpRequest.getHeaderNames();
			Map<String,String> headerMap = new HashMap<>();
			while(headers.hasMoreElements()){
				String headerName = headers.nextElement();
				headerMap.put(headerName, httpRequest.getHeader(headerName));
			}
			// Headers and the servlet parameter map (name to value array) are stored as JSON
			// strings.
			outContextMap.put("headers", JacksonUtil.toJsonString(headerMap));
			outContextMap.put("paramters", JacksonUtil.toJsonString(httpRequest.getParameterMap()));

			// All values live on the current thread: the map is applied first, then MDCUtil adds
			// its defaults.
			LogUtil.setMDC(outContextMap);
			MDCUtil.setDefaultMDC();

			if(logger.isDebugEnabled()){
				logger.debug("client log filter.");
				logger.debug("execute next filter.");
			}
			chain.doFilter(request, response);
		} finally {
			// Runs even when a later filter or the handler throws, so a reused thread never sees
			// this request's state.
			RequestContextHolder.resetRequestAttributes();
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
			ThreadContextUtil.cleanAll();
			TenantContext.clear();
			// 清除当前请求的IP信息
			RequestLocal.remove();
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getOrder() {
		// The lowest order of the three filters, so this one runs first.
		return -1;
	}

}
