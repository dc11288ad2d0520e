/*
 * The two outcomes of a reviewed submission, set by auto-check or reviewer.
 */
package ru.meltevia.lms.submission;

public enum PassStatus {
    PASSED,
    FAILED
}
