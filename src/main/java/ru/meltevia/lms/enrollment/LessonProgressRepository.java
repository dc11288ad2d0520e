/*
 * Spring Data derives each query from its method name, reading completion records by enrollment
 * and lesson, by enrollment alone, or checking that one exists.
 */
package ru.meltevia.lms.enrollment;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Lesson progress persistence operations. */
public interface LessonProgressRepository extends JpaRepository<LessonProgress, Long> {
    /**
     * markLessonCompleted returns this existing record instead of saving a second one.
     */
    Optional<LessonProgress> findByEnrollmentIdAndLessonId(Long enrollmentId, Long lessonId);

    boolean existsByEnrollmentIdAndLessonId(Long enrollmentId, Long lessonId);

    /**
     * Ascending order lets listCompletedLessonIds keep lesson IDs in completion order.
     */
    List<LessonProgress> findAllByEnrollmentIdOrderByCompletedAtAsc(Long enrollmentId);
}
