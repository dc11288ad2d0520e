package ru.meltevia.lms.audit;

import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;

import org.springframework.stereotype.Component;

@Component
public class AuditNavigationTracker implements VaadinServiceInitListener {

    private final AuditService auditService;

    public AuditNavigationTracker(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // One listener per UI. The Serializable casts let the lambdas be stored with a serialized
        // session.
        event.getSource().addUIInitListener((UIInitListener & Serializable) uiInitEvent ->
                uiInitEvent.getUI().addAfterNavigationListener((AfterNavigationListener & Serializable) this::recordNavigation)
        );
    }

    /**
     * The path has no leading slash, so one is added; query parameters are kept.
     */
    private void recordNavigation(AfterNavigationEvent event) {
        String path = event.getLocation().getPathWithQueryParameters();
        if (isPublicOrEmpty(path)) {
            return;
        }

        // Nothing is saved when nobody is logged in.
        auditService.recordForAuthenticatedUser(
                AuditAction.NAVIGATE,
                "route",
                null,
                "/" + path,
                AuditService.details("refresh", event.isRefreshEvent())
        );
    }

    /**
     * Any path beginning with "courses" is skipped, whether it is "courses/5" or "coursesx".
     */
    private static boolean isPublicOrEmpty(String path) {
        return path == null || path.isBlank()
                || path.equals("login")
                || path.equals("privacy-policy")
                || path.equals("spasibo")
                || path.startsWith("courses");
    }
}
