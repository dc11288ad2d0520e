/*
 * Checks how answers are submitted and reviewed. Answers to pass/fail tests are scored at once.
 * Text answers wait in the pending list until a reviewer sets a score or a pass status, with an
 * optional comment. Every answer needs an open enrollment in the task's course.
 */
package ru.meltevia.lms.submission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.common.ValidationException;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.course.TaskType;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.enrollment.EnrollmentRepository;
import ru.meltevia.lms.user.User;

class SubmissionServiceTest extends LmsTestSupport {

    @Autowired
    private SubmissionService submissionService;
    @Autowired
    private EnrollmentRepository enrollmentRepository;

    @Test
    void passFailAnswersAreCheckedAtOnceAndTextAnswersWaitForReview() {
        User student = createStudent();
        Course course = createCourse();
        enroll(student, course);
        // For this test task, the assertions below show that "Париж" passes once trimmed and that
        // "paris" fails.
        Task test = createTask(course, TaskType.PASS_FAIL_TEST);
        Task text = createTask(course, TaskType.TEXT_ASSIGNMENT);

        Submission passed = submissionService.submitAnswer(test.getId(), student.getId(), new SubmissionForm(" Париж "));
        Submission failed = submissionService.submitAnswer(test.getId(), student.getId(), new SubmissionForm("paris"));
        Submission pending = submissionService.submitAnswer(text.getId(), student.getId(), new SubmissionForm("Эссе"));

        // The stored answer is trimmed.
        assertThat(passed.getAnswer()).isEqualTo("Париж");
        assertThat(passed.getReviewStatus()).isEqualTo(ReviewStatus.REVIEWED);
        assertThat(passed.getPassStatus()).isEqualTo(PassStatus.PASSED);
        // Auto-checking marks a pass/fail answer as REVIEWED right away, with a score of 100 for a
        // pass and 0 for a fail.
        assertThat(passed.getScore()).isEqualTo(100);
        assertThat(failed.getPassStatus()).isEqualTo(PassStatus.FAILED);
        assertThat(failed.getScore()).isZero();
        assertThat(pending.getReviewStatus()).isEqualTo(ReviewStatus.PENDING);
        // A text answer has no score until it is reviewed.
        assertThat(pending.getScore()).isNull();
        assertThat(submissionService.listPendingSubmissions()).extracting(Submission::getId)
                .contains(pending.getId()).doesNotContain(passed.getId(), failed.getId());
        // The student's submissions are listed newest first.
        assertThat(submissionService.listStudentSubmissions(student.getId())).extracting(Submission::getId)
                .containsExactly(pending.getId(), failed.getId(), passed.getId());
        assertThat(auditEvents(AuditAction.SUBMISSION_CREATED, pending.getId())).hasSize(1);
    }

    @Test
    void reviewSavesScorePassStatusAndCommentWithinTheRules() {
        User student = createStudent();
        Course course = createCourse();
        enroll(student, course);
        Submission submission = submissionService.submitAnswer(
                createTask(course, TaskType.TEXT_ASSIGNMENT).getId(), student.getId(), new SubmissionForm("Эссе"));

        // Refused reviews: a score of 101 is above 100, a score of -1 is below 0, and a review
        // with only a comment has neither a score nor a pass status.
        for (ReviewForm invalid : new ReviewForm[] {new ReviewForm(101, null, null), new ReviewForm(-1, PassStatus.PASSED, null),
                new ReviewForm(null, null, "только комментарий")}) {
            assertThatThrownBy(() -> submissionService.reviewSubmission(submission.getId(), invalid))
                    .isInstanceOf(ValidationException.class);
        }
        // A score without a pass status is accepted, and the comment is trimmed.
        Submission reviewed = submissionService.reviewSubmission(submission.getId(), new ReviewForm(85, null, " Хорошо "));

        assertThat(reviewed.getReviewStatus()).isEqualTo(ReviewStatus.REVIEWED);
        assertThat(reviewed.getScore()).isEqualTo(85);
        assertThat(reviewed.getComment()).isEqualTo("Хорошо");
        assertThat(reviewed.getReviewedAt()).isNotNull();
        assertThat(submissionService.listPendingSubmissions()).extracting(Submission::getId).doesNotContain(submission.getId());
        assertThat(auditEvents(AuditAction.SUBMISSION_REVIEWED, submission.getId())).hasSize(1);
    }

    @Test
    void answersNeedAnOpenEnrollmentInTheTasksCourse() {
        User student = createStudent();
        Course course = createCourse();
        Task task = createTask(course, TaskType.TEXT_ASSIGNMENT);
        // A student with no enrollment in the course gets "not enrolled".
        assertThatThrownBy(() -> submissionService.submitAnswer(task.getId(), student.getId(), new SubmissionForm("x")))
                .isInstanceOf(ValidationException.class).hasMessageContaining("not enrolled");

        Enrollment enrollment = enroll(student, course);
        // The window ran from two days ago to yesterday, so it is closed today.
        enrollment.setEndsAt(LocalDate.now().minusDays(1));
        enrollment.setStartsAt(LocalDate.now().minusDays(2));
        enrollmentRepository.save(enrollment);
        assertThatThrownBy(() -> submissionService.submitAnswer(task.getId(), student.getId(), new SubmissionForm("x")))
                .isInstanceOf(ValidationException.class).hasMessageContaining("Access is closed");
        // With access already closed, a blank answer still gets "Answer is required". So the
        // answer is checked before access.
        assertThatThrownBy(() -> submissionService.submitAnswer(task.getId(), student.getId(), new SubmissionForm("  ")))
                .isInstanceOf(ValidationException.class).hasMessageContaining("Answer is required");
    }
}
