/*
 * Lesson input; LessonService rejects any position below 1.
 */
package ru.meltevia.lms.course;

public record LessonForm(String title, String textContent, int position) {}
