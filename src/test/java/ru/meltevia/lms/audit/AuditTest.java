/*
 * Checks that the audit log records who did what and from where. The first test feeds several
 * paths through the navigation listener that the tracker installs, and expects a NAVIGATE event
 * for only one of them. The second test binds a fake servlet request to the thread, creates a
 * course as the admin, and reads back the actor and request data. The third test calls the static
 * details builder and the record call directly to show how text is joined and cut to length.
 */
package ru.meltevia.lms.audit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.LocationChangeEvent;
import com.vaadin.flow.router.NavigationTrigger;
import com.vaadin.flow.router.Router;
import com.vaadin.flow.router.internal.AfterNavigationHandler;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.UIInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinService;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.user.User;

class AuditTest extends LmsTestSupport {

    @Autowired
    private AuditNavigationTracker auditNavigationTracker;
    @Autowired
    private AuditService auditService;

    /**
     * The second test binds a request to the thread. Clearing it after each test keeps that
     * request from reaching later tests that expect no request.
     */
    @AfterEach
    void clearRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void pagesOpenedBySignedInUsersAreSavedAsNavigation() {
        // The tracker is never attached to a real server. Its service-init hook gets a mock
        // service, and the UI-init listener it registers is captured so it can be fired by hand on
        // the current UI.
        VaadinService service = mock(VaadinService.class);
        auditNavigationTracker.serviceInit(new ServiceInitEvent(service));
        ArgumentCaptor<UIInitListener> uiInit = ArgumentCaptor.forClass(UIInitListener.class);
        verify(service).addUIInitListener(uiInit.capture());
        UI ui = UI.getCurrent();
        // The listener adds the tracker's after-navigation handler to this UI. The loop below
        // reaches that handler through the UI's internals.
        uiInit.getValue().uiInit(new UIInitEvent(ui, service));
        User student = createStudent();
        signIn(student);

        // Each path is passed to every after-navigation handler as a programmatic navigation. Of
        // these five, the assertion expects a NAVIGATE event only for the first one.
        for (String path : new String[] {"student/submissions?tab=1", "login", "courses/5", "spasibo", ""}) {
            LocationChangeEvent change = new LocationChangeEvent(
                    mock(Router.class), ui, NavigationTrigger.PROGRAMMATIC, new Location(path), List.of());
            ui.getInternals().getListeners(AfterNavigationHandler.class)
                    .forEach(listener -> listener.afterNavigation(new AfterNavigationEvent(change)));
        }

        // The stored title gains a leading slash and keeps its query string.
        assertThat(auditEventRepository.findAllByActorUserIdOrderByCreatedAtDesc(student.getId()))
                .filteredOn(event -> event.getAction() == AuditAction.NAVIGATE)
                .extracting(AuditEvent::getObjectTitle)
                .containsExactly("/student/submissions?tab=1");
    }

    @Test
    void serviceChangesSaveActorAndRequestDataAndReadBack() {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/admin/courses");
        request.setQueryString("v-r=uidl");
        // The header holds a padded list of two addresses. The assertion below shows that the
        // remote address is used instead.
        request.addHeader("X-Forwarded-For", " 203.0.113.7 , 10.0.0.1");
        request.addHeader("User-Agent", "Test\nBrowser");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        User admin = admin();
        signIn(admin);

        Course course = createCourse();

        AuditEvent event = auditEvents(AuditAction.COURSE_CREATED, course.getId()).getFirst();
        assertThat(event.getActorUserId()).isEqualTo(admin.getId());
        assertThat(event.getActorEmail()).isEqualTo(ADMIN_EMAIL);
        assertThat(event.getObjectTitle()).isEqualTo(course.getTitle());
        assertThat(event.getDetails()).isEqualTo("status=DRAFT");
        // The stored URI is the path and the query joined by "?".
        assertThat(event.getRequestUri()).isEqualTo("/admin/courses?v-r=uidl");
        // The client's own X-Forwarded-For is not taken as its address.
        assertThat(event.getIpAddress()).isEqualTo(request.getRemoteAddr());
        // The upper-case address still finds the event, so this lookup ignores case.
        assertThat(auditEventRepository.findAllByActorEmailIgnoreCaseOrderByCreatedAtDesc("ADMIN@academy.local"))
                .extracting(AuditEvent::getId).contains(event.getId());
    }

    @Test
    void detailsAreJoinedAndStoredTextIsCapped() {
        // Keys and values alternate. Pairs are joined by "; ", a null value is written as empty,
        // and a trailing key with no value also gets an empty value.
        assertThat(AuditService.details("result", "failure", "n", 3, "note", null, "odd")).isEqualTo(
                "result=failure; n=3; note=; odd=");
        assertThat(AuditService.details()).isNull();
        // CR and LF are each replaced by a space, so "\r\n" becomes two spaces.
        assertThat(AuditService.details("text", "line\r\nbreak")).isEqualTo("text=line  break");

        // Nobody signs in during this test, so the actor id stays null. The object type is
        // trimmed, the 600-character title is cut to 500 characters, and the details string of
        // 5005 characters is cut to 4000.
        AuditEvent event = auditService.record(AuditAction.COURSE_UPDATED, " course ", 1L, "т".repeat(600),
                AuditService.details("text", "x".repeat(5000)));
        assertThat(event.getObjectType()).isEqualTo("course");
        assertThat(event.getObjectTitle()).hasSize(500);
        assertThat(event.getDetails()).hasSize(4000).startsWith("text=xxx");
        assertThat(event.getActorUserId()).isNull();
    }
}
