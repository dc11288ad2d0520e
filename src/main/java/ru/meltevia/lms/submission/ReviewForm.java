/*
 * Reviewer input; SubmissionService requires a score or a pass status, with score 0–100.
 */
package ru.meltevia.lms.submission;

public record ReviewForm(
        Integer score,
        PassStatus passStatus,
        String comment
) {
}
