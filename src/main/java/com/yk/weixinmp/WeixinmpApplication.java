/*
 * Starts the Spring Boot application and registers one shared RestTemplate bean, which any
 * component can inject to make outgoing HTTP calls.
 */
package com.yk.weixinmp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class WeixinmpApplication {

    public static void main(String[] args) {
        SpringApplication.run(WeixinmpApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
