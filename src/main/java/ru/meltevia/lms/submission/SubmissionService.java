/*
 * Creates student submissions and applies reviews to them, auditing each change. submitAnswer
 * checks the form and loads the task and a user who must have the student role. It then requires
 * an active enrollment in the task's course that EnrollmentService still allows to progress. Only
 * then does it build the submission, auto-grade it when the task is a pass/fail test, save it and
 * record an audit entry. reviewSubmission validates the reviewer's form and overwrites the review
 * fields of an existing submission. All public methods run in the class-level transaction,
 * read-only for the two listing methods, which return repository results unchanged.
 */
package ru.meltevia.lms.submission;

import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditService;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.course.TaskRepository;
import ru.meltevia.lms.course.TaskType;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.enrollment.EnrollmentRepository;
import ru.meltevia.lms.enrollment.EnrollmentService;
import ru.meltevia.lms.enrollment.EnrollmentStatus;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;
import ru.meltevia.lms.user.UserRole;

@Service
@Transactional
public class SubmissionService {

    private static final Logger log = LoggerFactory.getLogger(SubmissionService.class);

    private final SubmissionRepository submissionRepository;
    private final TaskRepository taskRepository;
    private final UserRepository userRepository;
    private final EnrollmentRepository enrollmentRepository;
    private final EnrollmentService enrollmentService;
    private final AuditService auditService;

    public SubmissionService(
            SubmissionRepository submissionRepository,
            TaskRepository taskRepository,
            UserRepository userRepository,
            EnrollmentRepository enrollmentRepository,
            EnrollmentService enrollmentService,
            AuditService auditService
    ) {
        this.submissionRepository = submissionRepository;
        this.taskRepository = taskRepository;
        this.userRepository = userRepository;
        this.enrollmentRepository = enrollmentRepository;
        this.enrollmentService = enrollmentService;
        this.auditService = auditService;
    }

