/*
 * Keeps uploaded files on the local disk under one root directory fixed at construction. store
 * checks the upload, cleans its name, builds a relative path materials/<random UUID>/<name>,
 * copies at most one byte past the limit and returns the metadata; load turns such a relative path
 * back into a file resource. Both go through resolveStoragePath, which rejects absolute or
 * parent-escaping paths and any result outside the root. Errors surface as ValidationException,
 * except a missing file on load, which is NotFoundException.
 */
package ru.meltevia.lms.files;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;

@Service
public class LocalFileStorageService implements FileStorageService {
    private static final Logger log = LoggerFactory.getLogger(LocalFileStorageService.class);
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, used by the one-argument constructor.
     */
    static final long DEFAULT_MAX_UPLOAD_SIZE_BYTES = 10 * 1024 * 1024;

    private final Path storageRoot;
    private final long maxUploadSizeBytes;

    LocalFileStorageService(String storagePath) {
        this(storagePath, DEFAULT_MAX_UPLOAD_SIZE_BYTES);
    }

    @Autowired
    public LocalFileStorageService(
            @Value("${lomt.files.storage-path}") String storagePath,
            @Value("${lomt.files.max-upload-size-bytes}") long maxUploadSizeBytes
    ) {
        // The root is made absolute and normalized once, so the startsWith check in
        // resolveStoragePath compares paths of the same form; a blank setting fails construction
        // with ValidationException.
        this.storageRoot = Paths.get(requireText(storagePath, "File storage path")).toAbsolutePath().normalize();
        this.maxUploadSizeBytes = requirePositive(maxUploadSizeBytes, "Max upload size");
        log.debug("Initialized local file storage root={} maxUploadSizeBytes={}", storageRoot, this.maxUploadSizeBytes);
    }

    @Override
    public StoredFile store(FileUpload upload) {
        // The ternaries let this log line run before the null check below.
        log.debug(
                "Storing uploaded file originalName={} sizeBytes={} mimeType={}",
                upload == null ? null : upload.originalName(),
                upload == null ? null : upload.sizeBytes(),
                upload == null ? null : upload.mimeType()
        );
        if (upload == null) {
            throw new ValidationException("File upload is required");
        }
        // The declared size only gives a quick reject here; the real size is checked again after
        // the copy.
        if (upload.sizeBytes() < 0) {
            throw new ValidationException("File size must not be negative");
        }
        if (upload.sizeBytes() > maxUploadSizeBytes) {
            throw uploadTooLarge();
        }
        if (upload.content() == null) {
            throw new ValidationException("File content is required");
        }

        String originalName = safeOriginalName(upload.originalName());
        String storageFileName = storageFileName(originalName);
        // The random UUID directory keeps two uploads with the same cleaned name apart, as in
        // materials/<uuid>/report.pdf.
        String storagePath = "materials/" + UUID.randomUUID() + "/" + storageFileName;
        // Going through resolveStoragePath applies the same root check that load uses.
        Path target = resolveStoragePath(storagePath);
        log.debug("Resolved upload target originalName={} storagePath={} target={}", originalName, storagePath, target);
        try {
            Files.createDirectories(target.getParent());
            // The declared size may be wrong, so the copy stops one byte past the limit and an
            // oversized file is deleted with its directory.
            try (OutputStream output = Files.newOutputStream(target)) {
                StreamUtils.copyRange(upload.content(), output, 0, maxUploadSizeBytes);
            }
            // With the 10,485,760-byte default, a 20 MB stream stops at 10,485,761 bytes and fails
            // this check, while a file of exactly the limit passes.
            long storedSize = Files.size(target);
            if (storedSize > maxUploadSizeBytes) {
                Files.deleteIfExists(target);
                Files.deleteIfExists(target.getParent());
                throw uploadTooLarge();
            }
            log.info("Stored uploaded file path={} sizeBytes={}", storagePath, storedSize);
            // The MIME type is resolved only after the file is kept, from the declared type or the
            // cleaned name.
            String resolvedMimeType = mimeType(upload.mimeType(), originalName);
            log.debug("Stored uploaded file originalName={} storagePath={} mimeType={}", originalName, storagePath, resolvedMimeType);
            return new StoredFile(
                    originalName,
                    storagePath,
                    resolvedMimeType,
                    storedSize
            );
        } catch (IOException exception) {
            log.warn("Failed to store uploaded file path={}", storagePath, exception);
            // A copy broken midway leaves no partial file or empty directory behind.
            try {
                Files.deleteIfExists(target);
                Files.deleteIfExists(target.getParent());
            } catch (IOException cleanupException) {
                log.warn("Failed to remove partial upload path={}", storagePath, cleanupException);
            }
            // Any I/O failure, including from createDirectories, reaches the caller as
            // ValidationException with a generic message.
            throw new ValidationException("Failed to store uploaded file");
        }
    }

