/*
 * Serves the servlet /error path and turns the error details the container left in request
 * attributes into an APIResult body. It always answers with HTTP status 200 and adds any CORS
 * headers that are not already present. The Origin header is echoed back only when it is listed in
 * the gateway allowed origins. The body is chosen in a fixed order: a prepared api.result
 * attribute, then the exception, then the status-code and message pair, and finally a generic 500
 * result.
 */
package com.lc.ibps.cloud.controller;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.GatewayConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.util.MultipartUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ResponseErrorController implements ErrorController {
	protected final static Logger LOGGER = LoggerFactory.getLogger(ResponseErrorController.class);

	@Autowired(required = false)
	private MultipartProperties multipartProperties;

	@Autowired
	private GatewayConfig gatewayConfig;

	@Override
	public String getErrorPath() {
		return "/error";
	}


	@RequestMapping(value = "/error")
	public void error(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Once the response is committed nothing can be changed, so the handler returns without
		// writing.
		if(response.isCommitted()){
			return;
		}
		// Every path keeps status 200; the real error code is carried in the APIResult state
		// instead.
		response.setStatus(HttpServletResponse.SC_OK);

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		if(!response.containsHeader("Access-Control-Allow-Credentials")){
			response.addHeader("Access-Control-Allow-Credentials","true");
		}
		if(!response.containsHeader("Access-Control-Allow-Origin")){
			String origin = request.getHeader("Origin");

			LOGGER.info("Access-Control-Allow-Origin: {}",origin);
			// When Origin holds several comma-separated values, only the first is checked. If it
			// is not in the allowed list, or the list is empty, no Allow-Origin header is added.
			if(StringUtil.isNotBlank(origin) && origin.contains(",")) {
				origin = origin.split(",")[0];
			}
			// 只回显 gateway.allowed-origins 中的来源
			if(BeanUtils.isNotEmpty(gatewayConfig.getAllowedOrigins()) && gatewayConfig.getAllowedOrigins().contains(origin)) {
				response.addHeader("Access-Control-Allow-Origin",origin);
			}
		}
		if(!response.containsHeader("Access-Control-Allow-Methods")){
			response.addHeader("Access-Control-Allow-Methods","GET, POST, DELETE, PUT, OPTIONS, HEAD, PATCH");
		}
		if(!response.containsHeader("Access-Control-Allow-Headers")){
			response.addHeader("Access-Control-Allow-Headers","*");
		}

		// A result stored under this attribute takes priority over the exception and status
		// attributes, and its toString is written as is.
		Object apiResult = request.getAttribute("javax.servlet.error.api.result");
		if(BeanUtils.isNotEmpty(apiResult)) {
			LOGGER.error("{}",apiResult );
			response.getWriter().write(apiResult.toString());
			response.getWriter().flush();
			return;
		}
		Object exception = request.getAttribute("javax.servlet.error.exception");
		if(BeanUtils.isNotEmpty(exception)) {

			Throwable throwable = (Throwable)exception;

			LOGGER.error("exception",throwable);

			// MultipartUtil gets the first chance to build a result for this throwable. The
			// multipart settings may be null because that bean is optional. When nothing comes
			// back, a generic 500 result with the analysed cause is built below.
			APIResult<Object> result = MultipartUtil.createExceptionResult(multipartProperties, throwable);
			if(BeanUtils.isNotEmpty(result)) {
				response.getWriter().write(result.toString());
				response.getWriter().flush();
				return;
			}

			result = new APIResult<Object>();
			result.setState(500);
			result.setCause(ExceptionUtil.analysisCause(throwable));

			response.getWriter().write(result.toString());
			response.getWriter().flush();
			return;
		}
		Object code = request.getAttribute("javax.servlet.error.status_code");
		Object message = request.getAttribute("javax.servlet.error.message");
		if(BeanUtils.isNotEmpty(code) && BeanUtils.isNotEmpty(message)) {
			LOGGER.error("{} = {}",code,message);
			APIResult<Object> result = new APIResult<Object>();
			// The status attribute is parsed from its string form; for example, 404 gives state
			// 404.
			result.setState(Integer.valueOf(code.toString()));
			result.setCause(message.toString());
			response.getWriter().write(result.toString());
			response.getWriter().flush();
			return;
		}
		// Reached when no result, exception or complete code-and-message pair was found.
		LOGGER.error("Unknow exception!");
		APIResult<Object> result = new APIResult<Object>();
		result.setState(500);
		result.setCause("Unknow exception!");
		response.getWriter().write(result.toString());
		response.getWriter().flush();
		return;
	}
}
