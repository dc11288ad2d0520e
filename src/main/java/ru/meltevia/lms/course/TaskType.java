/*
 * Task kinds; only PASS_FAIL_TEST keeps an expected answer and a case flag.
 */
package ru.meltevia.lms.course;

public enum TaskType {
    TEXT_ASSIGNMENT,
    PASS_FAIL_TEST
}
