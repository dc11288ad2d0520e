/*
 * A JPA entity for a course: a title of up to 500 characters, a description kept as a large
 * object, and a status stored by enum name.
 */
package ru.meltevia.lms.course;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Lob;

import ru.meltevia.lms.common.BaseEntity;

/**
 * A course; CourseService sets DRAFT on create.
 */
@Entity
public class Course extends BaseEntity {

    @Column(nullable = false, length = 500)
    private String title;

    @Lob
    @Column(nullable = false)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private CourseStatus status;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public CourseStatus getStatus() { return status; }

    public void setStatus(CourseStatus status) { this.status = status; }
}
