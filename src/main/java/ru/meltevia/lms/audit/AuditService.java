/*
 * Builds and saves AuditEvent rows. The public entry points differ only in where the actor comes
 * from: the current security context (record, recordForAuthenticatedUser) or an explicit
 * Authentication plus fallback email (recordAuthentication). All of them end in the private
 * seven-argument record. That method resolves the actor, preferring a stored User matched by
 * email. It then normalizes and truncates each text field and adds client data from the current
 * servlet request or the login details. Finally it saves and logs the event. details builds the
 * key=value text that callers pass in.
 */
package ru.meltevia.lms.audit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;

@Service
public class AuditService {

    private static final Logger log = LoggerFactory.getLogger(AuditService.class);

    private final AuditEventRepository auditEventRepository;
    private final UserRepository userRepository;

    public AuditService(AuditEventRepository auditEventRepository, UserRepository userRepository) {
        this.auditEventRepository = auditEventRepository;
        this.userRepository = userRepository;
    }

    /**
     * Always saves: with no authenticated user, the actor id, email and role stay null and the
     * event is still stored.
     */
    @Transactional
    public AuditEvent record(AuditAction action, String objectType, Long objectId, String objectTitle, String details) {
        return record(action, objectType, objectId, objectTitle, details, currentAuthentication().orElse(null));
    }

    /**
     * Unlike record, this returns empty and saves nothing when the context holds no authenticated,
     * non-anonymous user; the skip is logged only at debug level.
     */
    @Transactional
    public Optional<AuditEvent> recordForAuthenticatedUser(
            AuditAction action,
            String objectType,
            Long objectId,
            String objectTitle,
            String details
    ) {
        Optional<Authentication> authentication = currentAuthentication();
        if (authentication.isEmpty()) {
            log.debug("Skipping authenticated-only audit event action={} objectType={}", action, objectType);
            return Optional.empty();
        }
        return Optional.of(record(action, objectType, objectId, objectTitle, details, authentication.get()));
    }

    /**
     * The resolved email serves twice, as objectTitle and as the fallback actor email, so the
     * event keeps an address even when the token's principal yields none.
     */
    @Transactional
    public AuditEvent recordAuthentication(
            AuditAction action,
            Authentication authentication,
            String fallbackEmail,
            String details
    ) {
        String email = firstText(extractEmail(authentication), fallbackEmail);
        return record(action, "authentication", null, email, details, authentication, email);
    }

    /**
     * Pairs the arguments as key=value joined by "; ". For example,
     * ("result","failure","exception","BadCredentialsException") gives "result=failure;
     * exception=BadCredentialsException". No arguments give null, a null value gives an empty
     * value, and a trailing key without a value is written as "key=".
     */
    public static String details(Object... keyValues) {
        if (keyValues == null || keyValues.length == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < keyValues.length; index += 2) {
            if (index > 0) {
                builder.append("; ");
            }
            // sanitize turns CR, LF and tab into spaces and trims; an "=" or ";" inside a value is
            // kept as is.
            builder.append(sanitize(keyValues[index])).append('=');
            if (index + 1 < keyValues.length) {
                builder.append(sanitize(keyValues[index + 1]));
            }
        }
        // The limit matches the details column length used in record, where the text is truncated
        // again.
        return truncate(builder.toString(), 4000);
    }

    private AuditEvent record(
            AuditAction action,
            String objectType,
            Long objectId,
            String objectTitle,
            String details,
            Authentication authentication
    ) {
        // Without a fallback email, the actor comes only from the authentication.
        return record(action, objectType, objectId, objectTitle, details, authentication, null);
    }

