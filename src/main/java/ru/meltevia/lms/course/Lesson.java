/*
 * A JPA entity for one lesson: its required course (loaded lazily), a title, text content kept as
 * a large object, and an int position.
 */
package ru.meltevia.lms.course;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;

import ru.meltevia.lms.common.BaseEntity;

/**
 * A lesson of one course. The course is loaded lazily, or through LessonRepository.findById.
 */
@Entity
public class Lesson extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Course course;

    @Column(nullable = false, length = 500)
    private String title;

    @Lob
    @Column(nullable = false)
    private String textContent;

    /**
     * Primitive int, so a position that was never set is saved as 0. Nothing in this entity keeps
     * positions unique or contiguous within a course.
     */
    @Column(nullable = false)
    private int position;

    public Course getCourse() { return course; }

    public void setCourse(Course course) { this.course = course; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getTextContent() { return textContent; }

    public void setTextContent(String textContent) { this.textContent = textContent; }

    public int getPosition() { return position; }

    public void setPosition(int position) { this.position = position; }
}
