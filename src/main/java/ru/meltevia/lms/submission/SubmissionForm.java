/*
 * The student's answer text; SubmissionService rejects null or blank answers and trims it.
 */
package ru.meltevia.lms.submission;

public record SubmissionForm(String answer) {
}
