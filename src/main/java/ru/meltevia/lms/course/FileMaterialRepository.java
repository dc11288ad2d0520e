/*
 * Spring Data repository for file materials; it lists a lesson's files oldest first by creation
 * time.
 */
package ru.meltevia.lms.course;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

public interface FileMaterialRepository extends JpaRepository<FileMaterial, Long> {

    /**
     * Overrides findById so that the lesson and its course are fetched eagerly and can be read
     * without another load.
     */
    @Override
    @EntityGraph(attributePaths = {"lesson", "lesson.course"})
    Optional<FileMaterial> findById(Long id);

    List<FileMaterial> findAllByLessonIdOrderByCreatedAtAsc(Long lessonId);
}
