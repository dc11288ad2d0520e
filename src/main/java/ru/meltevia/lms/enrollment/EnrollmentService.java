package ru.meltevia.lms.enrollment;

import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditService;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.CourseRepository;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.LessonRepository;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;
import ru.meltevia.lms.user.UserRole;
import ru.meltevia.lms.user.UserStatus;

/** Enrollment and student learning progress use cases.
 *
 * Business rules implemented here:
 * enrollment creates an ACTIVE enrollment for a STUDENT and an existing course;
 * duplicate active enrollments are rejected;
 * lesson progress can be changed only while the enrollment is active and today is within
 * {@code startsAt..endsAt};
 * neither blocked students nor inactive enrollments can change progress.
 */
@Service
@Transactional
public class EnrollmentService {
    private static final Logger log = LoggerFactory.getLogger(EnrollmentService.class);

    private final EnrollmentRepository enrollmentRepository;
    private final LessonProgressRepository lessonProgressRepository;
    private final UserRepository userRepository;
    private final CourseRepository courseRepository;
    private final LessonRepository lessonRepository;
    private final AuditService auditService;

    /** Constructs the service with all dependencies required for enrollment use cases.
     *
     * @param enrollmentRepository enrollment persistence operations
     * @param lessonProgressRepository completed-lesson progress persistence operations
     * @param userRepository user lookup for students
     * @param courseRepository course lookup for enrollment targets
     * @param lessonRepository lesson lookup for progress updates
     * @param auditService audit log writer for enrollment actions
     */
    public EnrollmentService(
            EnrollmentRepository enrollmentRepository,
            LessonProgressRepository lessonProgressRepository,
            UserRepository userRepository,
            CourseRepository courseRepository,
            LessonRepository lessonRepository,
            AuditService auditService
    ) {
        this.enrollmentRepository = enrollmentRepository;
        this.lessonProgressRepository = lessonProgressRepository;
        this.userRepository = userRepository;
        this.courseRepository = courseRepository;
        this.lessonRepository = lessonRepository;
        this.auditService = auditService;
    }

    /** Enrolls a student using values from an enrollment form.
     *
     * @param form enrollment command containing student ID, course ID, and access period
     * @return persisted enrollment
     */
    public Enrollment enrollStudent(EnrollmentForm form) {
        log.debug(
                "Enrolling student from form studentId={} courseId={} accessDays={}",
                form == null ? null : form.studentId(),
                form == null ? null : form.courseId(),
                form == null ? null : form.accessDays()
        );
        // The debug log above guards against a null form itself, so it can run before this check.
        if (form == null) {
            throw new ValidationException("Enrollment form is required");
        }
        return enrollStudent(form.studentId(), form.courseId(), form.accessDays());
    }

