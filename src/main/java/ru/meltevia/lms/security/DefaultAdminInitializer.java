/*
 * Creates the first administrator at startup from the lomt.admin.* properties when no ADMIN user
 * exists yet. run checks for an existing admin, then validates the configured password, email and
 * full name, refuses an email already used by any account, and saves an ACTIVE ADMIN whose
 * password is hashed by the injected PasswordEncoder. Any validation failure throws
 * IllegalStateException from the runner, which fails application startup.
 */
package ru.meltevia.lms.security;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;
import ru.meltevia.lms.user.UserRole;
import ru.meltevia.lms.user.UserStatus;

@Component
public class DefaultAdminInitializer implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(DefaultAdminInitializer.class);

    /**
     * Placeholder value the configured admin password must differ from; bootstrapping refuses to
     * run with it.
     */
    private static final String INSECURE_DEFAULT_PASSWORD = "change-me";

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final String email;
    private final String fullName;
    private final String password;
    private final boolean productionMode;

    public DefaultAdminInitializer(
            UserRepository userRepository,
            PasswordEncoder passwordEncoder,
            @Value("${lomt.admin.email}") String email,
            @Value("${lomt.admin.full-name}") String fullName,
            @Value("${lomt.admin.password}") String password,
            @Value("${vaadin.production-mode:false}") boolean productionMode
    ) {
        this.userRepository = userRepository;
        this.passwordEncoder = passwordEncoder;
        this.email = email;
        this.fullName = fullName;
        this.password = password;
        this.productionMode = productionMode;
    }

    /**
     * Transactional so the existence checks and the save run in one transaction.
     */
    @Override
    @Transactional
    public void run(ApplicationArguments args) {
        log.debug("Running default admin bootstrap email={} productionMode={}", email, productionMode);
        // This check comes before any validation, so once an admin exists the application starts
        // even if the admin properties are blank or still hold the placeholder.
        if (userRepository.existsByRole(UserRole.ADMIN)) {
            log.debug("Default admin bootstrap skipped because an admin already exists");
            return;
        }

        // The password is trimmed before the placeholder check and before hashing, so spaces
        // around the placeholder do not get past the check, and " secret " is stored as the hash
        // of "secret".
        String adminPassword = requireText(password, "Admin password");
        validateDefaultPassword(adminPassword);

        String normalizedEmail = requireEmail(email);
        log.debug("Default admin email normalized email={}", normalizedEmail);

        if (userRepository.existsByEmailIgnoreCase(normalizedEmail)) {
            log.debug("Default admin bootstrap failed because email is already used email={}", normalizedEmail);
            throw new IllegalStateException("Cannot create default admin because email is already used: "
                    + normalizedEmail);
        }

        User admin = new User();
        admin.setFullName(requireText(fullName, "Admin full name"));
        admin.setEmail(normalizedEmail);
        admin.setPasswordHash(passwordEncoder.encode(adminPassword));
        admin.setRole(UserRole.ADMIN);
        admin.setStatus(UserStatus.ACTIVE);

        User savedAdmin = userRepository.save(admin);
        log.info("Created default admin account id={} email={}", savedAdmin.getId(), savedAdmin.getEmail());
    }

    private void validateDefaultPassword(String adminPassword) {
        if (INSECURE_DEFAULT_PASSWORD.equals(adminPassword)) {
            log.debug("Default admin bootstrap rejected insecure default password");
            throw new IllegalStateException("Default admin password must be changed before bootstrapping an admin");
        }
        log.debug("Default admin password override is configured");
    }

    private static String requireEmail(String value) {
        // The only checks are trimming, lower-casing and the presence of an '@', so "Admin@Site"
        // is accepted as "admin@site".
        String email = requireText(value, "Admin email").toLowerCase(Locale.ROOT);
        if (!email.contains("@")) {
            throw new IllegalStateException("Admin email must contain @");
        }
        return email;
    }

    /**
     * Null, empty or whitespace-only values throw with the field name, for example "Admin email is
     * required". Any other value comes back trimmed.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(fieldName + " is required");
        }
        return value.trim();
    }
}
