/*
 * Turns business exceptions (ValidationException or NotFoundException, found anywhere in a cause
 * chain) into five-second error notifications and lets other exceptions propagate. There are two
 * entry points: a session-wide error handler, and a wrapper that runs one action. Both call
 * showBusinessError, which finds a message with businessMessage and shows it with showError.
 */
package ru.meltevia.lms.ui;

import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.server.VaadinSession;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;

public final class UiNotifications {

    private static final Logger log = LoggerFactory.getLogger(UiNotifications.class);
    private static final int ERROR_DURATION_MS = 5000;

    private UiNotifications() {

    }

    public static void registerBusinessErrorHandler() {
        VaadinSession session = VaadinSession.getCurrent();
        // Outside a Vaadin request there is no current session, so registration is silently
        // skipped.
        if (session == null) {
            return;
        }

        session.setErrorHandler(event -> {
            Throwable throwable = event.getThrowable();
            if (!showBusinessError(throwable)) {
                log.error("Unhandled UI exception", throwable);
                // Anything without a business message is logged and thrown again; a checked
                // exception is wrapped in a RuntimeException by rethrow.
                rethrow(throwable);
            }
        });
    }

    public static void runWithBusinessNotifications(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException exception) {
            if (!showBusinessError(exception)) {
                throw exception;
            }
        }
    }

    public static boolean showBusinessError(Throwable throwable) {
        Optional<String> message = businessMessage(throwable);
        message.ifPresent(UiNotifications::showError);
        return message.isPresent();
    }

    /**
     * Walks the cause chain from the outermost exception inward. The first business exception ends
     * the search, even if its message is null or blank, and in that case the result is empty. The
     * visited set stops cycles: for A caused by B caused by A, the loop checks A and B, then
     * stops.
     */
    static Optional<String> businessMessage(Throwable throwable) {
        Set<Throwable> visited = new HashSet<>();
        Throwable current = throwable;
        while (current != null && visited.add(current)) {
            if (current instanceof ValidationException || current instanceof NotFoundException) {
                return Optional.ofNullable(current.getMessage())
                        .filter(message -> !message.isBlank());
            }
            current = current.getCause();
        }
        return Optional.empty();
    }

    private static void showError(String message) {
        // Shown at the middle of the screen for ERROR_DURATION_MS (5000 ms), with the Lumo error
        // theme.
        Notification notification = Notification.show(
                message,
                ERROR_DURATION_MS,
                Notification.Position.MIDDLE
        );
        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
    }

    private static void rethrow(Throwable throwable) {
        if (throwable instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        throw new RuntimeException(throwable);
    }
}