    /** Enrolls one student into one course for a fixed number of access days.
     *
     * Runtime behavior: access starts today and expires after {@code accessDays}. Only
     * existing STUDENT users and existing courses can be enrolled, and only one active
     * enrollment per student-course pair is allowed.
     *
     * @param studentId student ID
     * @param courseId target course ID
     * @param accessDays positive number of access days
     * @return persisted enrollment
     */
    public Enrollment enrollStudent(Long studentId, Long courseId, int accessDays) {
        log.debug("Enrolling student id={} courseId={} accessDays={}", studentId, courseId, accessDays);
        // Zero and negative values are rejected before any repository lookup runs.
        if (accessDays <= 0) {
            throw new ValidationException("Access days must be positive");
        }
        User student = userRepository.findById(studentId)
                .orElseThrow(() -> NotFoundException.forEntity("Student", studentId));
        // A user who exists but is not a STUDENT gets the same not-found error as a missing ID, so
        // callers cannot tell the two cases apart.
        if (student.getRole() != UserRole.STUDENT) {
            throw NotFoundException.forEntity("Student", studentId);
        }
        Course course = courseRepository.findById(courseId)
                .orElseThrow(() -> NotFoundException.forEntity("Course", courseId));
        // This check is what keeps each student-course pair at one ACTIVE enrollment. Non-ACTIVE
        // enrollments for the pair do not block a new one.
        if (enrollmentRepository.existsByStudentIdAndCourseIdAndStatus(
                studentId,
                courseId,
                EnrollmentStatus.ACTIVE
        )) {
            log.debug("Enrollment rejected because active enrollment already exists studentId={} courseId={}", studentId, courseId);
            throw new ValidationException("Student is already enrolled in course");
        }
        // Uses the system default time zone. canStudentChangeProgress reads the same clock.
        LocalDate startsAt = LocalDate.now();
        Enrollment enrollment = new Enrollment();
        enrollment.setStudent(student);
        enrollment.setCourse(course);
        enrollment.setStatus(EnrollmentStatus.ACTIVE);
        enrollment.setStartsAt(startsAt);
        // The end date is inclusive in canStudentChangeProgress. For example, starting on day D
        // with accessDays 30 gives endsAt D+30, which is 31 usable days. With accessDays 1, today
        // and tomorrow are both open.
        enrollment.setEndsAt(startsAt.plusDays(accessDays));
        Enrollment savedEnrollment = enrollmentRepository.save(enrollment);
        log.info(
                "Enrolled student id={} courseId={} enrollmentId={} endsAt={}",
                studentId,
                courseId,
                savedEnrollment.getId(),
                savedEnrollment.getEndsAt()
        );
        log.debug(
                "Saved enrollment id={} startsAt={} status={}",
                savedEnrollment.getId(),
                savedEnrollment.getStartsAt(),
                savedEnrollment.getStatus()
        );
        // Recorded after save so the audit entry carries the generated enrollment ID.
        auditService.record(
                AuditAction.ENROLLMENT_CREATED,
                "enrollment",
                savedEnrollment.getId(),
                course.getTitle(),
                AuditService.details(
                        "studentId", student.getId(),
                        "studentEmail", student.getEmail(),
                        "courseId", course.getId(),
                        "startsAt", savedEnrollment.getStartsAt(),
                        "endsAt", savedEnrollment.getEndsAt(),
                        "status", savedEnrollment.getStatus()
                )
        );
        return savedEnrollment;
    }

    /** Extends the access end date of an existing enrollment.
     *
     * @param enrollmentId enrollment ID
     * @param newEndsAt new access end date, inclusive
     * @return updated enrollment
     */
    public Enrollment extendAccess(Long enrollmentId, LocalDate newEndsAt) {
        log.debug("Extending enrollment id={} newEndsAt={}", enrollmentId, newEndsAt);
        // Checked before the lookup, so a null date fails even for an unknown enrollment ID.
        if (newEndsAt == null) {
            throw new ValidationException("New access end date is required");
        }
        Enrollment enrollment = findEnrollment(enrollmentId);
        // The new date must be strictly later. The same date or an earlier one is rejected, so
        // access can never be shortened here. The status is not checked.
        if (!newEndsAt.isAfter(enrollment.getEndsAt())) {
            throw new ValidationException("New access end date must be after current end date");
        }
        // Captured before the setter overwrites it, because the log and the audit entry both need
        // the old value.
        LocalDate previousEndsAt = enrollment.getEndsAt();
        // No save call follows. The enrollment is managed in this method's transaction, so the
        // change is written on commit.
        enrollment.setEndsAt(newEndsAt);
        log.info(
                "Extended enrollment id={} previousEndsAt={} newEndsAt={}",
                enrollment.getId(),
                previousEndsAt,
                newEndsAt
        );
        auditService.record(
                AuditAction.ENROLLMENT_EXTENDED,
                "enrollment",
                enrollment.getId(),
                enrollment.getCourse().getTitle(),
                AuditService.details(
                        "studentId", enrollment.getStudent().getId(),
                        "studentEmail", enrollment.getStudent().getEmail(),
                        "courseId", enrollment.getCourse().getId(),
                        "previousEndsAt", previousEndsAt,
                        "endsAt", newEndsAt
                )
        );
        return enrollment;
    }

