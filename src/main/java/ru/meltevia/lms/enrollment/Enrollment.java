/*
 * A JPA entity that links one student user to one course. It holds a status stored by enum name
 * and a range of LocalDate values, which carry no time of day and no time zone. Both relations are
 * required and are loaded lazily.
 */
package ru.meltevia.lms.enrollment;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.time.LocalDate;

import ru.meltevia.lms.common.BaseEntity;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.user.User;

/**
 * A student's access to a course from startsAt to endsAt, both inclusive. Student and course are
 * loaded through the EnrollmentRepository entity graphs.
 */
@Entity
public class Enrollment extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private User student;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Course course;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private EnrollmentStatus status;

    /**
     * These are plain calendar days. Because both ends count, a range whose startsAt equals its
     * endsAt covers exactly one day.
     */
    @Column(nullable = false)
    private LocalDate startsAt;

    @Column(nullable = false)
    private LocalDate endsAt;

    public User getStudent() { return student; }

    public void setStudent(User student) { this.student = student; }

    public Course getCourse() { return course; }

    public void setCourse(Course course) { this.course = course; }

    public EnrollmentStatus getStatus() { return status; }

    public void setStatus(EnrollmentStatus status) { this.status = status; }

    public LocalDate getStartsAt() { return startsAt; }

    public void setStartsAt(LocalDate startsAt) { this.startsAt = startsAt; }

    public LocalDate getEndsAt() { return endsAt; }

    public void setEndsAt(LocalDate endsAt) { this.endsAt = endsAt; }
}
