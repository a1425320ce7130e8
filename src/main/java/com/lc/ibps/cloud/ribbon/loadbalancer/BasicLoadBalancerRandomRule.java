/*
 * Picks a server for a Ribbon call so that each client sticks to one instance. proxy builds a key
 * from the calling IP and the service name. It reuses the instance whose fingerprint was stored
 * under that key on the current RequestLocalModel; otherwise putCloseServer chooses one.
 * putCloseServer prefers live instances on the caller's own host when local proxying is on, then
 * walks the configured weight order, and finally falls back to the server Ribbon already chose.
 * putServer and getServer share one format, an MD5 of "host:port_appName", so a stored choice is
 * found again only while an instance with that address and name is in the list.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is registered when app.ribbon-proxy is "true" or not set at all.
 */
@Component
@ConditionalOnProperty(prefix = "app", name = "ribbon-proxy", havingValue = "true", matchIfMissing = true)
public class BasicLoadBalancerRandomRule {
	private Logger logger = LoggerFactory.getLogger(BasicLoadBalancerRandomRule.class);

	@Autowired
	private ApplicationConfig applicationConfig;

	/**
	 * 选取服务实例，同一来源IP调用同一服务时优先沿用上次选中的实例。
	 */
	public Server proxy(List<Server> servers, Server server) {
		// With no candidate list or no preselected server there is nothing to choose between, so
		// the given server, possibly null, goes back unchanged.
		if (BeanUtils.isEmpty(servers) || BeanUtils.isEmpty(server)) {
			return server;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("loadbalance server for {} in {}", server.getMetaInfo().getAppName(), servers);
		}

		// 得到当前线程的请求信息
		RequestLocalModel requestLocal = RequestLocal.current();
		// Without request information there is no source IP to key on, so Ribbon's own choice
		// stands and nothing is recorded.
		if (requestLocal == null) {
			String serviceName = server.getMetaInfo().getAppName();
			String address = server.getHostPort();
			if (logger.isDebugEnabled()) {
				logger.debug("default loadbalance server for {} of {}", serviceName, address);
			}
			return server;
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("start");
			}

			// 得到源IP
			String ip = requestLocal.getIp();
			if (logger.isDebugEnabled()) {
				logger.debug("loadbalance server from {} for {}", ip, server.getMetaInfo().getAppName());
			}

			// 就近配置 IP+服务名称
			String appName = server.getMetaInfo().getAppName();
			String key = EncryptUtil.encryptMd5((ip + "_" + appName).getBytes());

			// 只有1个时直接返回
			if (servers.size() == 1) {
				// With a single candidate the passed server is recorded and returned as is,
				// skipping the lookup and weighting below.
				putServer(key, requestLocal, server);
				if (logger.isDebugEnabled()) {
					logger.debug("only one server available");
				}
				return server;
			}

			// 旧的 Server
			Server oldServer = getServer(key, requestLocal, servers);
			if (oldServer != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("load old server");
				}
				return oldServer;
			}

			// 按本地优先或权重选取可用的服务
			server = putCloseServer(key, requestLocal, servers, server);
			if (logger.isDebugEnabled()) {
				logger.debug("load new server");
			}
			return server;
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("end");
			}
		}
	}

	/**
	 * Stores the chosen instance under the client key in the same hash form that getServer
	 * recomputes for each candidate.
	 */
	private void putServer(String key, RequestLocalModel requestLocal, Server server) {
		// 得到该实例的HOST:PORT/appName
		String serviceName = server.getMetaInfo().getAppName();
		String address = server.getHostPort();
		// 就近配置 地址+服务名称
		String md5 = EncryptUtil.encryptMd5((address + "_" + serviceName).getBytes());
		requestLocal.putLoadBalance(key, md5);

		if (logger.isDebugEnabled()) {
			logger.debug("loadbalance server for {} of {}", serviceName, address);
		}
	}

	// key 服务名_IP
	private Server putCloseServer(String key, RequestLocalModel requestLocal, List<Server> servers, Server server) {
		// 得到源IP
		String ip = requestLocal.getIp();

		Server closeServer = null;

		// 本地服务优先
		List<Server> closeServers = new ArrayList<Server>();
		// An instance qualifies only if it is alive and its host equals the client IP, and only
		// when local proxying is enabled in ApplicationConfig.
		if (applicationConfig.isRibbonLocalProxy()) {
			for (Server tserver : servers) {
				String host = tserver.getHost();

				if (ip.equals(host) && tserver.isAlive()) {
					closeServers.add(tserver);

					if (logger.isDebugEnabled()) {
						logger.debug("loadbalance for local server {} of {}", tserver.getMetaInfo().getAppName(), host);
					}
				}
			}
		}

		if (BeanUtils.isEmpty(closeServers)) {
			// key: IP(值可能有重复)  value: score(默认值可能有重复)
			Map<String, Integer> weight = applicationConfig.getOrderedWeight();
			if (logger.isDebugEnabled()) {
				logger.debug("loadbalance server weight map {}", weight);
			}

			// 通过IP映射到相应的Server实例
			Map<String, Server> serversMap = new LinkedHashMap<String, Server>();
			for (Server tserver : servers) {
				String host = tserver.getHost();// 在applicationName.ribbon.listOfSevrers 配置中必须和 application.yml中的 spring.cloud.client.ip-address 保持一致
				serversMap.put(host, tserver);
			}

			// 按照分值大小匹配Server实例
			for (String weightHost : weight.keySet()) {
				closeServer = serversMap.get(weightHost);
				// 有可用的服务，则返回
				if (BeanUtils.isNotEmpty(closeServer) && closeServer.isAlive()) {
					if (logger.isDebugEnabled()) {
						logger.debug("loadbalance for server {} of {} weight={}.", closeServer.getMetaInfo().getAppName(), weightHost, weight.get(weightHost));
					}
					break;
				}
				// Reset so that a dead or absent match is not left behind as the result once the
				// loop ends.
				closeServer = null;
			}
			// 没有相关匹配的服务，直接使用传入的服务
			if (BeanUtils.isEmpty(closeServer)) {
				// When no weighted host has a live instance, the server Ribbon passed in is used
				// and is still recorded below.
				closeServer = server;
			}
		} else {
			// 直接取本地
			if (closeServers.size() == 1) {
				closeServer = closeServers.get(0);
			} else {
				// Several local instances are chosen between uniformly at random, and that pick is
				// then recorded, so later calls from the same IP reuse it.
				Random rand = new Random();
				int idx = rand.nextInt(closeServers.size());
				closeServer = closeServers.get(idx);
			}
		}

		// 存放于缓存中，后续可使用
		putServer(key, requestLocal, closeServer);

		return closeServer;
	}

	// key 服务名_IP
	private Server getServer(String key, RequestLocalModel requestLocal, List<Server> servers) {
		// Returns null when nothing was recorded for the key or when no candidate's recomputed
		// hash equals the stored one; either case sends proxy on to a fresh choice.
		String val = requestLocal.getLoadBalance(key);

		if (StringUtil.isEmpty(val)) {
			return null;
		}

		for (Server server : servers
				) {
			// 得到该实例的IP:PORT/appName
			String address = server.getHostPort();
			String serviceName = server.getMetaInfo().getAppName();

			String md5 = EncryptUtil.encryptMd5((address + "_" + serviceName).getBytes());
			if (val.equals(md5)) {
				if (logger.isDebugEnabled()) {
					logger.debug("loadbalance server for {} of {}", serviceName, address);
				}
				return server;
			}
		}
		return null;
	}
}
