/*
 * Spring Boot entry point that enables component scanning and auto-configuration for this package
 * and its subpackages.
 */
package ru.meltevia.lms;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class LmsPlatformApplication {

    public static void main(String[] args) {
        SpringApplication.run(LmsPlatformApplication.class, args);
    }
}
