/*
 * Checks that the menu MainLayout builds follows the role held in the security context: menuFor
 * stores an authenticated token with one role authority, asks navigationItems for the entries and
 * keeps only their view classes, and signOut clears the context after every test so a role never
 * carries into the next one.
 */
package ru.meltevia.lms.ui;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.ui.admin.AdminDashboardView;
import ru.meltevia.lms.ui.admin.SettingsView;
import ru.meltevia.lms.ui.student.StudentDashboardView;
import ru.meltevia.lms.ui.student.StudentSubmissionsView;

class MainLayoutTest {

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    private static List<Class<?>> menuFor(String role) {
        // The role is prefixed here, so "ADMIN" becomes the authority ROLE_ADMIN; the token
        // carries no credentials.
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                "user@example.com", null, List.of(new SimpleGrantedAuthority("ROLE_" + role))));
        return MainLayout.navigationItems(new CurrentUser(null)).stream()
                .<Class<?>>map(MainLayout.NavigationItem::view).toList();
    }

    @Test
    void menuShowsTheItemsOfTheUsersRole() {
        assertThat(menuFor("ADMIN")).hasSize(9).startsWith(AdminDashboardView.class).endsWith(SettingsView.class)
                .doesNotContain(StudentDashboardView.class);
        assertThat(menuFor("STUDENT")).containsExactly(StudentDashboardView.class, StudentSubmissionsView.class);
    }
}
