/*
 * Sets up the shared Spring configuration for each service. It binds the config property classes,
 * imports the servlet filters, error controller and Ribbon rules, and defines beans for bootstrap,
 * a load-balanced RestTemplate, an optional upload-size filter, metric tags and an i18n message
 * source. It is ordered before Spring Boot's error and message-source auto-configuration, so its
 * own error controller and messageSource bean are defined first. The message source reads its
 * settings through EnvUtil. It then scans the i18n directory on the classpath and registers one
 * basename per family of message files, stripping the language suffixes.
 */
package com.lc.ibps.cloud.config;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.bootstrap.IbpsBootstrap;
import com.lc.ibps.cloud.controller.ResponseErrorController;
import com.lc.ibps.cloud.filter.ClientWhiteIpFilter;
import com.lc.ibps.cloud.filter.FileUploadFilter;
import com.lc.ibps.cloud.filter.GatewayFilter;
import com.lc.ibps.cloud.filter.LogFilter;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicLoadBalancerRandomRule;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicRibbonConfiguration;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.client.RestTemplate;

/**
 * 公共配置
 */
@Configuration
@AutoConfigureBefore({ErrorMvcAutoConfiguration.class, MessageSourceAutoConfiguration.class})
@EnableConfigurationProperties({ApplicationConfig.class, MailProperties.class, GatewayConfig.class, ClientIpConfig.class})
@Import({EnvUtil.class, AppUtil.class, BasicLoadBalancerRandomRule.class, LogFilter.class, GatewayFilter.class,
		ClientWhiteIpFilter.class, ResponseErrorController.class})
@RibbonClients(defaultConfiguration = {BasicRibbonConfiguration.class})
public class IbpsAutoConfigure {
	private static final Logger logger = LoggerFactory.getLogger(IbpsAutoConfigure.class);

	@Autowired
	private ApplicationConfig appConfig;

	@Autowired
	private MailProperties mailProperties;

	/**
	 * 初始化bootstrap.
	 * @return 已挂载的bootstrap
	 */
	@Bean
    public IbpsBootstrap bootstrap () {
        // The bean is whatever hook() returns on the freshly built instance, so other beans
        // receive the hooked bootstrap built from the bound application and mail settings.
        return IbpsBootstrap.build(appConfig, mailProperties).hook();
    }

	// @LoadBalanced lets calls resolve service names in URLs through the client-side load
	// balancer, which here uses the imported Ribbon default configuration.
	@Bean
	@LoadBalanced
	public RestTemplate restTemplate() {
		if(logger.isDebugEnabled()){
			logger.debug("rest template initial.");
		}
		return new RestTemplate();
	}

	// Registered only when file.maxUploadSize is set, because the filter reads that same property
	// on every multipart request.
	@Bean
	@ConditionalOnProperty(name = "file.maxUploadSize")
	public FileUploadFilter fileUploadFilter() {
		return new FileUploadFilter();
	}

    @Bean
    public MeterRegistryCustomizer<MeterRegistry> meterRegistryCustomizer() {
        // Every meter gets an application tag holding the configured service name, so metrics from
        // several services can be told apart.
        return registry -> registry.config().commonTags("application", appConfig.getName());
    }

    // The bean name messageSource makes it the context's message source; @DependsOn waits for the
    // envUtil bean before EnvUtil.getProperty is called below.
    @Bean("messageSource")
    @DependsOn("envUtil")
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();

        // Defaults are: return the code itself when no message matches, a cache of 0 seconds
        // (files are checked for changes on each access), and UTF-8 encoding.
        boolean useCodeAsDefaultMessage = EnvUtil.getProperty("com.lc.messages.use-code-as-default-message", Boolean.class, true);
        source.setUseCodeAsDefaultMessage(useCodeAsDefaultMessage);
        int cacheSeconds =  EnvUtil.getProperty("com.lc.messages.cache-seconds", Integer.class, 0);
        source.setCacheSeconds(cacheSeconds);
        String defaultEncoding = EnvUtil.getProperty("com.lc.messages.default-encoding", "UTF-8");
        source.setDefaultEncoding(defaultEncoding);

        addBeannames(source);

        return source;
    }

    // Looks up every classpath location of the i18n directory and adds one basename per
    // message-file family, never adding the same basename twice.
    public void addBeannames(ReloadableResourceBundleMessageSource source) {
        /** 支持多语言配置 **/
        String messageString = EnvUtil.getProperty("com.lc.messages.langs", "zh_CN,en_US" );
        // Comma-separated language codes, by default zh_CN and en_US. They are cut out of file
        // names to find the family name.
        Set<String> messageSet = new HashSet<>(Arrays.asList(messageString.split(",")));
        String i18nDir = EnvUtil.getProperty("com.lc.messages.dir", "i18n" );
        // The format receives the directory first and the family name second, giving for example
        // classpath:i18n/messages.
        String i18nBeannameFmt = EnvUtil.getProperty("com.lc.messages.beanname.fmt", "classpath:%s/%s" );
        List<URL> urls = ResourceUtil.getResources(i18nDir);
        Set<String> sourceSet = new HashSet<>();
        if(BeanUtils.isNotEmpty(urls)) {
            for(URL url : urls) {
                // Only locations whose URL path is an existing directory on disk are read; any
                // other location is skipped.
                File i18nFile = new File(url.getFile());
                if(!FileUtil.exist(i18nFile)||!FileUtil.isDirectory(i18nFile)) {
                    continue;
                }

                // Subdirectories are not listed; only plain files become message sources.
                File[] messageFiles = i18nFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return FileUtil.isFile(file);
                    }
                });

                if(BeanUtils.isNotEmpty(messageFiles)) {
                    String name = "";

                    for(File messageFile : messageFiles) {
                        // 截取文件名前面部分
                        name = messageFile.getName();
                        // Everything from the first dot is dropped, so messages_zh_CN.properties
                        // becomes messages_zh_CN.
                        name = name.split("\\.")[0];

                        name = createBeanname(messageSet, i18nBeannameFmt, i18nDir, name);

                        // Files for different languages map to the same basename. The set keeps it
                        // from being added twice, including across several scanned locations.
                        if(!sourceSet.contains(name)) {
                            sourceSet.add(name);
                            source.addBasenames(name);
                            logger.info("Add message source {}",name);
                        }
                    }
                }
            }
        }
    }

    // Worked example with the defaults: messages_zh_CN loses zh_CN to become messages_, the
    // trailing underscore is cut to give messages, and the format yields classpath:i18n/messages.
    // A name without a language code passes through unchanged.
    private String createBeanname(Set<String> messageSet, String i18nBeannameFmt, String i18nDir, String name) {
        Iterator<String> it = messageSet.iterator();
        while(it.hasNext()) {
            // replaceAll treats each code as a regular expression and removes every occurrence
            // anywhere in the name, not only a suffix.
            name = name.replaceAll(it.next(), "");
        }
        // Only one trailing underscore is removed.
        if(name.endsWith("_")) {
            name = name.substring(0, name.length()-1);
        }

        return String.format(i18nBeannameFmt, i18nDir, name);
    }
}
