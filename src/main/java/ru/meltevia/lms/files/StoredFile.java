/*
 * Metadata returned after an upload; its storagePath is what load later takes.
 */
package ru.meltevia.lms.files;

public record StoredFile(String originalName, String storagePath, String mimeType, long sizeBytes) {
}
