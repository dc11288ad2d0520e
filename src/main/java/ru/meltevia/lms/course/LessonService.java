/*
 * Manages the lessons of a course and the file materials attached to each lesson, writing an audit
 * entry after every change. A lesson is created under an existing course, edited, or moved to a
 * new position. A file material comes either from caller-supplied metadata or from an upload that
 * FileStorageService stores first, and both paths end in saveFileMaterial. The class-level
 * transaction keeps loaded lessons managed, so edits and moves are written at commit without a
 * save call. Positions must be positive, but moving one lesson does not shift the others.
 */
package ru.meltevia.lms.course;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditService;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;
import ru.meltevia.lms.files.FileStorageService;
import ru.meltevia.lms.files.FileUpload;
import ru.meltevia.lms.files.StoredFile;

@Service
@Transactional
public class LessonService {

    private static final Logger log = LoggerFactory.getLogger(LessonService.class);

    private final CourseRepository courseRepository;
    private final LessonRepository lessonRepository;
    private final FileMaterialRepository fileMaterialRepository;
    private final FileStorageService fileStorageService;
    private final AuditService auditService;

    public LessonService(CourseRepository courseRepository,
                         LessonRepository lessonRepository,
                         FileMaterialRepository fileMaterialRepository,
                         FileStorageService fileStorageService,
                         AuditService auditService) {
        this.courseRepository = courseRepository;
        this.lessonRepository = lessonRepository;
        this.fileMaterialRepository = fileMaterialRepository;
        this.fileStorageService = fileStorageService;
        this.auditService = auditService;
    }

    /**
     * Looks up the course first, so an unknown course id throws before the form is checked. It
     * then attaches the course, applies the form and saves.
     */
    public Lesson addLesson(Long courseId, LessonForm form) {
        log.debug("Adding lesson courseId={} position={} titleLength={} textLength={}",
                courseId,
                form == null ? null : form.position(),
                textLength(form == null ? null : form.title()),
                textLength(form == null ? null : form.textContent()));
        Course course = courseRepository.findById(courseId)
                .orElseThrow(() -> NotFoundException.forEntity("Course", courseId));

        Lesson lesson = new Lesson();
        lesson.setCourse(course);
        applyForm(lesson, form);
        Lesson savedLesson = lessonRepository.save(lesson);
        log.info("Created lesson id={} courseId={} position={}",
                savedLesson.getId(), course.getId(), savedLesson.getPosition());
        auditService.record(AuditAction.LESSON_CREATED, "lesson", savedLesson.getId(), savedLesson.getTitle(),
                AuditService.details("courseId", course.getId(), "position", savedLesson.getPosition()));
        return savedLesson;
    }

    /**
     * Applies the form to the lesson that findLesson loads. The course link is unchanged, and the
     * new values are written at commit.
     */
    public Lesson updateLesson(Long lessonId, LessonForm form) {
        log.debug("Updating lesson id={} position={} titleLength={} textLength={}",
                lessonId,
                form == null ? null : form.position(),
                textLength(form == null ? null : form.title()),
                textLength(form == null ? null : form.textContent()));
        Lesson lesson = findLesson(lessonId);
        applyForm(lesson, form);
        log.info("Updated lesson id={} courseId={} position={}",
                lesson.getId(), lesson.getCourse().getId(), lesson.getPosition());
        auditService.record(AuditAction.LESSON_UPDATED, "lesson", lesson.getId(), lesson.getTitle(),
                AuditService.details("courseId", lesson.getCourse().getId(), "position", lesson.getPosition()));
        return lesson;
    }

    /**
     * Changes only this lesson's position, so two lessons of one course can share a value. For
     * example, moving the lesson at 3 to 1 while another lesson sits at 1 leaves both at 1.
     */
    public Lesson moveLesson(Long lessonId, int newPosition) {
        log.debug("Moving lesson id={} newPosition={}", lessonId, newPosition);
        // Checked before the lookup, so 0 or -2 throws ValidationException even for a lesson id
        // that does not exist.
        if (newPosition <= 0) {
            throw new ValidationException("Lesson position must be positive");
        }
        Lesson lesson = findLesson(lessonId);
        // Kept so that the audit details record the previous position next to the new one.
        int previousPosition = lesson.getPosition();
        lesson.setPosition(newPosition);
        log.info("Moved lesson id={} previousPosition={} position={}",
                lesson.getId(), previousPosition, newPosition);
        auditService.record(AuditAction.LESSON_MOVED, "lesson", lesson.getId(), lesson.getTitle(),
                AuditService.details("courseId", lesson.getCourse().getId(), "previousPosition", previousPosition,
                        "position", newPosition));
        return lesson;
    }

    /**
     * Records metadata for a file that is stored elsewhere. This method only looks up the lesson;
     * all checks on the metadata happen in saveFileMaterial.
     */
    public FileMaterial addFileMaterial(Long lessonId, FileMaterialForm form) {
        log.debug("Adding file material lessonId={} originalName={} storagePath={} sizeBytes={}",
                lessonId,
                form == null ? null : form.originalName(),
                form == null ? null : form.storagePath(),
                form == null ? null : form.sizeBytes());
        Lesson lesson = findLesson(lessonId);
        return saveFileMaterial(lesson, form);
    }

