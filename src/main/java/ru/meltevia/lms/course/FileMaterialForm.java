/*
 * File metadata that LessonService checks and copies onto a new FileMaterial.
 */
package ru.meltevia.lms.course;

public record FileMaterialForm(String originalName, String storagePath, String mimeType, long sizeBytes) {}
