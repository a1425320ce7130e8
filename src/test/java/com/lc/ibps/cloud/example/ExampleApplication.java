/*
 * Boots the example service as a Spring Boot application, against which the tests check the
 * library's configuration on a random port.
 */
package com.lc.ibps.cloud.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例服务：引入本库即获得全部公共配置。
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