    private AuditEvent record(
            AuditAction action,
            String objectType,
            Long objectId,
            String objectTitle,
            String details,
            Authentication authentication,
            String fallbackEmail
    ) {
        // resolveActor may query UserRepository, so each audit event can cost one user lookup by
        // email.
        ActorSnapshot actor = resolveActor(authentication, fallbackEmail);

        AuditEvent event = new AuditEvent();
        event.setActorUserId(actor.userId());
        // truncate also normalizes each field: blank becomes null, control characters become
        // spaces, and longer values are cut, so a 25-character role list keeps its first 20
        // characters.
        event.setActorEmail(truncate(actor.email(), 320));
        event.setActorRole(truncate(actor.role(), 20));
        event.setAction(action);
        // objectType is the only required field; a blank value throws IllegalArgumentException
        // before anything is saved.
        event.setObjectType(truncate(requireText(objectType, "objectType"), 80));
        event.setObjectId(objectId);
        event.setObjectTitle(truncate(objectTitle, 500));
        event.setDetails(truncate(details, 4000));
        // Runs before save so that the request data is part of the stored row.
        enrichRequest(event, authentication);

        // Logs values read back from the entity returned by save, so the logged id is the stored
        // one.
        AuditEvent savedEvent = auditEventRepository.save(event);
        log.info(
                "Audit event id={} actorUserId={} actorEmail={} action={} objectType={} objectId={}",
                savedEvent.getId(),
                savedEvent.getActorUserId(),
                savedEvent.getActorEmail(),
                savedEvent.getAction(),
                savedEvent.getObjectType(),
                savedEvent.getObjectId()
        );
        return savedEvent;
    }

    private ActorSnapshot resolveActor(Authentication authentication, String fallbackEmail) {
        // An anonymous token gives an all-null actor without consulting the fallback email or the
        // user table.
        if (authentication instanceof AnonymousAuthenticationToken) {
            return ActorSnapshot.empty();
        }

        String email = firstText(extractEmail(authentication), fallbackEmail);
        String role = roleFrom(authentication);
        if (authentication != null && authentication.isAuthenticated()) {
            return actorFromEmail(email, role);
        }

        return actorFromEmail(email, role);
    }

    /**
     * A stored User matched case-insensitively by email wins over the token: its id, stored email
     * and role name replace the extracted values. With no match or a null email, the id stays null
     * and the token's email and role are kept.
     */
    private ActorSnapshot actorFromEmail(String email, String role) {
        Optional<User> user = email == null ? Optional.empty() : userRepository.findByEmailIgnoreCase(email);
        if (user.isPresent()) {
            User foundUser = user.get();
            return new ActorSnapshot(foundUser.getId(), foundUser.getEmail(), foundUser.getRole().name());
        }
        return new ActorSnapshot(null, email, role);
    }

    private static String extractEmail(Authentication authentication) {
        if (authentication == null) {
            return null;
        }

        Object principal = authentication.getPrincipal();
        // A UserDetails username is treated as the email and a String principal is used directly;
        // any other principal falls back to getName.
        if (principal instanceof UserDetails userDetails) {
            return normalize(userDetails.getUsername());
        }
        if (principal instanceof String username) {
            return normalize(username);
        }
        return normalize(authentication.getName());
    }

    private static String roleFrom(Authentication authentication) {
        if (authentication == null) {
            return null;
        }

        // Keeps only ROLE_-prefixed authorities, strips the prefix and joins them in collection
        // order. For example, ROLE_ADMIN, ROLE_TEACHER and SCOPE_read give "ADMIN,TEACHER", and
        // none give null through the blank check.
        String role = authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(authority -> authority.startsWith("ROLE_"))
                .map(authority -> authority.substring("ROLE_".length()))
                .collect(Collectors.joining(","));
        return role.isBlank() ? null : role;
    }

