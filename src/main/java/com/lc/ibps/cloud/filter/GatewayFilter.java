/*
 * Admits a request only in these cases: it carries the matching gateway or internal secret in
 * X-Authorization-gateway or X-Authorization-inner, its URI is on the ignore list, or the gateway
 * check is disabled. Any other request gets an illegal-request APIResult as JSON, and the chain
 * stops. When Ribbon proxying is on, the filter also stores the client IP in RequestLocal for
 * later proxied calls. LogFilter, ordered at -1 before this filter's 0, removes that value in its
 * finally block.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.GatewayConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * 网关过滤器。
 */
public class GatewayFilter implements Filter ,Ordered {
	
	private static final Logger logger = LoggerFactory.getLogger(GatewayFilter.class);

	@Autowired
	private GatewayConfig gatewayConfig;

	@Autowired
	private ApplicationConfig applicationConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if(logger.isDebugEnabled()){
			logger.debug("gatewayFilter initial.");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		String url = httpRequest.getRequestURI();
		String fromGateway = httpRequest.getHeader("X-Authorization-gateway");
		String fromInner = httpRequest.getHeader("X-Authorization-inner");
		String primaryClientIp=httpRequest.getHeader("X-Authorization-client");
		String ip= RequestUtil.getIpAddr(httpRequest);
		// A client IP forwarded in X-Authorization-client replaces the one read from the
		// connection.
		if(StringUtil.isNotBlank(primaryClientIp)){
			ip=primaryClientIp;
		}
		if(logger.isDebugEnabled()){
			logger.debug("client gateway filter.");
			logger.debug("invoke from gateway is {}.",fromGateway);
			logger.debug("invoke from inner is {}.",fromInner);
		}
		//过滤
		if(applicationConfig.isRibbonProxy()){// 记录客户端IP供代理调用使用
			RequestLocalModel current=new RequestLocalModel();
			current.setIp(ip);
			RequestLocal.setCurrent(current);
		}
		// A header is compared with the SecrectUtil value only when it is non-blank; the first
		// condition that holds skips the rest.
		if(gatewayConfig.isDisable() || isIgnore(url) || (StringUtil.isNotBlank(fromGateway) && SecrectUtil.getGatewaySecretValue().equals(fromGateway))
				|| (StringUtil.isNotBlank(fromInner) && SecrectUtil.getInnerSecretValue().equals(fromInner))){
			//网关、内部调用 - 通过
			if(logger.isDebugEnabled()){
				logger.debug("execute next filter.");
			}
			chain.doFilter(request, response);
		}else{
			APIResult<Object> result = new APIResult<Object> ();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			result.setMessage(StateEnum.ILLEGAL_REQUEST.getText());
			result.setCause(StateEnum.ILLEGAL_REQUEST.getText());

			// The rejected URI is logged, not the IP. The chain is not called after this response
			// is written.
			logger.error("{}:{}",result.getCause(),url);
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().print(result.toString());
			response.getWriter().flush();
		}
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public int getOrder() {
		// Lower than ClientWhiteIpFilter's 1, so the gateway check comes first.
		return 0;
	}

	/**
	 * Tries an exact URI match first, then each entry through StringValidator.valid. An empty list
	 * ignores nothing.
	 */
	private boolean isIgnore(String url){
		if(BeanUtils.isEmpty(gatewayConfig.getIgnoreUrls())){
			return false;
		}
		if(gatewayConfig.getIgnoreUrls().contains(url)){
			return true;
		}
		for(String ignoreUrl : gatewayConfig.getIgnoreUrls()){
			if(StringValidator.valid(ignoreUrl, url)){
				return true;
			}
		}
		return false;
	}
}
