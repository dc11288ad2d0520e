package ru.meltevia.lms.user;

/**
 * Raw input. UserService requires all three fields and normalizes the email.
 */
public record CreateStudentForm(String fullName, String email, String password) {}