    /**
     * Checks run in the order form, answer text, task, student, enrollment, and the first failure
     * throws, so nothing is saved or audited. A missing task or student gives NotFoundException,
     * while a missing enrollment or closed access gives ValidationException.
     */
    public Submission submitAnswer(Long taskId, Long studentId, SubmissionForm form) {
        log.debug(
                "Submitting answer taskId={} studentId={} answerLength={}",
                taskId,
                studentId,
                textLength(form == null ? null : form.answer())
        );
        // The log call above runs before this check, which is why it guards against a null form.
        if (form == null) {
            throw new ValidationException("Submission form is required");
        }
        // The trimmed text is what gets stored and what the auto-check compares, e.g. "  42 \n"
        // becomes "42".
        String answer = requireText(form.answer(), "Answer");

        Task task = taskRepository.findById(taskId)
                .orElseThrow(() -> NotFoundException.forEntity("Task", taskId));
        log.debug(
                "Loaded submission task id={} lessonId={} courseId={} type={}",
                task.getId(),
                task.getLesson().getId(),
                task.getLesson().getCourse().getId(),
                task.getType()
        );

        User student = userRepository.findById(studentId)
                .orElseThrow(() -> NotFoundException.forEntity("Student", studentId));
        // A user with another role is reported as a missing student, with the same exception as an
        // unknown id.
        if (student.getRole() != UserRole.STUDENT) {
            log.debug("Submission rejected because user is not a student userId={} role={}", studentId, student.getRole());
            throw NotFoundException.forEntity("Student", studentId);
        }
        log.debug("Loaded submission student id={} status={}", student.getId(), student.getStatus());

        // The course comes from the task's lesson, so the enrollment must be for the course that
        // holds this task.
        Enrollment enrollment = findActiveEnrollment(studentId, task.getLesson().getCourse());
        if (!enrollmentService.canStudentChangeProgress(enrollment)) {
            log.debug(
                    "Submission rejected because access is closed enrollmentId={} taskId={} studentId={}",
                    enrollment.getId(),
                    taskId,
                    studentId
            );
            throw new ValidationException("Access is closed");
        }
        log.debug(
                "Submission access allowed enrollmentId={} taskId={} studentId={}",
                enrollment.getId(),
                taskId,
                studentId
        );

        // Review fields are not set here; only pass/fail tests get them filled before saving, and
        // other types wait for reviewSubmission.
        Submission submission = new Submission();
        submission.setTask(task);
        submission.setStudent(student);
        submission.setAnswer(answer);

        // Grading happens before save, so the stored row and the audit entry already carry the
        // result.
        if (task.getType() == TaskType.PASS_FAIL_TEST) {
            applyAutoReview(submission, task, answer);
        }

        Submission savedSubmission = submissionRepository.save(submission);
        log.info(
                "Created submission id={} taskId={} studentId={} reviewStatus={}",
                savedSubmission.getId(),
                taskId,
                studentId,
                savedSubmission.getReviewStatus()
        );
        // The only log line that contains the answer text itself; escapeForLog keeps it on one
        // line.
        log.debug(
                "Student answer submitted submissionId={} taskId={} studentId={} answer=\"{}\"",
                savedSubmission.getId(),
                taskId,
                studentId,
                escapeForLog(answer)
        );
        log.debug(
                "Saved submission id={} passStatus={} score={} reviewedAt={}",
                savedSubmission.getId(),
                savedSubmission.getPassStatus(),
                savedSubmission.getScore(),
                savedSubmission.getReviewedAt()
        );
        // Uses the saved id, so it must follow save; passStatus and score are read from the saved
        // submission and reflect any auto-grading.
        auditService.record(
                AuditAction.SUBMISSION_CREATED,
                "submission",
                savedSubmission.getId(),
                task.getTitle(),
                AuditService.details(
                        "taskId", task.getId(),
                        "taskType", task.getType(),
                        "studentId", student.getId(),
                        "studentEmail", student.getEmail(),
                        "courseId", task.getLesson().getCourse().getId(),
                        "lessonId", task.getLesson().getId(),
                        "reviewStatus", savedSubmission.getReviewStatus(),
                        "passStatus", savedSubmission.getPassStatus(),
                        "score", savedSubmission.getScore()
                )
        );
        return savedSubmission;
    }

    /**
     * Returns PENDING submissions oldest first, with related entities already fetched by the
     * repository's entity graph.
     */
    @Transactional(readOnly = true)
    public List<Submission> listPendingSubmissions() {
        List<Submission> submissions = submissionRepository.findAllByReviewStatusOrderBySubmittedAtAsc(ReviewStatus.PENDING);
        log.debug("Listed pending submissions count={}", submissions.size());
        return submissions;
    }

    /**
     * Newest first; an unknown student id yields an empty list rather than an exception.
     */
    @Transactional(readOnly = true)
    public List<Submission> listStudentSubmissions(Long studentId) {
        List<Submission> submissions = submissionRepository.findAllByStudentIdOrderBySubmittedAtDesc(studentId);
        log.debug("Listed student submissions studentId={} count={}", studentId, submissions.size());
        return submissions;
    }

