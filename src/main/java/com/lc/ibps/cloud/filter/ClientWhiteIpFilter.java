/*
 * Lets a request continue only when the client IP reported by RequestUtil is on the configured
 * white list, or when that list is empty. A rejected request gets an illegal-request APIResult
 * written as JSON, and the chain is not called. Its order value of 1 places it after LogFilter
 * (-1) and GatewayFilter (0).
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.cloud.config.ClientIpConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;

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

/**
 * 请求白名单过滤器。
 */
public class ClientWhiteIpFilter implements Filter,Ordered {

	private static final Logger logger = LoggerFactory.getLogger(ClientWhiteIpFilter.class);

	@Autowired
	private ClientIpConfig ipConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if(logger.isDebugEnabled()){
			logger.debug("clientWhiteIpFilter initial.");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");
		String ip = RequestUtil.getIpAddr(httpRequest);
		if(logger.isDebugEnabled()){
			logger.debug("client white ip filter.");
			logger.debug("request ip is {}.",ip);
		}
		//过滤
		if(BeanUtils.isEmpty(ipConfig.getWhite()) || ipConfig.isWhite(ip)){
			//白名单为空或在白名单内 - 通过
			if(logger.isDebugEnabled()){
				logger.debug("execute next filter.");
			}
			chain.doFilter(request, response);
		}else{
			// The chain is not called on this branch, so nothing further runs. The HTTP status is
			// left at its current value and only the body signals the rejection.
			APIResult<Object> result = new APIResult<Object> ();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			result.setMessage(StateEnum.ILLEGAL_REQUEST.getText());
			result.setCause(StateEnum.ILLEGAL_REQUEST.getText());

			logger.error("{}:{}",result.getCause(),ip);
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
		// A higher value than the other filters' -1 and 0, so this one sorts after them.
		return 1;
	}
}
