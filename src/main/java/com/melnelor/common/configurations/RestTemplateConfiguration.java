/*
 * Exposes a RestTemplate bean built from Spring Boot's RestTemplateBuilder, so customizers and
 * converters configured on the builder apply to it.
 */
package com.melnelor.common.configurations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplateConfiguration
 */
@Configuration
public class RestTemplateConfiguration {

    @Autowired
    RestTemplateBuilder restTemplateBuilder;


    @Bean
    public RestTemplate restTemplate() {
        return restTemplateBuilder.build();
    }
}