    public FileMaterial addUploadedFileMaterial(Long lessonId, FileUpload upload) {
        log.debug("Adding uploaded file material lessonId={} originalName={} sizeBytes={} mimeType={}",
                lessonId,
                upload == null ? null : upload.originalName(),
                upload == null ? null : upload.sizeBytes(),
                upload == null ? null : upload.mimeType());
        // The lesson is looked up before storage, so an unknown lesson id throws before any file
        // is handed to FileStorageService.
        Lesson lesson = findLesson(lessonId);
        StoredFile storedFile = fileStorageService.store(upload);
        log.debug("Uploaded file stored lessonId={} storagePath={} sizeBytes={}",
                lessonId, storedFile.storagePath(), storedFile.sizeBytes());
        // The form is built from the StoredFile values rather than from the upload, so the saved
        // name, path, type and size are the ones storage returned.
        return saveFileMaterial(lesson, new FileMaterialForm(
                storedFile.originalName(),
                storedFile.storagePath(),
                storedFile.mimeType(),
                storedFile.sizeBytes()
        ));
    }

    /**
     * Shared by both add paths. It rejects a null form or a negative size and requires a non-blank
     * name, path and MIME type, each stored trimmed; a size of 0 is accepted.
     */
    private FileMaterial saveFileMaterial(Lesson lesson, FileMaterialForm form) {
        if (form == null) {
            throw new ValidationException("File material form is required");
        }
        if (form.sizeBytes() < 0) {
            throw new ValidationException("File size must not be negative");
        }

        FileMaterial material = new FileMaterial();
        material.setLesson(lesson);
        material.setOriginalName(requireText(form.originalName(), "Original file name"));
        material.setStoragePath(requireText(form.storagePath(), "Storage path"));
        material.setMimeType(requireText(form.mimeType(), "Mime type"));
        material.setSizeBytes(form.sizeBytes());
        FileMaterial savedMaterial = fileMaterialRepository.save(material);
        log.info("Added file material id={} lessonId={} sizeBytes={}",
                savedMaterial.getId(), lesson.getId(), savedMaterial.getSizeBytes());
        log.debug("Saved file material id={} originalName={} mimeType={} storagePath={}",
                savedMaterial.getId(),
                savedMaterial.getOriginalName(),
                savedMaterial.getMimeType(),
                savedMaterial.getStoragePath());
        // Reads lesson.getCourse(). Lessons loaded through findLesson come with their course
        // fetched by the repository's entity graph.
        auditService.record(AuditAction.FILE_MATERIAL_ADDED, "file_material", savedMaterial.getId(),
                savedMaterial.getOriginalName(),
                AuditService.details("lessonId", lesson.getId(), "courseId", lesson.getCourse().getId(),
                        "mimeType", savedMaterial.getMimeType(), "sizeBytes", savedMaterial.getSizeBytes()));
        return savedMaterial;
    }

    /**
     * Loads a lesson together with its course, or throws the exception that
     * NotFoundException.forEntity builds from "Lesson" and the id.
     */
    @Transactional(readOnly = true)
    public Lesson findLesson(Long lessonId) {
        log.debug("Loading lesson id={}", lessonId);
        return lessonRepository.findById(lessonId)
                .orElseThrow(() -> NotFoundException.forEntity("Lesson", lessonId));
    }

    /**
     * Returns the course's lessons by ascending position. An unknown course id gives an empty
     * list, not an exception.
     */
    @Transactional(readOnly = true)
    public List<Lesson> listCourseLessons(Long courseId) {
        List<Lesson> lessons = lessonRepository.findAllByCourseIdOrderByPositionAsc(courseId);
        log.debug("Listed course lessons courseId={} count={}", courseId, lessons.size());
        return lessons;
    }

    /**
     * Lists a lesson's materials oldest first. An unknown lesson id gives an empty list.
     */
    @Transactional(readOnly = true)
    public List<FileMaterial> listLessonMaterials(Long lessonId) {
        List<FileMaterial> materials = fileMaterialRepository.findAllByLessonIdOrderByCreatedAtAsc(lessonId);
        log.debug("Listed lesson materials lessonId={} count={}", lessonId, materials.size());
        return materials;
    }

    /**
     * Rejects a null form or a position below 1, then sets the trimmed title, the trimmed text and
     * the position. For example, position 0 throws and position 1 is kept.
     */
    private static void applyForm(Lesson lesson, LessonForm form) {
        if (form == null) {
            throw new ValidationException("Lesson form is required");
        }
        if (form.position() <= 0) {
            throw new ValidationException("Lesson position must be positive");
        }
        lesson.setTitle(requireText(form.title(), "Lesson title"));
        lesson.setTextContent(requireText(form.textContent(), "Lesson text"));
        lesson.setPosition(form.position());
        log.debug("Applied lesson form id={} titleLength={} textLength={} position={}",
                lesson.getId(), lesson.getTitle().length(), lesson.getTextContent().length(), lesson.getPosition());
    }

    /**
     * Returns the trimmed value. Null, empty or whitespace-only text throws "<fieldName> is
     * required".
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new ValidationException(fieldName + " is required");
        }
        return value.trim();
    }

    /**
     * Gives 0 for null, so the debug logs can report missing fields.
     */
    private static int textLength(String value) {
        return value == null ? 0 : value.length();
    }
}