    @Override
    public Resource load(String storagePath) {
        log.debug("Loading stored file storagePath={}", storagePath);
        Path path = resolveStoragePath(storagePath);
        if (!Files.isRegularFile(path)) {
            log.debug("Stored file not found storagePath={} resolvedPath={}", storagePath, path);
            throw new NotFoundException("Stored file " + storagePath + " was not found");
        }
        log.debug("Loaded stored file storagePath={} resolvedPath={}", storagePath, path);
        return new FileSystemResource(path);
    }

    /**
     * Backslashes become slashes first, so ..\x is caught as ../x. The text test rejects a leading
     * slash and any '..' beside a slash, which also refuses names such as a/..b; the normalize and
     * startsWith test then catches anything else that lands outside the root.
     */
    private Path resolveStoragePath(String storagePath) {
        String value = requireText(storagePath, "Storage path").replace('\\', '/');
        if (value.startsWith("/") || value.contains("../") || value.equals("..") || value.contains("/..")) {
            throw new ValidationException("Storage path is not allowed");
        }
        Path resolvedPath = storageRoot.resolve(value).normalize();
        if (!resolvedPath.startsWith(storageRoot)) {
            throw new ValidationException("Storage path is not allowed");
        }
        log.debug("Resolved storage path value={} resolvedPath={}", value, resolvedPath);
        return resolvedPath;
    }

    /**
     * Keeps only the last path segment, drops control characters and trims, so C:\docs\report.pdf
     * becomes report.pdf. Names left empty, '.' or '..' are refused; past 255 characters the last
     * 255 are kept, so the extension survives.
     */
    private static String safeOriginalName(String originalName) {
        String value = requireText(originalName, "Original file name").replace('\\', '/');
        int separatorIndex = value.lastIndexOf('/');
        if (separatorIndex >= 0) {
            value = value.substring(separatorIndex + 1);
        }
        value = value.replaceAll("\\p{Cntrl}", "").trim();
        if (value.isBlank() || ".".equals(value) || "..".equals(value)) {
            throw new ValidationException("Original file name is required");
        }
        if (value.length() > 255) {
            return value.substring(value.length() - 255);
        }
        return value;
    }

    /**
     * Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
     * underscore, runs of underscores collapse and leading dots go. A five-letter Cyrillic word, a
     * space and 2.pdf give six underscores then 2.pdf, which collapses to _2.pdf; "..." empties
     * and becomes file. Past 120 characters the last 120 are kept.
     */
    private static String storageFileName(String originalName) {
        String value = originalName.replaceAll("[^A-Za-z0-9._-]", "_");
        value = value.replaceAll("_+", "_").replaceAll("^\\.+", "");
        if (value.isBlank()) {
            return "file";
        }
        if (value.length() > 120) {
            return value.substring(value.length() - 120);
        }
        return value;
    }

    /**
     * A declared type wins, trimmed and lower-cased; otherwise the JDK guesses from a Path built
     * from the name, not from the stored file, and a null, blank or failed guess falls back to
     * application/octet-stream.
     */
    private static String mimeType(String mimeType, String originalName) {
        if (mimeType != null && !mimeType.isBlank()) {
            return mimeType.trim().toLowerCase(Locale.ROOT);
        }
        try {
            String detectedType = Files.probeContentType(Path.of(originalName));
            if (detectedType == null || detectedType.isBlank()) {
                return DEFAULT_MIME_TYPE;
            }
            return detectedType;
        } catch (IOException e) {
            return DEFAULT_MIME_TYPE;
        }
    }

    /**
     * Returns the trimmed value, so callers never see surrounding spaces.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new ValidationException(fieldName + " is required");
        }
        return value.trim();
    }

    private static long requirePositive(long value, String fieldName) {
        if (value <= 0) {
            throw new ValidationException(fieldName + " must be positive");
        }
        return value;
    }

    /**
     * Builds the exception instead of throwing it, so callers write throw uploadTooLarge() and the
     * compiler sees the branch end.
     */
    private ValidationException uploadTooLarge() {
        return new ValidationException("File size exceeds maximum allowed size of " + maxUploadSizeBytes + " bytes");
    }
}
