/*
 * Title and description that CourseService requires, trims and copies onto a course.
 */
package ru.meltevia.lms.course;

public record CourseForm(String title, String description) {}
