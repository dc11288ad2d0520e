/*
 * Course lifecycle states; CourseService creates every course as DRAFT.
 */
package ru.meltevia.lms.course;

public enum CourseStatus {
    DRAFT,
    PUBLISHED,
    ARCHIVED
}