    /**
     * There is no review-status check, so an already reviewed or auto-graded submission is
     * overwritten. Example: score 85 with a null passStatus and comment "  ok " stores 85, a null
     * passStatus and "ok".
     */
    public Submission reviewSubmission(Long submissionId, ReviewForm form) {
        log.debug(
                "Reviewing submission id={} score={} passStatus={} commentLength={}",
                submissionId,
                form == null ? null : form.score(),
                form == null ? null : form.passStatus(),
                textLength(form == null ? null : form.comment())
        );
        if (form == null) {
            throw new ValidationException("Review form is required");
        }

        // Runs before the lookup, so a bad score fails even for an unknown submission id; a null
        // score passes.
        validateScore(form.score());
        // A review needs at least one result, and either one may be null on its own.
        if (form.score() == null && form.passStatus() == null) {
            throw new ValidationException("Review result is required");
        }

        Submission submission = submissionRepository.findById(submissionId)
                .orElseThrow(() -> NotFoundException.forEntity("Submission", submissionId));
        log.debug(
                "Loaded submission for review id={} currentReviewStatus={} taskId={} studentId={}",
                submission.getId(),
                submission.getReviewStatus(),
                submission.getTask().getId(),
                submission.getStudent().getId()
        );

        // No save call follows, because the entity from findById is managed in this transaction
        // and these changes are flushed on commit.
        submission.setReviewStatus(ReviewStatus.REVIEWED);
        submission.setScore(form.score());
        // Replaces any earlier pass status, with null when only a score is given.
        submission.setPassStatus(form.passStatus());
        // A blank comment is stored as null.
        submission.setComment(normalizeOptionalText(form.comment()));
        submission.setReviewedAt(Instant.now());
        log.info(
                "Reviewed submission id={} score={} passStatus={}",
                submission.getId(),
                submission.getScore(),
                submission.getPassStatus()
        );
        auditService.record(
                AuditAction.SUBMISSION_REVIEWED,
                "submission",
                submission.getId(),
                submission.getTask().getTitle(),
                AuditService.details(
                        "taskId", submission.getTask().getId(),
                        "studentId", submission.getStudent().getId(),
                        "studentEmail", submission.getStudent().getEmail(),
                        "score", submission.getScore(),
                        "passStatus", submission.getPassStatus()
                )
        );
        return submission;
    }

    /**
     * Only an ACTIVE enrollment counts, and its absence is a ValidationException, not
     * NotFoundException.
     */
    private Enrollment findActiveEnrollment(Long studentId, Course course) {
        log.debug("Loading active enrollment studentId={} courseId={}", studentId, course.getId());
        Enrollment enrollment = enrollmentRepository
                .findByStudentIdAndCourseIdAndStatus(studentId, course.getId(), EnrollmentStatus.ACTIVE)
                .orElseThrow(() -> new ValidationException("Student is not enrolled in course"));
        log.debug(
                "Loaded active enrollment id={} studentId={} courseId={} endsAt={}",
                enrollment.getId(),
                studentId,
                course.getId(),
                enrollment.getEndsAt()
        );
        return enrollment;
    }

    private void applyAutoReview(Submission submission, Task task, String answer) {
        log.debug(
                "Applying auto review taskId={} caseSensitive={} answerLength={}",
                task.getId(),
                task.isCaseSensitive(),
                answer.length()
        );
        // May throw ValidationException when the task's expected answer is empty, which aborts the
        // whole submission.
        boolean passed = AutoCheckAnswerMatcher.matches(task.getExpectedAnswer(), answer, task.isCaseSensitive());
        submission.setReviewStatus(ReviewStatus.REVIEWED);
        submission.setPassStatus(passed ? PassStatus.PASSED : PassStatus.FAILED);
        // Grading is all-or-nothing: a match scores 100 and anything else scores 0.
        submission.setScore(passed ? 100 : 0);
        submission.setReviewedAt(Instant.now());
        log.debug(
                "Applied auto review taskId={} passed={} score={}",
                task.getId(),
                passed,
                submission.getScore()
        );
    }

    /**
     * Null means no score; the bounds are inclusive, so 0 and 100 pass and 101 fails.
     */
    private static void validateScore(Integer score) {
        if (score != null && (score < 0 || score > 100)) {
            throw new ValidationException("Score must be between 0 and 100");
        }
    }

    private static String normalizeOptionalText(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Unlike normalizeOptionalText, blank input is an error here; fieldName builds the message,
     * e.g. "Answer is required".
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new ValidationException(fieldName + " is required");
        }
        return value.trim();
    }

    private static int textLength(String value) {
        return value == null ? 0 : value.length();
    }

    // Keeps multi-line answers on a single log line.
    private static String escapeForLog(String value) {
        // Backslashes are doubled first, so a literal backslash-n in the text becomes
        // backslash-backslash-n while a real newline becomes backslash-n. Reversing the order
        // would double the escapes just added.
        return value
                .replace("\\", "\\\\")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
    }
}
