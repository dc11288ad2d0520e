/*
 * Manages courses: creating, editing, publishing, archiving, listing and searching by title, with
 * an audit entry after each write. Every public method runs in a transaction from the class-level
 * annotation. Courses loaded through findCourse therefore stay managed, and changes made to them
 * are written at commit without a save call. Each write method follows the same order: build or
 * load the course, apply the form or status, log, then record the audit entry. Form input passes
 * through applyForm and requireText, which reject null or blank values with ValidationException.
 * An unknown id ends in the exception built by NotFoundException.forEntity.
 */
package ru.meltevia.lms.course;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditService;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;

@Service
@Transactional
public class CourseService {

    private static final Logger log = LoggerFactory.getLogger(CourseService.class);

    private final CourseRepository courseRepository;
    private final AuditService auditService;

    public CourseService(CourseRepository courseRepository, AuditService auditService) {
        this.courseRepository = courseRepository;
        this.auditService = auditService;
    }

    /**
     * Saves a new course in DRAFT status. The audit entry is built from the instance that save
     * returns, so its id and title are the stored ones.
     */
    public Course createCourse(CourseForm form) {
        // Logs only text lengths, and a null form or field counts as 0.
        log.debug("Creating course titleLength={} descriptionLength={}",
                textLength(form == null ? null : form.title()),
                textLength(form == null ? null : form.description()));
        Course course = new Course();
        applyForm(course, form);
        // Set after applyForm, so a form that fails validation throws before save is reached.
        course.setStatus(CourseStatus.DRAFT);
        Course savedCourse = courseRepository.save(course);
        log.info("Created course id={} status={}", savedCourse.getId(), savedCourse.getStatus());
        auditService.record(AuditAction.COURSE_CREATED, "course", savedCourse.getId(), savedCourse.getTitle(),
                AuditService.details("status", savedCourse.getStatus()));
        return savedCourse;
    }

    /**
     * Replaces title and description but leaves the status as it was. There is no save call
     * because the course is managed inside this transaction.
     */
    public Course updateCourse(Long courseId, CourseForm form) {
        log.debug("Updating course id={} titleLength={} descriptionLength={}",
                courseId,
                textLength(form == null ? null : form.title()),
                textLength(form == null ? null : form.description()));
        // A call from inside this class skips the Spring proxy, so findCourse's read-only setting
        // does not apply here and the outer writable transaction is used.
        Course course = findCourse(courseId);
        applyForm(course, form);
        log.info("Updated course id={} status={}", course.getId(), course.getStatus());
        auditService.record(AuditAction.COURSE_UPDATED, "course", course.getId(), course.getTitle(),
                AuditService.details("status", course.getStatus()));
        return course;
    }

    /**
     * Sets PUBLISHED whatever the current status is, ARCHIVED included, and reports both the old
     * and the new status.
     */
    public Course publishCourse(Long courseId) {
        log.debug("Publishing course id={}", courseId);
        Course course = findCourse(courseId);
        // Read before setStatus; reading it afterwards would put PUBLISHED in both audit fields.
        CourseStatus previousStatus = course.getStatus();
        course.setStatus(CourseStatus.PUBLISHED);
        log.info("Published course id={} previousStatus={}", course.getId(), previousStatus);
        auditService.record(AuditAction.COURSE_PUBLISHED, "course", course.getId(), course.getTitle(),
                AuditService.details("previousStatus", previousStatus, "status", course.getStatus()));
        return course;
    }

    /**
     * Works like publishCourse but targets ARCHIVED; the current status is not checked.
     */
    public Course archiveCourse(Long courseId) {
        log.debug("Archiving course id={}", courseId);
        Course course = findCourse(courseId);
        CourseStatus previousStatus = course.getStatus();
        course.setStatus(CourseStatus.ARCHIVED);
        log.info("Archived course id={} previousStatus={}", course.getId(), previousStatus);
        auditService.record(AuditAction.COURSE_ARCHIVED, "course", course.getId(), course.getTitle(),
                AuditService.details("previousStatus", previousStatus, "status", course.getStatus()));
        return course;
    }

    @Transactional(readOnly = true)
    public List<Course> listCourses() {
        List<Course> courses = courseRepository.findAllByOrderByTitleAsc();
        log.debug("Listed courses count={}", courses.size());
        return courses;
    }

    /**
     * A null or blank query returns the full title-sorted list. Otherwise the trimmed query is
     * matched as a substring of titles; for example "  java " becomes "java" and logs
     * queryLength=4.
     */
    @Transactional(readOnly = true)
    public List<Course> searchCourses(String query) {
        if (query == null || query.isBlank()) {
            log.debug("Searching courses with blank query; falling back to full list");
            return listCourses();
        }
        String normalizedQuery = query.trim();
        List<Course> courses = courseRepository.findByTitleContainingIgnoreCaseOrderByTitleAsc(normalizedQuery);
        log.debug("Searched courses queryLength={} resultCount={}", normalizedQuery.length(), courses.size());
        return courses;
    }

    /**
     * Returns the course with this id, or throws the exception that NotFoundException.forEntity
     * builds from "Course" and the id.
     */
    @Transactional(readOnly = true)
    public Course findCourse(Long courseId) {
        log.debug("Loading course id={}", courseId);
        return courseRepository.findById(courseId)
                .orElseThrow(() -> NotFoundException.forEntity("Course", courseId));
    }

    /**
     * Rejects a null form, then stores the trimmed title and description. The title is assigned
     * before the description is checked.
     */
    private static void applyForm(Course course, CourseForm form) {
        if (form == null) {
            throw new ValidationException("Course form is required");
        }
        course.setTitle(requireText(form.title(), "Course title"));
        course.setDescription(requireText(form.description(), "Course description"));
        log.debug("Applied course form id={} titleLength={} descriptionLength={}",
                course.getId(), course.getTitle().length(), course.getDescription().length());
    }

    /**
     * Rejects null, empty or whitespace-only text and returns the rest trimmed. For example "
     * Intro " yields "Intro", while "   " throws "<fieldName> is required".
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new ValidationException(fieldName + " is required");
        }
        return value.trim();
    }

    /**
     * Length used by the debug logs that also accepts null: null gives 0 and "abc" gives 3.
     */
    private static int textLength(String value) {
        return value == null ? 0 : value.length();
    }
}
