package ru.meltevia.lms.user;

/**
 * A BLOCKED user's account is locked, so the login is refused.
 */
public enum UserStatus {
    ACTIVE,
    BLOCKED
}
