/*
 * Fills the SLF4J MDC of the current thread with default logging fields and keeps every value
 * already present. The defaults are the thread id, placeholder operation, request and user fields,
 * fresh trace and span ids, and this server's address, port and version taken from the
 * ApplicationConfig bean. A copy of the context map is edited and then set back as a whole.
 */
package com.lc.ibps.cloud.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

public class MDCUtil {
	public static void setDefaultMDC() {
		Map<String, String> contextMap = MDC.getCopyOfContextMap();
		if (contextMap == null) {
			contextMap = new HashMap<String, String>();
		}
		if (!contextMap.containsKey("threadid")) {
			contextMap.put("threadid", Thread.currentThread().getId() + "");
		}
		if (!contextMap.containsKey("operation")) {
			contextMap.put("operation", "NA");
		}
		if (!contextMap.containsKey("traceid")) {
			// traceid and spanid each get their own call to UniqueIdUtil.getId, so the two values
			// differ from each other.
			contextMap.put("traceid", UniqueIdUtil.getId());
		}
		if (!contextMap.containsKey("spanid")) {
			contextMap.put("spanid", UniqueIdUtil.getId());
		}

		// The bean is looked up from the application context on every call, so this method needs a
		// started Spring context.
		ApplicationConfig applicationConfig = AppUtil.getBean(ApplicationConfig.class);
		// serverport and appversion are written only together with serverip, so when serverip
		// already exists they are left as they are, even if missing.
		if (!contextMap.containsKey("serverip")) {
			contextMap.put("serverip", applicationConfig.getIpAddress());
			contextMap.put("serverport", applicationConfig.getPort() + "");
			contextMap.put("appversion", applicationConfig.getVersion());
		}

		if (!contextMap.containsKey("clientip")) {
			contextMap.put("clientip", "127.0.0.1");
		}
		if (!contextMap.containsKey("url")) {
			contextMap.put("url", "/");
		}
		if (!contextMap.containsKey("method")) {
			contextMap.put("method", "NA");
		}
		if (!contextMap.containsKey("headers")) {
			contextMap.put("headers", "{}");
		}
		if (!contextMap.containsKey("paramters")) {
			contextMap.put("paramters", "{}");
		}
		if (!contextMap.containsKey("uid")) {
			contextMap.put("uid", "NA");
		}
		MDC.setContextMap(contextMap);
	}
}
