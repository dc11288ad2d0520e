/*
 * Turns Spring Security authentication events into audit records. Successful logins, failed logins
 * and successful logouts each become one AuditService.recordAuthentication call under the
 * authentication object type. Each call has a short details string saying what happened. For
 * failures, that string also names the exception class and message.
 */
package ru.meltevia.lms.audit;

import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authentication.event.LogoutSuccessEvent;
import org.springframework.stereotype.Component;

@Component
public class AuditAuthenticationEvents {

    private final AuditService auditService;

    public AuditAuthenticationEvents(AuditService auditService) {
        this.auditService = auditService;
    }

    @EventListener
    public void onAuthenticationSuccess(AuthenticationSuccessEvent event) {
        auditService.recordAuthentication(
                AuditAction.LOGIN_SUCCESS,
                event.getAuthentication(),
                event.getAuthentication().getName(),
                AuditService.details("result", "success")
        );
    }

    @EventListener
    public void onAuthenticationFailure(AbstractAuthenticationFailureEvent event) {
        // A failure event carries the attempted credentials, so the typed username becomes the
        // recorded email. If that username matches a stored user, AuditService fills in that
        // user's id and role even though the login failed. Line breaks and tabs in the exception
        // message are turned into spaces.
        auditService.recordAuthentication(
                AuditAction.LOGIN_FAILURE,
                event.getAuthentication(),
                event.getAuthentication() == null ? null : event.getAuthentication().getName(),
                AuditService.details(
                        "result", "failure",
                        "exception", event.getException().getClass().getSimpleName(),
                        "message", event.getException().getMessage()
                )
        );
    }

    @EventListener
    public void onLogout(LogoutSuccessEvent event) {
        auditService.recordAuthentication(
                AuditAction.LOGOUT,
                event.getAuthentication(),
                event.getAuthentication() == null ? null : event.getAuthentication().getName(),
                AuditService.details("result", "success")
        );
    }
}
