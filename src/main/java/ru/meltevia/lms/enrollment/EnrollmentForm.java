package ru.meltevia.lms.enrollment;

/** Form/command for enrolling a student. */
public record EnrollmentForm(
        Long studentId,
        Long courseId,
        int accessDays
) {
}
