/*
 * Spring Data repository for courses; its derived list queries all sort by title ascending.
 */
package ru.meltevia.lms.course;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CourseRepository extends JpaRepository<Course, Long> {
    List<Course> findAllByOrderByTitleAsc();
    List<Course> findAllByStatusOrderByTitleAsc(CourseStatus status);
    /**
     * Matches titles that contain the query anywhere, ignoring letter case.
     */
    List<Course> findByTitleContainingIgnoreCaseOrderByTitleAsc(String query);
}
