/*
 * Checks how expected answers for auto-checked tasks are split into acceptable lines and compared
 * with a flag for case sensitivity.
 */
package ru.meltevia.lms.submission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

import ru.meltevia.lms.common.ValidationException;

class AutoCheckAnswerMatcherTest {

    @Test
    void anyNonBlankTrimmedLineIsAcceptedWithTheCaseFlag() {
        String expected = "Paris\n  Париж \n\n";
        // Each line is trimmed, and blank lines are dropped.
        assertThat(AutoCheckAnswerMatcher.acceptableAnswers(expected)).containsExactly("Paris", "Париж");
        // Without the case flag, the lower-case Cyrillic answer matches "Париж".
        assertThat(AutoCheckAnswerMatcher.matches(expected, "париж", false)).isTrue();
        assertThat(AutoCheckAnswerMatcher.matches(expected, "paris", true)).isFalse();
        assertThat(AutoCheckAnswerMatcher.matches(expected, "Paris", true)).isTrue();
        // An empty answer never matches.
        assertThat(AutoCheckAnswerMatcher.matches(expected, "", false)).isFalse();
    }

    @Test
    void expectedAnswerMadeOfBlankLinesIsRefused() {
        // An expected answer with no non-blank line gives a validation error, not a false result.
        assertThatThrownBy(() -> AutoCheckAnswerMatcher.matches(" \n\t\n", "x", false))
                .isInstanceOf(ValidationException.class);
    }
}
