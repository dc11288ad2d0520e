/*
 * Serves a stored course file over HTTP GET, gated by role and course enrollment. download looks
 * up the material record, runs requireDownloadAccess, asks FileStorageService for the bytes,
 * records an audit entry and builds the response, with mediaType and contentDisposition shaping
 * its headers. A missing record and a missing stored file both end as 404, while a refused access
 * check ends as AccessDeniedException. Access is checked before storage is touched, and the audit
 * entry is written only once the file has been found.
 */
package ru.meltevia.lms.files;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditService;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.course.FileMaterial;
import ru.meltevia.lms.course.FileMaterialRepository;
import ru.meltevia.lms.enrollment.EnrollmentService;
import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRole;

@RestController
public class FileDownloadController {
    private static final Logger log = LoggerFactory.getLogger(FileDownloadController.class);

    private final FileMaterialRepository fileMaterialRepository;
    private final EnrollmentService enrollmentService;
    private final FileStorageService fileStorageService;
    private final CurrentUser currentUser;
    private final AuditService auditService;

    public FileDownloadController(
            FileMaterialRepository fileMaterialRepository,
            EnrollmentService enrollmentService,
            FileStorageService fileStorageService,
            CurrentUser currentUser,
            AuditService auditService
    ) {
        this.fileMaterialRepository = fileMaterialRepository;
        this.enrollmentService = enrollmentService;
        this.fileStorageService = fileStorageService;
        this.currentUser = currentUser;
        this.auditService = auditService;
    }

    @GetMapping("/materials/{materialId}/download")
    public ResponseEntity<Resource> download(@PathVariable Long materialId) {
        log.debug("Downloading file material id={}", materialId);
        // An unknown id ends the request with 404 before the access check, so nothing further runs
        // for it.
        FileMaterial material = fileMaterialRepository.findById(materialId)
                .orElseThrow(() -> {
                    log.debug("File material not found id={}", materialId);
                    return new ResponseStatusException(HttpStatus.NOT_FOUND, "File material was not found");
                });
        log.debug(
                "Loaded file material id={} lessonId={} courseId={} storagePath={} sizeBytes={}",
                material.getId(),
                material.getLesson().getId(),
                material.getLesson().getCourse().getId(),
                material.getStoragePath(),
                material.getSizeBytes()
        );
        // Throws AccessDeniedException when refused, so storage is only read for callers who pass.
        requireDownloadAccess(material);

        Resource resource;
        try {
            resource = fileStorageService.load(material.getStoragePath());
        } catch (NotFoundException exception) {
            log.debug("Stored file missing for material id={} storagePath={}", material.getId(), material.getStoragePath());
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, exception.getMessage(), exception);
        }
        log.debug("Serving file material id={} mimeType={} sizeBytes={}", material.getId(), material.getMimeType(), material.getSizeBytes());
        // The entry is recorded while the response is being built, before the body is sent, so it
        // marks a granted and found download rather than a completed transfer.
        auditService.record(
                AuditAction.FILE_MATERIAL_DOWNLOADED,
                "file_material",
                material.getId(),
                material.getOriginalName(),
                AuditService.details(
                        "lessonId",
                        material.getLesson().getId(),
                        "courseId",
                        material.getLesson().getCourse().getId(),
                        "mimeType",
                        material.getMimeType(),
                        "sizeBytes",
                        material.getSizeBytes()
                )
        );
        // Content length comes from the saved sizeBytes, not from measuring the resource, and the
        // attachment disposition asks the browser to save the file rather than show it.
        return ResponseEntity.ok()
                .contentType(mediaType(material.getMimeType()))
                .contentLength(material.getSizeBytes())
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition(material))
                .body(resource);
    }

    /**
     * Admins pass outright, even if they also hold the student role; anyone else must be a student
     * with a resolved User and open access to the material's course. Every refusal throws the same
     * message, so the caller cannot tell which check failed.
     */
    private void requireDownloadAccess(FileMaterial material) {
        if (currentUser.hasRole(UserRole.ADMIN)) {
            log.debug("File download allowed for admin materialId={}", material.getId());
            return;
        }
        if (!currentUser.hasRole(UserRole.STUDENT)) {
            log.debug("File download denied because current user is not a student materialId={}", material.getId());
            throw new AccessDeniedException("File material is not available");
        }

        // Holding the student role is not enough: an empty currentUser.get() is refused too.
        User student = currentUser.get()
                .orElseThrow(() -> {
                    log.debug("File download denied because student principal was not resolved materialId={}", material.getId());
                    return new AccessDeniedException("File material is not available");
                });
        // The course is reached through the material's lesson, the same chain used in the audit
        // details.
        Long courseId = material.getLesson().getCourse().getId();
        if (!enrollmentService.canStudentAccessCourse(student.getId(), courseId)) {
            log.debug(
                    "File download denied because student has no open course access materialId={} studentId={} courseId={}",
                    material.getId(),
                    student.getId(),
                    courseId
            );
            throw new AccessDeniedException("File material is not available");
        }
        log.debug("File download allowed for student materialId={} studentId={} courseId={}", material.getId(), student.getId(), courseId);
    }

    /**
     * Falls back to application/octet-stream when the stored type cannot be parsed, for example
     * "text" with no subtype, so a bad record does not fail the download.
     */
    private static MediaType mediaType(String mimeType) {
        try {
            return MediaType.parseMediaType(mimeType);
        } catch (InvalidMediaTypeException exception) {
            log.debug("Invalid media type {}; falling back to application/octet-stream", mimeType);
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }

    /**
     * Passing UTF-8 makes Spring add the encoded filename* form, so names with non-ASCII
     * characters such as Cyrillic keep their text.
     */
    private static String contentDisposition(FileMaterial material) {
        return ContentDisposition.attachment()
                .filename(material.getOriginalName(), StandardCharsets.UTF_8)
                .build()
                .toString();
    }
}
