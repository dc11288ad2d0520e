/*
 * Submission queries. Each listing method eagerly fetches student, task, lesson and course through
 * an entity graph, so callers can read them without further lazy loads. Pending submissions come
 * oldest first, and per-student and per-task lists come newest first.
 */
package ru.meltevia.lms.submission;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SubmissionRepository extends JpaRepository<Submission, Long> {

    @EntityGraph(attributePaths = {"student", "task", "task.lesson", "task.lesson.course"})
    List<Submission> findAllByReviewStatusOrderBySubmittedAtAsc(ReviewStatus reviewStatus);

    @EntityGraph(attributePaths = {"student", "task", "task.lesson", "task.lesson.course"})
    List<Submission> findAllByStudentIdOrderBySubmittedAtDesc(Long studentId);

    @EntityGraph(attributePaths = {"student", "task", "task.lesson", "task.lesson.course"})
    List<Submission> findAllByTaskIdOrderBySubmittedAtDesc(Long taskId);
}
