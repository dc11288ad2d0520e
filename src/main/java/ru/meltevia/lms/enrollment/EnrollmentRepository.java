package ru.meltevia.lms.enrollment;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

/** Enrollment persistence operations.
 *
 * Enrollment lookups load the student and course relations through entity graphs.
 * The active enrollment existence check is used to prevent duplicate active enrollments
 * for the same student and course.
 */
public interface EnrollmentRepository extends JpaRepository<Enrollment, Long> {
    /**
     * Overrides the inherited lookup so every findById, including the service's findEnrollment,
     * loads student and course together with the enrollment.
     */
    @Override
    @EntityGraph(attributePaths = {"student", "course"})
    Optional<Enrollment> findById(Long id);

    @EntityGraph(attributePaths = {"student", "course"})
    List<Enrollment> findAllByStudentIdOrderByEndsAtDesc(Long studentId);

    @EntityGraph(attributePaths = {"student", "course"})
    List<Enrollment> findAllByCourseIdOrderByEndsAtDesc(Long courseId);

    @EntityGraph(attributePaths = {"student", "course"})
    Optional<Enrollment> findByStudentIdAndCourseIdAndStatus(Long studentId, Long courseId, EnrollmentStatus status);

    /**
     * Loads no relations because only existence matters here. Called before saving a new ACTIVE
     * enrollment.
     */
    boolean existsByStudentIdAndCourseIdAndStatus(Long studentId, Long courseId, EnrollmentStatus status);
}
