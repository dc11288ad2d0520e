package ru.meltevia.lms.enrollment;

/** Enrollment lifecycle status.
 *
 * ACTIVE is required for student progress and student course access.
 */
public enum EnrollmentStatus {
    /**
     * This is the only status accepted by progress and course-access checks. COMPLETED and
     * CANCELLED both close access.
     */
    ACTIVE,
    COMPLETED,
    CANCELLED
}
