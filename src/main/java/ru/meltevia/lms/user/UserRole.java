package ru.meltevia.lms.user;

/**
 * Granted at login as the authority "ROLE_" + name.
 */
public enum UserRole {
    ADMIN,
    STUDENT
}
