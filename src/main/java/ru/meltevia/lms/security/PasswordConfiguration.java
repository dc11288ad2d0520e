/*
 * Supplies the application's PasswordEncoder as BCrypt. It hashes the bootstrap admin password,
 * and Spring Security uses it to check sign-in passwords against stored hashes.
 */
package ru.meltevia.lms.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class PasswordConfiguration {

    @Bean
    PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
