/*
 * Integration tests that drive the web layer through MockMvc with the real Spring Security filter
 * chain. They cover the admin account created at start-up, the redirects for public and anonymous
 * paths, form sign-in success and failure, the role-based /post-login redirect, and sign-out.
 * signInThroughForm posts the login form with a CSRF token, returns the session the server ended
 * with, and stores the redirect target in lastRedirect for the assertion that follows. Audit
 * checks look events up by actor email or user id, which are unique per test.
 */
package ru.meltevia.lms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.password.PasswordEncoder;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRole;
import ru.meltevia.lms.user.UserStatus;

/**
 * Start-up, public paths, sign-in, /post-login and sign-out through the real security chain.
 */
class WebAccessTest extends LmsTestSupport {

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Test
    void startCreatesAdminFromSettings() {
        User admin = admin();
        assertThat(admin.getRole()).isEqualTo(UserRole.ADMIN);
        assertThat(admin.getStatus()).isEqualTo(UserStatus.ACTIVE);
        assertThat(passwordEncoder.matches(ADMIN_PASSWORD, admin.getPasswordHash())).isTrue();
    }

    @Test
    void publicPathsAnswerAnonymousVisitors() throws Exception {
        mockMvc.perform(get("/")).andExpect(status().isFound()).andExpect(redirectedUrl("/login"));
        for (String path : new String[] {"/courses", "/courses/", "/privacy-policy", "/privacy-policy/", "/spasibo", "/spasibo/"}) {
            // Each path is checked with and without a trailing slash. Each must answer 301 with an
            // absolute Location pointing to another site.
            mockMvc.perform(get(path)).andExpect(status().isMovedPermanently())
                    .andExpect(header().string("Location", startsWith("https://eduplat.example/")));
        }
        mockMvc.perform(get("/actuator/health")).andExpect(status().isOk());
        mockMvc.perform(get("/favicon.svg")).andExpect(status().isOk());
    }

    @Test
    void signedInUserReachesLandingViewAtRoot() throws Exception {
        MockHttpSession session = signInThroughForm(ADMIN_EMAIL, ADMIN_PASSWORD, null);
        mockMvc.perform(get("/").session(session)).andExpect(status().isOk());
    }

    @Test
    void signInFailuresReturnToLoginWithErrorAndAreAudited() throws Exception {
        User student = createStudent();
        // The first attempt uses a wrong password. The second uses the right password after the
        // account is blocked. Both must redirect to /login?error and write a LOGIN_FAILURE event.
        mockMvc.perform(formLogin("/login").user(student.getEmail()).password("wrong"))
                .andExpect(redirectedUrl("/login?error"));
        userService.blockStudent(student.getId());
        mockMvc.perform(formLogin("/login").user(student.getEmail()).password(STUDENT_PASSWORD))
                .andExpect(redirectedUrl("/login?error"));

        // Only LOGIN_FAILURE events are counted, and there must be exactly two, one for each
        // failed attempt.
        assertThat(auditEventRepository.findAllByActorEmailIgnoreCaseOrderByCreatedAtDesc(student.getEmail()))
                .filteredOn(event -> event.getAction() == AuditAction.LOGIN_FAILURE)
                .hasSize(2);
    }

    @Test
    void signInOpensRequestedPageOrPostLoginByRole() throws Exception {
        MockHttpSession asked = new MockHttpSession();
        // The first request to a protected page lets Spring Security save that request in the
        // session, so a later sign-in on the same session returns to it.
        mockMvc.perform(get("/admin/courses").session(asked)).andExpect(status().is3xxRedirection());
        signInThroughForm(ADMIN_EMAIL, ADMIN_PASSWORD, asked);
        assertThat(lastRedirect).contains("/admin/courses");

        MockHttpSession adminSession = signInThroughForm(ADMIN_EMAIL, ADMIN_PASSWORD, null);
        // With a fresh session no request was saved, so after sign-in the redirect falls back to
        // /post-login.
        assertThat(lastRedirect).isEqualTo("/post-login");
        mockMvc.perform(get("/post-login").session(adminSession)).andExpect(redirectedUrl("/admin"));

        User student = createStudent();
        MockHttpSession studentSession = signInThroughForm(student.getEmail(), STUDENT_PASSWORD, null);
        mockMvc.perform(get("/post-login").session(studentSession)).andExpect(redirectedUrl("/student"));
        assertThat(auditEventRepository.findAllByActorUserIdOrderByCreatedAtDesc(student.getId()))
                .extracting(event -> event.getAction()).contains(AuditAction.LOGIN_SUCCESS);

        // With no session the request is anonymous, and /post-login sends it to the login page.
        mockMvc.perform(get("/post-login")).andExpect(redirectedUrl("/login"));
    }

    @Test
    void signOutIsAudited() throws Exception {
        User student = createStudent();
        MockHttpSession session = signInThroughForm(student.getEmail(), STUDENT_PASSWORD, null);
        // A POST with a CSRF token on the signed-in session. The 3xx answer shows the logout ran,
        // and a LOGOUT event for this student is then expected.
        mockMvc.perform(post("/logout").with(csrf()).session(session)).andExpect(status().is3xxRedirection());
        assertThat(auditEventRepository.findAllByActorUserIdOrderByCreatedAtDesc(student.getId()))
                .extracting(event -> event.getAction()).contains(AuditAction.LOGOUT);
    }

    private String lastRedirect;

    private MockHttpSession signInThroughForm(String email, String password, MockHttpSession session) throws Exception {
        var request = post("/login").param("username", email).param("password", password).with(csrf());
        // A null session is replaced by a new MockHttpSession, while a session passed in keeps any
        // saved request it holds. Every login answer, successful or not, must be a redirect.
        var result = mockMvc.perform(request.session(session == null ? new MockHttpSession() : session))
                .andExpect(status().is3xxRedirection()).andReturn();
        lastRedirect = result.getResponse().getRedirectedUrl();
        // getSession(false) gives the request's session after sign-in, and later requests reuse it
        // to stay signed in. The cast holds because MockMvc requests use MockHttpSession.
        return (MockHttpSession) result.getRequest().getSession(false);
    }
}