    /** Marks a lesson as completed for a specific enrollment.
     *
     * @param enrollmentId enrollment ID
     * @param lessonId lesson ID
     * @return existing or newly persisted lesson progress record
     */
    public LessonProgress markLessonCompleted(Long enrollmentId, Long lessonId) {
        log.debug("Marking lesson completed enrollmentId={} lessonId={}", enrollmentId, lessonId);
        Enrollment enrollment = findEnrollment(enrollmentId);
        // Access is checked before the lesson lookup. For a closed enrollment the access error
        // wins over an unknown lesson ID.
        if (!canStudentChangeProgress(enrollment)) {
            log.debug("Lesson completion rejected because access is closed enrollmentId={} lessonId={}", enrollmentId, lessonId);
            throw new ValidationException("Student cannot change progress while access is closed");
        }
        Lesson lesson = lessonRepository.findById(lessonId)
                .orElseThrow(() -> NotFoundException.forEntity("Lesson", lessonId));
        // Compared with equals because the IDs are boxed Long values. Lessons from another course
        // are rejected even if the enrollment is open.
        if (!lesson.getCourse().getId().equals(enrollment.getCourse().getId())) {
            log.debug(
                    "Lesson completion rejected because lesson course does not match enrollment enrollmentId={} lessonId={} enrollmentCourseId={} lessonCourseId={}",
                    enrollmentId,
                    lessonId,
                    enrollment.getCourse().getId(),
                    lesson.getCourse().getId()
            );
            throw new ValidationException("Lesson does not belong to enrolled course");
        }
        // Repeating the call is harmless. An existing record is returned unchanged, with its
        // original completedAt, and no second audit entry is written.
        return lessonProgressRepository.findByEnrollmentIdAndLessonId(enrollmentId, lessonId)
                .map(progress -> {
                    log.debug(
                            "Lesson was already completed enrollmentId={} lessonId={} completedAt={}",
                            enrollmentId,
                            lessonId,
                            progress.getCompletedAt()
                    );
                    return progress;
                })
                .orElseGet(() -> {
                    LessonProgress progress = new LessonProgress();
                    progress.setEnrollment(enrollment);
                    progress.setLesson(lesson);
                    progress.setCompletedAt(Instant.now());
                    LessonProgress savedProgress = lessonProgressRepository.save(progress);
                    log.info("Marked lesson completed enrollmentId={} lessonId={}", enrollmentId, lessonId);
                    // Audited only when a new progress record is created, never on repeats.
                    auditService.record(
                            AuditAction.LESSON_COMPLETED,
                            "lesson",
                            lesson.getId(),
                            lesson.getTitle(),
                            AuditService.details(
                                    "enrollmentId", enrollment.getId(),
                                    "studentId", enrollment.getStudent().getId(),
                                    "studentEmail", enrollment.getStudent().getEmail(),
                                    "courseId", enrollment.getCourse().getId(),
                                    "courseTitle", enrollment.getCourse().getTitle()
                            )
                    );
                    return savedProgress;
                });
    }

