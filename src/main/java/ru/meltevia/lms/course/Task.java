/*
 * A JPA entity for one task inside a lesson: a title, a description, a type stored by enum name,
 * an optional expected answer and a case-sensitivity flag. The entity only stores these answer
 * rules and does not apply them itself.
 */
package ru.meltevia.lms.course;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;

import ru.meltevia.lms.common.BaseEntity;

/**
 * A task of one lesson. expectedAnswer holds one accepted answer per line and is null for a text
 * assignment.
 */
@Entity
public class Task extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Lesson lesson;

    @Column(nullable = false, length = 500)
    private String title;

    @Lob
    @Column(nullable = false)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private TaskType type;

    /**
     * Unlike description, this field is not marked not null, so a task can be saved with no
     * expected answer. For example, the value "Paris\nПариж" that LmsTestSupport.createTask uses
     * gives two accepted lines.
     */
    @Lob
    private String expectedAnswer;

    /**
     * Primitive boolean, so a flag that was never set is saved as false.
     */
    @Column(nullable = false)
    private boolean caseSensitive;

    public Lesson getLesson() { return lesson; }

    public void setLesson(Lesson lesson) { this.lesson = lesson; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public TaskType getType() { return type; }

    public void setType(TaskType type) { this.type = type; }

    public String getExpectedAnswer() { return expectedAnswer; }

    public void setExpectedAnswer(String expectedAnswer) { this.expectedAnswer = expectedAnswer; }

    public boolean isCaseSensitive() { return caseSensitive; }

    public void setCaseSensitive(boolean caseSensitive) { this.caseSensitive = caseSensitive; }
}
