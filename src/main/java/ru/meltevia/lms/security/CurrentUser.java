/*
 * Answers questions about the signed-in user from the thread's Spring Security context.
 * getAuthentication drops missing, unauthenticated and anonymous authentications. getEmail takes
 * the principal name from what remains, get loads the stored User with that email, and hasRole
 * compares granted authorities with a ROLE_-prefixed role name. Each public method gives empty or
 * false when nobody is signed in.
 */
package ru.meltevia.lms.security;

import java.security.Principal;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;
import ru.meltevia.lms.user.UserRole;

@Component
public class CurrentUser {
    private static final Logger log = LoggerFactory.getLogger(CurrentUser.class);

    private final UserRepository userRepository;

    public CurrentUser(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Has its own read-only transaction for the lookup. It is empty either when there is no
     * authenticated principal or when no stored user has that email.
     */
    @Transactional(readOnly = true)
    public Optional<User> get() {
        Optional<String> email = getEmail();
        Optional<User> user = email.flatMap(userRepository::findByEmailIgnoreCase);
        log.debug("Resolved current user email={} found={}", email.orElse(null), user.isPresent());
        return user;
    }

    public Optional<String> getEmail() {
        Optional<String> email = getAuthentication().map(Principal::getName);
        log.debug("Resolved current user email={}", email.orElse(null));
        return email;
    }

    /**
     * "ROLE_" plus the enum name matches the authority ApplicationUserDetailsService grants, so
     * UserRole.ADMIN looks for "ROLE_ADMIN"; with no authenticated user the stream is empty and
     * the result is false.
     */
    public boolean hasRole(UserRole role) {
        String authority = "ROLE_" + role.name();
        boolean hasRole = getAuthentication()
                .stream()
                .flatMap(authentication -> authentication.getAuthorities().stream())
                .anyMatch(grantedAuthority -> authority.equals(grantedAuthority.getAuthority()));
        log.debug("Checked current user role role={} result={}", role, hasRole);
        return hasRole;
    }

    private static Optional<Authentication> getAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous tokens report themselves as authenticated in Spring Security, so the
        // instanceof test is what keeps a visitor who has not signed in from being treated as a
        // user.
        if (authentication == null
                || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken) {
            log.debug("No authenticated current user in security context");
            return Optional.empty();
        }
        log.debug("Found authenticated principal name={} authorityCount={}", authentication.getName(),
                authentication.getAuthorities().size());
        return Optional.of(authentication);
    }
}