    /** Checks whether a student can still update progress for an enrollment.
     *
     * @param enrollment enrollment to check
     * @return {@code true} when enrollment is active, student is active, and today is
     * inside the enrollment access period
     */
    @Transactional(readOnly = true)
    public boolean canStudentChangeProgress(Enrollment enrollment) {
        // A null enrollment yields false instead of an exception, so callers can pass a possibly
        // missing value.
        if (enrollment == null || enrollment.getStatus() != EnrollmentStatus.ACTIVE) {
            log.debug(
                    "Student progress access closed because enrollment is null or inactive enrollmentId={} status={}",
                    enrollment == null ? null : enrollment.getId(),
                    enrollment == null ? null : enrollment.getStatus()
            );
            return false;
        }
        User student = enrollment.getStudent();
        // Any student status other than ACTIVE closes access, not only a blocked one.
        if (student == null || student.getStatus() != UserStatus.ACTIVE) {
            log.debug(
                    "Student progress access closed because student is missing or blocked enrollmentId={} studentId={} studentStatus={}",
                    enrollment.getId(),
                    student == null ? null : student.getId(),
                    student == null ? null : student.getStatus()
            );
            return false;
        }
        LocalDate today = LocalDate.now();
        // Both ends are inclusive. With startsAt D and endsAt D+30, days D through D+30 return
        // true, while D-1 and D+31 return false.
        boolean canChange = !today.isBefore(enrollment.getStartsAt()) && !today.isAfter(enrollment.getEndsAt());
        log.debug(
                "Checked student progress access enrollmentId={} today={} startsAt={} endsAt={} result={}",
                enrollment.getId(),
                today,
                enrollment.getStartsAt(),
                enrollment.getEndsAt(),
                canChange
        );
        return canChange;
    }

    /** Checks whether a student has currently open access to a course.
     *
     * @param studentId student ID
     * @param courseId course ID
     * @return {@code true} when an active enrollment exists and passes progress access
     * checks
     */
    @Transactional(readOnly = true)
    public boolean canStudentAccessCourse(Long studentId, Long courseId) {
        // Relies on enrollStudent allowing at most one ACTIVE enrollment per pair. No ACTIVE
        // enrollment gives false. A COMPLETED or CANCELLED one is never considered.
        return enrollmentRepository.findByStudentIdAndCourseIdAndStatus(
                        studentId,
                        courseId,
                        EnrollmentStatus.ACTIVE
                )
                .map(this::canStudentChangeProgress)
                .orElse(false);
    }

    /** Lists enrollments for one student.
     *
     * @param studentId student ID
     * @return student enrollments ordered by descending access end date
     */
    @Transactional(readOnly = true)
    public List<Enrollment> listStudentEnrollments(Long studentId) {
        List<Enrollment> enrollments = enrollmentRepository.findAllByStudentIdOrderByEndsAtDesc(studentId);
        log.debug("Listed student enrollments studentId={} count={}", studentId, enrollments.size());
        return enrollments;
    }

    /** Lists lesson IDs that an enrollment has already completed.
     *
     * @param enrollmentId enrollment ID
     * @return completed lesson IDs
     */
    @Transactional(readOnly = true)
    public Set<Long> listCompletedLessonIds(Long enrollmentId) {
        // The LinkedHashSet keeps the query's earliest-completed-first order and collapses any
        // repeated lesson IDs.
        Set<Long> lessonIds = lessonProgressRepository.findAllByEnrollmentIdOrderByCompletedAtAsc(enrollmentId).stream()
                .map(progress -> progress.getLesson().getId())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        log.debug("Listed completed lesson ids enrollmentId={} count={}", enrollmentId, lessonIds.size());
        return lessonIds;
    }

    /** Lists enrollments linked to one course.
     *
     * @param courseId course ID
     * @return course enrollments ordered by descending access end date
     */
    @Transactional(readOnly = true)
    public List<Enrollment> listCourseEnrollments(Long courseId) {
        List<Enrollment> enrollments = enrollmentRepository.findAllByCourseIdOrderByEndsAtDesc(courseId);
        log.debug("Listed course enrollments courseId={} count={}", courseId, enrollments.size());
        return enrollments;
    }

    /** Loads an enrollment with student and course relations.
     *
     * @param enrollmentId enrollment ID
     * @return enrollment
     */
    @Transactional(readOnly = true)
    public Enrollment findEnrollment(Long enrollmentId) {
        log.debug("Loading enrollment id={}", enrollmentId);
        // The overridden findById loads student and course eagerly, so callers can read them after
        // this transaction ends.
        return enrollmentRepository.findById(enrollmentId)
                .orElseThrow(() -> NotFoundException.forEntity("Enrollment", enrollmentId));
    }
}
