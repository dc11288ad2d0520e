/*
 * Contract for saving uploads and reading them back by storage path.
 */
package ru.meltevia.lms.files;

import org.springframework.core.io.Resource;

public interface FileStorageService {
    StoredFile store(FileUpload upload);

    Resource load(String storagePath);
}
