/*
 * Records a NAVIGATE audit event each time a signed-in user reaches a non-public route in any
 * Vaadin UI. When the service starts, it registers a UI-init hook that gives each new UI an
 * after-navigation listener. That listener passes the route to AuditService, which drops the event
 * when no authenticated user is present.
 */
package ru.meltevia.lms.audit;

import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import org.springframework.stereotype.Component;

@Component
public class AuditNavigationTracker implements VaadinServiceInitListener {

    private final AuditService auditService;

    public AuditNavigationTracker(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // One listener per UI.
        event.getSource().addUIInitListener(uiInitEvent ->
                uiInitEvent.getUI().addAfterNavigationListener(this::recordNavigation)
        );
    }

    private void recordNavigation(AfterNavigationEvent event) {
        String path = event.getLocation().getPathWithQueryParameters();
        if (isPublicOrEmpty(path)) {
            return;
        }

        // The Vaadin path has no leading slash, so one is added. For example, "admin?tab=2" is
        // stored as "/admin?tab=2" with details "refresh=false".
        auditService.recordForAuthenticatedUser(
                AuditAction.NAVIGATE,
                "route",
                null,
                "/" + path,
                AuditService.details("refresh", event.isRefreshEvent())
        );
    }

    /**
     * The root, login, privacy-policy, spasibo and every path starting with "courses" are not
     * recorded; the prefix check also matches names such as "coursesX".
     */
    private static boolean isPublicOrEmpty(String path) {
        return path == null || path.isBlank()
                || path.equals("login")
                || path.equals("privacy-policy")
                || path.equals("spasibo")
                || path.startsWith("courses");
    }
}
