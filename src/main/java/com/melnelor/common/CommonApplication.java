/*
 * Starts the Spring Boot application, so component scanning and auto-configuration pick up the
 * beans under this package.
 */
package com.melnelor.common;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CommonApplication {
    public static void main(String[] args) {
        SpringApplication.run(CommonApplication.class, args);
    }
}
