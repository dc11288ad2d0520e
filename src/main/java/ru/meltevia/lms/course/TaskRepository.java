/*
 * Spring Data repository for tasks, listing a lesson's tasks by ascending id.
 */
package ru.meltevia.lms.course;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskRepository extends JpaRepository<Task, Long> {
    List<Task> findAllByLessonIdOrderByIdAsc(Long lessonId);
}
