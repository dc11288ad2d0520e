/*
 * Sets up servlet web security in three pieces. securityFilterChain opens health checks and a list
 * of public pages and files, requires sign-in for the bare root unless Vaadin itself sends the
 * request, and requires the matching role for /admin and /student. Vaadin's configurer adds the
 * login view and requires authentication for everything else. A Vaadin navigation checker guards
 * in-app routes. A servlet filter at highest precedence answers anonymous GET or HEAD requests for
 * the root with a 302 to a login URL that is validated once, when the bean is built.
 */
package ru.meltevia.lms.security;

import com.vaadin.flow.spring.security.NavigationAccessControlConfigurer;
import com.vaadin.flow.spring.security.VaadinSecurityConfigurer;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.web.filter.OncePerRequestFilter;

import ru.meltevia.lms.ui.auth.LoginView;
import ru.meltevia.lms.user.UserRole;

@Configuration
@EnableWebSecurity
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class SecurityConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SecurityConfiguration.class);

    private static final String DEFAULT_LOGIN_REDIRECT_URL = "/login";

    /**
     * After normalizeLoginRedirectUrl this holds either a path starting with a single slash or an
     * absolute http(s) URL with a host. Anything else has already been replaced by /login.
     */
    private final String loginRedirectUrl;

    SecurityConfiguration() {
        this(DEFAULT_LOGIN_REDIRECT_URL);
    }

    @Autowired
    public SecurityConfiguration(@Value("${lomt.lms.login-url:" + DEFAULT_LOGIN_REDIRECT_URL + "}")
            String loginRedirectUrl) {
        this.loginRedirectUrl = normalizeLoginRedirectUrl(loginRedirectUrl);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        log.debug("Building servlet security filter chain");
        return http
                .authorizeHttpRequests(authorize -> {
                    // The first matching rule wins, so the public list must stay ahead of the root
                    // and role rules. hasRole adds the ROLE_ prefix, so "ADMIN" matches the
                    // authority granted at load time.
                    authorize
                            .requestMatchers(
                                    "/actuator/health",
                                    "/actuator/health/**"
                            ).permitAll()
                            .requestMatchers(
                                    "/courses",
                                    "/courses/",
                                    "/privacy-policy",
                                    "/privacy-policy/",
                                    "/spasibo",
                                    "/spasibo/",
                                    "/robots.txt",
                                    "/sitemap.xml",
                                    "/site.webmanifest",
                                    "/favicon.ico",
                                    "/favicon.svg",
                                    "/favicon-32x32.png",
                                    "/favicon-192x192.png",
                                    "/favicon-512x512.png",
                                    "/apple-touch-icon.png",
                                    "/og-image.png",
                                    "/_errors/**"
                            ).permitAll()
                            // The root page is decided here, so Vaadin does not probe its @PermitAll
                            // view as a public route, which fails for a signed-in user in development
                            // mode. Vaadin's own requests to the root keep Vaadin's rules.
                            .requestMatchers(request -> isRootRequest(request) && !isVaadinInternalRequest(request))
                            .authenticated()
                            .requestMatchers("/admin", "/admin/**").hasRole(UserRole.ADMIN.name())
                            .requestMatchers("/student", "/student/**").hasRole(UserRole.STUDENT.name());
                })
                .with(VaadinSecurityConfigurer.vaadin(), vaadin -> {
                    // Passing false means a request saved before sign-in is resumed when there is
                    // one. Otherwise the user goes to /post-login.
                    vaadin
                            .loginView(LoginView.class)
                            .defaultSuccessUrl("/post-login", false)
                            .anyRequest(anyRequest -> anyRequest.authenticated());
                })
                .build();
    }

    @Bean
    NavigationAccessControlConfigurer navigationAccessControlConfigurer() {
        log.debug("Building Vaadin navigation access control");
        // Route access is checked against both the access annotations on views and the route's
        // path. LoginView is where users who must sign in are sent.
        return new NavigationAccessControlConfigurer()
                .withAnnotatedViewAccessChecker()
                .withRoutePathAccessChecker()
                .withLoginView(LoginView.class);
    }

    @Bean
    FilterRegistrationBean<OncePerRequestFilter> unauthenticatedRootRedirectFilter() {
        // Sends anonymous page requests for the root path straight to the login page.
        OncePerRequestFilter filter = new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(
                    HttpServletRequest request,
                    HttpServletResponse response,
                    FilterChain filterChain
            ) throws ServletException, IOException {
                // A request qualifies only if it is a GET or HEAD on the bare root, has no v-r
                // parameter, and comes from a session without an authenticated context. Every
                // other request continues down the chain unchanged.
                if (isAnonymousRootPageRequest(request)) {
                    String redirectUrl = resolveLoginRedirectUrl(request);
                    log.debug("Redirecting anonymous root request to {}", redirectUrl);
                    // The chain is not called here, so no later filter or Spring Security sees
                    // this request. The response is an empty-bodied 302.
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader(HttpHeaders.LOCATION, redirectUrl);
                    return;
                }
                filterChain.doFilter(request, response);
            }
        };
        // Because it runs before Spring Security's filters, this filter cannot rely on the
        // security context holder and reads the session itself.
        FilterRegistrationBean<OncePerRequestFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setName("unauthenticatedRootRedirectFilter");
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        registration.addUrlPatterns("/*");
        return registration;
    }

    /**
     * A relative target gets the context path in front, so /login under context /lms becomes
     * /lms/login. Absolute http(s) URLs come back unchanged.
     */
    private String resolveLoginRedirectUrl(HttpServletRequest request) {
        if (loginRedirectUrl.startsWith("/") && !loginRedirectUrl.startsWith("//")) {
            return safeContextPath(request.getContextPath()) + loginRedirectUrl;
        }
        return loginRedirectUrl;
    }

    /**
     * Only a context path starting with a single slash is used. Null, blank or "//host" style
     * values give an empty prefix, so the Location header never begins with "//".
     */
    private static String safeContextPath(String contextPath) {
        if (contextPath == null || contextPath.isBlank()) {
            return "";
        }
        if (contextPath.startsWith("/") && !contextPath.startsWith("//")) {
            return contextPath;
        }
        log.warn("Ignoring unsafe request context path for LMS login redirect");
        return "";
    }

    private static String normalizeLoginRedirectUrl(String loginRedirectUrl) {
        if (loginRedirectUrl == null || loginRedirectUrl.isBlank()) {
            log.debug("Using default LMS login redirect URL because configuration is blank");
            return DEFAULT_LOGIN_REDIRECT_URL;
        }
        String value = loginRedirectUrl.trim();
        if (value.startsWith("/") && !value.startsWith("//")) {
            log.debug("Using relative LMS login redirect URL");
            return value;
        }
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (uri.getHost() != null
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                log.debug("Using absolute LMS login redirect URL scheme={} host={}", scheme, uri.getHost());
                return value;
            }
        } catch (IllegalArgumentException exception) {
            log.warn("Ignoring malformed LMS login redirect URL configuration");
            return DEFAULT_LOGIN_REDIRECT_URL;
        }
        log.warn("Ignoring unsafe LMS login redirect URL configuration");
        return DEFAULT_LOGIN_REDIRECT_URL;
    }

    /**
     * Evaluation short-circuits, so the session is looked at only for GET or HEAD requests to the
     * root without v-r.
     */
    private static boolean isAnonymousRootPageRequest(HttpServletRequest request) {
        return isRootRequest(request)
                && isPageRequestMethod(request)
                && !isVaadinInternalRequest(request)
                && !hasAuthenticatedSession(request);
    }

    private static boolean isPageRequestMethod(HttpServletRequest request) {
        return HttpMethod.GET.matches(request.getMethod())
                || HttpMethod.HEAD.matches(request.getMethod());
    }

    /**
     * Any v-r parameter counts, whatever its value.
     */
    private static boolean isVaadinInternalRequest(HttpServletRequest request) {
        return request.getParameter("v-r") != null;
    }

    /**
     * The context path is stripped first, so with context /lms both "/lms" and "/lms/" count as
     * root while "/lms/courses" does not. Query strings are not part of getRequestURI.
     */
    private static boolean isRootRequest(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        String contextPath = request.getContextPath();
        String path = requestUri.startsWith(contextPath)
                ? requestUri.substring(contextPath.length())
                : requestUri;
        return path.isEmpty() || "/".equals(path);
    }

    private static boolean hasAuthenticatedSession(HttpServletRequest request) {
        // Passing false avoids creating a session for anonymous visitors. The context is read
        // directly from the session attribute that HttpSessionSecurityContextRepository uses.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }

        Object context = session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        if (context instanceof SecurityContext securityContext) {
            Authentication authentication = securityContext.getAuthentication();
            return authentication != null && authentication.isAuthenticated();
        }
        return false;
    }
}
