/*
 * A JPA entity that records one lesson as completed within one enrollment. The completion instant
 * comes from the caller through setCompletedAt.
 */
package ru.meltevia.lms.enrollment;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

import ru.meltevia.lms.common.BaseEntity;
import ru.meltevia.lms.course.Lesson;

/**
 * One lesson marked as learned within one enrollment.
 */
@Entity
public class LessonProgress extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Enrollment enrollment;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Lesson lesson;

    /**
     * Unlike the createdAt fields of the other entities here, this one has no pre-persist
     * callback. The caller must set completedAt before saving, or the not-null column refuses the
     * row.
     */
    @Column(nullable = false)
    private Instant completedAt;

    public void setEnrollment(Enrollment enrollment) { this.enrollment = enrollment; }

    public Lesson getLesson() { return lesson; }

    public void setLesson(Lesson lesson) { this.lesson = lesson; }

    public Instant getCompletedAt() { return completedAt; }

    public void setCompletedAt(Instant completedAt) { this.completedAt = completedAt; }
}
