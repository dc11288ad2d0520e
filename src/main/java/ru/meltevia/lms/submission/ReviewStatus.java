/*
 * Whether a submission is awaiting review or has a recorded result.
 */
package ru.meltevia.lms.submission;

public enum ReviewStatus {
    PENDING,
    REVIEWED
}
