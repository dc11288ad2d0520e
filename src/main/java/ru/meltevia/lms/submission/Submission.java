/*
 * A JPA entity for one student's answer to one task, together with its review outcome: review
 * status, pass status, score, comment and review time. submittedAt has no setter and is filled
 * only by the pre-persist callback. reviewStatus starts as PENDING in its field initialiser, so a
 * new object saved without a review status still meets the not-null column.
 */
package ru.meltevia.lms.submission;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;

import java.time.Instant;

import ru.meltevia.lms.common.BaseEntity;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.user.User;

/**
 * A student's answer to a task. A new submission is PENDING until it is reviewed; submittedAt is
 * set when the row is first saved.
 */
@Entity
public class Submission extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Task task;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private User student;

    @Lob
    @Column(nullable = false)
    private String answer;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private ReviewStatus reviewStatus = ReviewStatus.PENDING;

    /**
     * Not marked not null, unlike reviewStatus, so a submission that has not been reviewed yet can
     * have no pass status.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private PassStatus passStatus;

    /**
     * Integer rather than int, so a missing score is null rather than 0.
     */
    private Integer score;

    @Lob
    private String comment;

    /**
     * This has no not-null rule and no callback, so it stays null until a caller sets it during
     * review.
     */
    private Instant reviewedAt;

    @Column(nullable = false)
    private Instant submittedAt;

    /**
     * This runs once, before the first insert, so submittedAt is the time the row was saved rather
     * than the time the object was built.
     */
    @PrePersist
    void onCreate() {
        submittedAt = Instant.now();
    }

    public Task getTask() { return task; }

    public void setTask(Task task) { this.task = task; }

    public User getStudent() { return student; }

    public void setStudent(User student) { this.student = student; }

    public String getAnswer() { return answer; }

    public void setAnswer(String answer) { this.answer = answer; }

    public ReviewStatus getReviewStatus() { return reviewStatus; }

    public void setReviewStatus(ReviewStatus reviewStatus) { this.reviewStatus = reviewStatus; }

    public PassStatus getPassStatus() { return passStatus; }

    public void setPassStatus(PassStatus passStatus) { this.passStatus = passStatus; }

    public Integer getScore() { return score; }

    public void setScore(Integer score) { this.score = score; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public Instant getReviewedAt() { return reviewedAt; }

    public void setReviewedAt(Instant reviewedAt) { this.reviewedAt = reviewedAt; }

    public Instant getSubmittedAt() { return submittedAt; }
}
