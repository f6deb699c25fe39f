/*
 * Builds the OpenAPI metadata bean from ApiDocConfig properties, which
 * EnableConfigurationProperties binds and registers. Title, version and contact fields pass
 * through as given, even when null, while a null description is replaced by an empty string.
 */
package com.melnelor.common.configurations;

import com.melnelor.common.config.ApiDocConfig;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ApiDocConfig.class)
public class SwaggerConfiguration {

    @Autowired
    ApiDocConfig apiDocConfig;


    @Bean
    public OpenAPI openAPI() {
        // The contact is always attached, even when all three of its fields are null.
        Contact contact = new Contact();
        contact.setEmail(apiDocConfig.getContactEmail());
        contact.setName(apiDocConfig.getContactName());
        contact.setUrl(apiDocConfig.getContactUrl());

        return new OpenAPI()
            .info(new Info().title(apiDocConfig.getTitle())
                .description((apiDocConfig.getDesc() == null) ? "" : apiDocConfig.getDesc())
                .version(apiDocConfig.getVersion())
                .contact(contact));
    }
}