    private void enrichRequest(AuditEvent event, Authentication authentication) {
        // A request bound to the current thread supplies full client data, and the return below
        // skips the login-details path. Without one, only the remote address and session id
        // captured at authentication are used.
        Optional<HttpServletRequest> request = currentRequest();
        if (request.isPresent()) {
            HttpServletRequest httpRequest = request.get();
            event.setIpAddress(truncate(resolveIpAddress(httpRequest), 45));
            event.setUserAgent(truncate(httpRequest.getHeader("User-Agent"), 500));
            event.setRequestMethod(truncate(httpRequest.getMethod(), 10));
            event.setRequestUri(truncate(requestUri(httpRequest), 1000));
            // Passing false keeps auditing from creating a session; with no session, the hash
            // stays null.
            HttpSession session = httpRequest.getSession(false);
            if (session != null) {
                // Only the SHA-256 hex digest of the session id is stored, not the id itself.
                event.setSessionIdHash(sha256(session.getId()));
            }
            return;
        }

        if (authentication != null && authentication.getDetails() instanceof WebAuthenticationDetails details) {
            event.setIpAddress(truncate(details.getRemoteAddress(), 45));
            event.setSessionIdHash(sha256(details.getSessionId()));
        }
    }

    private static Optional<Authentication> currentAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing, unauthenticated or anonymous token all count as no user.
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            return Optional.empty();
        }
        return Optional.of(authentication);
    }

    private static Optional<HttpServletRequest> currentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servletRequestAttributes) {
            return Optional.of(servletRequestAttributes.getRequest());
        }
        return Optional.empty();
    }

    /**
     * The connection's address; forwarded-for headers are set by the client and are not read here.
     * Behind a reverse proxy, server.forward-headers-strategy=native lets the container take the
     * client address from trusted proxies only.
     */
    private static String resolveIpAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * Appends a non-blank query string, so "/app" with "tab=2" gives "/app?tab=2".
     */
    private static String requestUri(HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (queryString == null || queryString.isBlank()) {
            return request.getRequestURI();
        }
        return request.getRequestURI() + '?' + queryString;
    }

    /**
     * Hashes the normalized value as UTF-8 and returns 64 lowercase hex characters; a null or
     * blank value gives null.
     */
    private static String sha256(String value) {
        String normalized = normalize(value);
        if (normalized == null) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(normalized.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte currentByte : bytes) {
                // %02x prints each signed byte as two hex digits, so -1 becomes "ff".
                builder.append(String.format("%02x", currentByte));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so its absence is treated as an illegal
            // state rather than handled.
            throw new IllegalStateException("SHA-256 digest is not available", exception);
        }
    }

    private static String requireText(String value, String fieldName) {
        String normalized = normalize(value);
        if (normalized == null) {
            throw new IllegalArgumentException(fieldName + " is required");
        }
        return normalized;
    }

    /**
     * This is the text rule for every stored field: null or blank gives null, each ISO control
     * character becomes a space, and the result is trimmed, so "\tadmin\n" becomes "admin".
     */
    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String sanitized = replaceControlCharacters(value).trim();
        return sanitized.isBlank() ? null : sanitized;
    }

    private static String replaceControlCharacters(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char currentChar = value.charAt(index);
            builder.append(Character.isISOControl(currentChar) ? ' ' : currentChar);
        }
        return builder.toString();
    }

    /**
     * Uses the fallback only when the normalized preferred value is null; both sides are
     * normalized.
     */
    private static String firstText(String preferred, String fallback) {
        String normalizedPreferred = normalize(preferred);
        return normalizedPreferred == null ? normalize(fallback) : normalizedPreferred;
    }

    /**
     * Null becomes an empty string rather than "null".
     */
    private static String sanitize(Object value) {
        if (value == null) {
            return "";
        }

        return value.toString().replace("\r", " ").replace("\n", " ").replace("\t", " ").trim();
    }

    /**
     * Normalizes first, so the limit counts characters after trimming and blank input still yields
     * null.
     */
    private static String truncate(String value, int maxLength) {
        String normalized = normalize(value);
        if (normalized == null || normalized.length() <= maxLength) {
            return normalized;
        }
        return normalized.substring(0, maxLength);
    }

    /**
     * Holds the actor fields copied onto the event; any of them may be null.
     */
    private record ActorSnapshot(Long userId, String email, String role) {

        private static ActorSnapshot empty() {
            return new ActorSnapshot(null, null, null);
        }
    }
}
