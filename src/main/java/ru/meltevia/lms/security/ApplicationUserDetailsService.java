/*
 * Turns a sign-in name into a Spring Security UserDetails. The submitted name is trimmed and
 * lower-cased, looked up by email ignoring case, and mapped to the stored password hash, one
 * ROLE_-prefixed authority and a locked flag, all inside a read-only transaction.
 */
package ru.meltevia.lms.security;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;
import ru.meltevia.lms.user.UserStatus;

@Service
@Transactional(readOnly = true)
public class ApplicationUserDetailsService implements UserDetailsService {
    private static final Logger log = LoggerFactory.getLogger(ApplicationUserDetailsService.class);

    private final UserRepository userRepository;

    public ApplicationUserDetailsService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        String email = normalizeEmail(username);
        log.debug("Loading user details email={}", email);

        User user = userRepository.findByEmailIgnoreCase(email)
                .orElseThrow(() -> {
                    log.debug("User details not found email={}", email);
                    return new UsernameNotFoundException("User " + email + " was not found");
                });

        log.debug("Loaded user details id={} email={} role={} status={}", user.getId(), user.getEmail(),
                user.getRole(), user.getStatus());

        // The principal name is the email as stored, not the submitted text, and CurrentUser later
        // reads it back as the email. Role ADMIN yields authority "ROLE_ADMIN", which hasRole
        // checks rely on. A BLOCKED status sets accountLocked, so the framework refuses that
        // sign-in.
        return org.springframework.security.core.userdetails.User.withUsername(user.getEmail())
                .password(user.getPasswordHash())
                .authorities(List.of(new SimpleGrantedAuthority("ROLE_" + user.getRole().name())))
                .accountLocked(user.getStatus() == UserStatus.BLOCKED)
                .build();
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale.
     */
    private static String normalizeEmail(String username) {
        if (username == null) {
            return "";
        }
        return username.trim().toLowerCase(Locale.ROOT);
    }
}
