/*
 * Spring Data repository for lessons; a course's lessons come back sorted by ascending position.
 */
package ru.meltevia.lms.course;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

public interface LessonRepository extends JpaRepository<Lesson, Long> {

    /**
     * Fetches the course eagerly, so lesson.getCourse() is available for the logs and audit
     * details in LessonService.
     */
    @Override
    @EntityGraph(attributePaths = "course")
    Optional<Lesson> findById(Long id);

    List<Lesson> findAllByCourseIdOrderByPositionAsc(Long courseId);
}
