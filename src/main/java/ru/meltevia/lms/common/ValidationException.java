/*
 * Unchecked exception the services throw when a form field fails its checks.
 */
package ru.meltevia.lms.common;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) { super(message); }
}
