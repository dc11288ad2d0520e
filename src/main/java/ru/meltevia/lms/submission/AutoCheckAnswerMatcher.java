/*
 * Decides whether a submitted answer equals any of several acceptable answers, which are kept as
 * lines of one expected-answer text. acceptableAnswers turns that text into a list and throws
 * ValidationException when nothing usable remains. matches compares the submitted text against
 * each entry, either exactly or ignoring case. Logging records counts and lengths only, never
 * answer text.
 */
package ru.meltevia.lms.submission;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.meltevia.lms.common.ValidationException;

final class AutoCheckAnswerMatcher {

    private static final Logger log = LoggerFactory.getLogger(AutoCheckAnswerMatcher.class);

    private AutoCheckAnswerMatcher() {
    }

    /**
     * The submitted answer is compared as given, untrimmed, and a null answer matches nothing.
     * Example: with expected "Paris\n paris \n", the answer "PARIS" matches only when
     * caseSensitive is false.
     */
    static boolean matches(String expectedAnswers, String submittedAnswer, boolean caseSensitive) {
        List<String> answers = acceptableAnswers(expectedAnswers);
        boolean matched = answers.stream()
                .anyMatch(expectedAnswer -> equalsExpectedAnswer(expectedAnswer, submittedAnswer, caseSensitive));
        log.debug(
                "Matched submitted answer acceptableAnswerCount={} submittedAnswerLength={} caseSensitive={} result={}",
                answers.size(),
                submittedAnswer == null ? 0 : submittedAnswer.length(),
                caseSensitive,
                matched
        );
        return matched;
    }

    static List<String> acceptableAnswers(String expectedAnswers) {
        if (expectedAnswers == null || expectedAnswers.isBlank()) {
            log.debug("Auto-check expected answers are empty");
            throw new ValidationException("Expected answer is required");
        }

        // Each non-blank line, trimmed, is one acceptable answer.
        List<String> answers = expectedAnswers.lines()
                .map(String::trim)
                .filter(answer -> !answer.isBlank())
                .toList();
        // Reached when every line empties after trimming, e.g. text made only of control
        // characters.
        if (answers.isEmpty()) {
            log.debug("Auto-check expected answers produced no acceptable values");
            throw new ValidationException("Expected answer is required");
        }
        log.debug(
                "Parsed acceptable answers count={} rawLength={}",
                answers.size(),
                expectedAnswers.length()
        );
        return answers;
    }

    private static boolean equalsExpectedAnswer(String expectedAnswer, String submittedAnswer, boolean caseSensitive) {
        return caseSensitive ? expectedAnswer.equals(submittedAnswer) : expectedAnswer.equalsIgnoreCase(submittedAnswer);
    }
}
