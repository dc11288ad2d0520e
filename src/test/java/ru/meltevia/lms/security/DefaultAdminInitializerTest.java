/*
 * Runs the default admin initializer against a mocked repository with a real BCrypt encoder. It
 * checks that the shipped password is refused, that an email used by another account is refused,
 * and that the run does nothing once an admin exists. In no case is a user saved.
 */
package ru.meltevia.lms.security;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;
import ru.meltevia.lms.user.UserRole;

/**
 * The bootstrap refusals, against a repository with no admin yet.
 */
class DefaultAdminInitializerTest {

    /**
     * Exists-style calls that are not stubbed return false from the mock, so by default there is
     * no admin and no email is taken.
     */
    private final UserRepository userRepository = mock(UserRepository.class);

    private DefaultAdminInitializer initializer(String email, String password) {
        return new DefaultAdminInitializer(userRepository, new BCryptPasswordEncoder(), email, "Админ", password, false);
    }

    @Test
    void refusesTheShippedPasswordAndAnEmailHeldByAnotherUser() {
        // Spaces around the shipped password do not get it past the check.
        assertThatThrownBy(() -> initializer("admin@academy.local", " change-me ").run(null))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("must be changed");

        // Only the lower-case address is stubbed, yet the mixed-case address passed below is
        // reported as taken. So the email is lower-cased before the lookup.
        when(userRepository.existsByEmailIgnoreCase("taken@academy.local")).thenReturn(true);
        assertThatThrownBy(() -> initializer("Taken@Academy.local", "a-real-secret").run(null))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("already used");
        verify(userRepository, never()).save(any(User.class));
    }

    @Test
    void doesNothingOnceAnAdminExists() {
        // When an admin already exists, even the shipped password does not throw. The admin check
        // comes before the password check.
        when(userRepository.existsByRole(UserRole.ADMIN)).thenReturn(true);
        initializer("admin@academy.local", "change-me").run(null);
        verify(userRepository, never()).save(any(User.class));
    }
}
