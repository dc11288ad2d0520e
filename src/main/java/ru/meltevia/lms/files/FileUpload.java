/*
 * Incoming upload: client-declared name, type and size plus the content stream.
 */
package ru.meltevia.lms.files;

import java.io.InputStream;

public record FileUpload(String originalName, String mimeType, long sizeBytes, InputStream content) {
}
