/*
 * Checks that businessMessage looks past wrapping exceptions to the first business error in the
 * cause chain and returns its text, and that a blank validation message or a plain technical
 * exception yields an empty result.
 */
package ru.meltevia.lms.ui;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;

class UiNotificationsTest {

    @Test
    void businessMessageComesFromTheFirstBusinessErrorInTheCauseChain() {
        RuntimeException wrapped = new IllegalStateException("outer",
                new RuntimeException("middle", NotFoundException.forEntity("Course", 5L)));
        assertThat(UiNotifications.businessMessage(wrapped)).contains("Course 5 was not found");

        assertThat(UiNotifications.businessMessage(new ValidationException(" "))).isEmpty();
        assertThat(UiNotifications.businessMessage(new IllegalStateException("technical"))).isEmpty();
    }
}
