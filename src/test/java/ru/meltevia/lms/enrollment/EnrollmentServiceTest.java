/*
 * Checks the enrollment rules: creating an access window from a number of days, extending it,
 * refusing duplicates and non-students, treating both ends of the window as open, and letting a
 * student mark a lesson only while access is open. Several tests change dates or status on the
 * entity and save it through the repository. The service then reads back that stored state.
 */
package ru.meltevia.lms.enrollment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.user.User;

class EnrollmentServiceTest extends LmsTestSupport {

    @Autowired
    private EnrollmentRepository enrollmentRepository;

    @Test
    void enrollListAndExtendAccess() {
        signIn(admin());
        User student = createStudent();
        Course course = createCourse();

        // The form holds the student id, the course id and 10 days. The window starts today and
        // ends today plus 10.
        Enrollment enrollment = enrollmentService.enrollStudent(new EnrollmentForm(student.getId(), course.getId(), 10));
        assertThat(enrollment.getStatus()).isEqualTo(EnrollmentStatus.ACTIVE);
        assertThat(enrollment.getStartsAt()).isEqualTo(LocalDate.now());
        assertThat(enrollment.getEndsAt()).isEqualTo(LocalDate.now().plusDays(10));
        assertThat(enrollmentService.listCourseEnrollments(course.getId())).extracting(Enrollment::getId)
                .containsExactly(enrollment.getId());

        LocalDate later = enrollment.getEndsAt().plusDays(5);
        // The new end date is returned and also stored, as the reload on the next line shows.
        assertThat(enrollmentService.extendAccess(enrollment.getId(), later).getEndsAt()).isEqualTo(later);
        assertThat(enrollmentService.findEnrollment(enrollment.getId()).getEndsAt()).isEqualTo(later);
        assertThat(auditEvents(AuditAction.ENROLLMENT_CREATED, enrollment.getId())).hasSize(1);
        assertThat(auditEvents(AuditAction.ENROLLMENT_EXTENDED, enrollment.getId())).hasSize(1);
    }

    @Test
    void enrollmentRulesRefuseDuplicatesNonStudentsAndShorterAccess() {
        User student = createStudent();
        Course course = createCourse();
        Enrollment enrollment = enroll(student, course);

        // A second ACTIVE enrollment for the same student and course is refused.
        assertThatThrownBy(() -> enroll(student, course)).isInstanceOf(ValidationException.class);
        // The admin is not found as a student, so this gives NotFoundException rather than a
        // validation error.
        assertThatThrownBy(() -> enroll(admin(), course)).isInstanceOf(NotFoundException.class);
        // Zero days of access is refused.
        assertThatThrownBy(() -> enrollmentService.enrollStudent(new EnrollmentForm(student.getId(), course.getId(), 0)))
                .isInstanceOf(ValidationException.class);
        // An extension must move the end date later. The current end date and the day before it
        // are both refused.
        for (LocalDate date : new LocalDate[] {enrollment.getEndsAt(), enrollment.getEndsAt().minusDays(1)}) {
            assertThatThrownBy(() -> enrollmentService.extendAccess(enrollment.getId(), date))
                    .isInstanceOf(ValidationException.class);
        }

        // Once the existing enrollment is CANCELLED, the same student can be enrolled in the
        // course again.
        enrollment.setStatus(EnrollmentStatus.CANCELLED);
        enrollmentRepository.save(enrollment);
        assertThat(enroll(student, course).getStatus()).isEqualTo(EnrollmentStatus.ACTIVE);
    }

    @Test
    void bothEndsOfTheAccessWindowCount() {
        Enrollment enrollment = enroll(createStudent(), createCourse());
        LocalDate today = LocalDate.now();

        // A window that starts and ends today counts as open, so both ends are inclusive. Windows
        // that lie fully in the past or fully in the future are closed.
        assertThat(withWindow(enrollment, today, today)).isTrue();
        assertThat(withWindow(enrollment, today.minusDays(3), today.minusDays(1))).isFalse();
        assertThat(withWindow(enrollment, today.plusDays(1), today.plusDays(3))).isFalse();
    }

    /**
     * Saves the new dates, then reloads the enrollment by id so the check reads stored state and
     * not only the changed object.
     */
    private boolean withWindow(Enrollment enrollment, LocalDate startsAt, LocalDate endsAt) {
        enrollment.setStartsAt(startsAt);
        enrollment.setEndsAt(endsAt);
        enrollmentRepository.save(enrollment);
        return enrollmentService.canStudentChangeProgress(enrollmentService.findEnrollment(enrollment.getId()));
    }

    @Test
    void lessonIsMarkedOnceAndOnlyWhileAccessIsOpen() {
        User student = createStudent();
        Course course = createCourse();
        Lesson lesson = createLesson(course);
        Enrollment enrollment = enroll(student, course);

        LessonProgress first = enrollmentService.markLessonCompleted(enrollment.getId(), lesson.getId());
        // Marking the same lesson again returns the existing progress row, so the lesson is listed
        // once and audited once.
        LessonProgress repeat = enrollmentService.markLessonCompleted(enrollment.getId(), lesson.getId());
        assertThat(repeat.getId()).isEqualTo(first.getId());
        assertThat(enrollmentService.listCompletedLessonIds(enrollment.getId())).containsExactly(lesson.getId());
        assertThat(auditEvents(AuditAction.LESSON_COMPLETED, lesson.getId())).hasSize(1);

        Lesson otherCourseLesson = createLesson(createCourse());
        // A lesson from another course is refused even while access is open.
        assertThatThrownBy(() -> enrollmentService.markLessonCompleted(enrollment.getId(), otherCourseLesson.getId()))
                .isInstanceOf(ValidationException.class).hasMessageContaining("does not belong");

        Lesson second = createLesson(course);
        // Blocking the student closes access even though the dates are still open.
        userService.blockStudent(student.getId());
        assertThatThrownBy(() -> enrollmentService.markLessonCompleted(enrollment.getId(), second.getId()))
                .isInstanceOf(ValidationException.class).hasMessageContaining("access is closed");
        // With the student active again, a COMPLETED status alone is enough to close access, both
        // for marking lessons and for the course access check.
        userService.activateStudent(student.getId());
        enrollment.setStatus(EnrollmentStatus.COMPLETED);
        enrollmentRepository.save(enrollment);
        assertThatThrownBy(() -> enrollmentService.markLessonCompleted(enrollment.getId(), second.getId()))
                .isInstanceOf(ValidationException.class).hasMessageContaining("access is closed");
        assertThat(enrollmentService.canStudentAccessCourse(student.getId(), course.getId())).isFalse();
    }
}
