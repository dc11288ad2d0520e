/*
 * Renders a public start page whose login button links to a configured URL. That URL is checked
 * first, and any unacceptable value is replaced with the default login path. Spring supplies the
 * configured value through the public constructor, while the package-private one uses the default
 * directly.
 */
package ru.meltevia.lms.ui.publicsite;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import ru.meltevia.lms.ui.PublicLinks;

@Route("")
@PageTitle("EDUPLAT")
@PermitAll
public class LandingView extends VerticalLayout {

    private static final Logger log = LoggerFactory.getLogger(LandingView.class);

    static final String DEFAULT_LOGIN_URL = "/login";

    /**
     * Skips configuration lookup and starts from the same path the property placeholder falls back
     * to.
     */
    LandingView() {
        this(DEFAULT_LOGIN_URL);
    }

    /**
     * When the property is unset, the placeholder default equals DEFAULT_LOGIN_URL, so both
     * constructors start from the same path.
     */
    @Autowired
    public LandingView(@Value("${lomt.lms.login-url:/login}") String configuredLoginUrl) {
        log.debug("Creating landing view configuredLoginUrl={}", configuredLoginUrl);

        setSizeFull();
        setAlignItems(Alignment.CENTER);
        setJustifyContentMode(JustifyContentMode.CENTER);
        setPadding(true);
        setSpacing(true);

        var title = new H1("EDUPLAT");

        var description = new Paragraph(
                "Учебная платформа для курсов с проверкой заданий и сроками доступа.");

        var loginUrl = normalizeLoginUrl(configuredLoginUrl);
        log.debug("Landing view login URL normalized to {}", loginUrl);

        // The empty link text with a button child makes the whole button a plain navigation link
        // to the checked URL.
        var loginLink = new Anchor(loginUrl, "");
        loginLink.add(new Button("Войти в LMS"));

        add(title, description, loginLink, PublicLinks.svedenLink());
    }

    // Accepts only same-origin paths or absolute http(s) URLs with a host; anything else falls back to the default.
    private static String normalizeLoginUrl(String configuredLoginUrl) {
        if (configuredLoginUrl == null || configuredLoginUrl.isBlank()) {
            log.debug("Using default LMS login URL because configuration is blank");
            return DEFAULT_LOGIN_URL;
        }

        // Trimming happens after the blank check, so " /auth " is returned as "/auth".
        var loginUrl = configuredLoginUrl.trim();
        // The double-slash test stops "//host/x" from passing as a local path; that value then
        // parses with a host but no scheme, and falls through to the default.
        if (loginUrl.startsWith("/") && !loginUrl.startsWith("//")) {
            log.debug("Using relative LMS login URL");
            return loginUrl;
        }

        try {
            var uri = URI.create(loginUrl);
            var scheme = uri.getScheme();
            if (uri.getHost() != null
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                log.debug("Using absolute LMS login URL scheme={} host={}", scheme, uri.getHost());
                return loginUrl;
            }
        } catch (IllegalArgumentException ex) {
            log.warn("Ignoring malformed LMS login URL configuration");
            return DEFAULT_LOGIN_URL;
        }

        log.warn("Ignoring unsafe LMS login URL configuration");
        return DEFAULT_LOGIN_URL;
    }
}
