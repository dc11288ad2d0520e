/*
 * Task input; expectedAnswer and caseSensitive are kept only for PASS_FAIL_TEST.
 */
package ru.meltevia.lms.course;

public record TaskForm(String title, String description, TaskType type, String expectedAnswer, boolean caseSensitive) {}
