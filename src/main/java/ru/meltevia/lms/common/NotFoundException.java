package ru.meltevia.lms.common;

/**
 * Unchecked, like ValidationException; the message names what was looked for, e.g. "Course 5 was
 * not found".
 */
public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) { super(message); }

    public static NotFoundException forEntity(String entity, Long id) {
        return new NotFoundException(entity + " " + id + " was not found");
    }
}
