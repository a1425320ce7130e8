/*
 * Supplies the IRule that Ribbon clients use: a random choice that is passed to a
 * BasicLoadBalancerRandomRule bean, when one exists, which returns the final pick.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.RandomRule;
import com.netflix.loadbalancer.Server;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 各Ribbon客户端的默认配置。
 */
@Configuration
public class BasicRibbonConfiguration {

	@Bean
	public IRule ribbonRule(ObjectProvider<BasicLoadBalancerRandomRule> proxyRule) {
		BasicRandomRule rule = new BasicRandomRule();
		// getIfAvailable leaves the field null when no such bean is defined, and that keeps plain
		// random selection.
		rule.proxyRule = proxyRule.getIfAvailable();
		return rule;
	}

	/**
	 * 随机选取后交由 BasicLoadBalancerRandomRule 重新选取；未启用时沿用随机结果。
	 * ZoneAwareLoadBalancer 以无参构造复制规则，故为公开静态类。
	 */
	public static class BasicRandomRule extends RandomRule {

		private BasicLoadBalancerRandomRule proxyRule;

		@Override
		public Server choose(Object key) {
			Server server = super.choose(key);
			if (proxyRule == null) {
				return server;
			}
			// The rule receives the reachable servers and the random pick, and whatever it returns
			// becomes the chosen server.
			return proxyRule.proxy(getLoadBalancer().getReachableServers(), server);
		}
	}
}
