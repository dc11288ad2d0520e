/*
 * Creates, edits and lists the tasks of a lesson, with an audit entry after each write. Both
 * writes go through applyForm, which requires a type. For PASS_FAIL_TEST tasks it keeps the
 * expected answer and case flag; for TEXT_ASSIGNMENT tasks it stores a null answer and false. An
 * update relies on the class-level transaction: the task from findTask stays managed, and its
 * changes are written at commit.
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

@Service
@Transactional
public class TaskService {

    private static final Logger log = LoggerFactory.getLogger(TaskService.class);

    private final LessonRepository lessonRepository;
    private final TaskRepository taskRepository;
    private final AuditService auditService;

    public TaskService(LessonRepository lessonRepository, TaskRepository taskRepository, AuditService auditService) {
        this.lessonRepository = lessonRepository;
        this.taskRepository = taskRepository;
        this.auditService = auditService;
    }

    public Task createTask(Long lessonId, TaskForm form) {
        log.debug("Creating task lessonId={} type={} titleLength={} descriptionLength={} expectedAnswerLength={}",
                lessonId,
                form == null ? null : form.type(),
                textLength(form == null ? null : form.title()),
                textLength(form == null ? null : form.description()),
                textLength(form == null ? null : form.expectedAnswer()));
        // An unknown lesson throws here, before any check on the form.
        Lesson lesson = lessonRepository.findById(lessonId)
                .orElseThrow(() -> NotFoundException.forEntity("Lesson", lessonId));

        Task task = new Task();
        task.setLesson(lesson);
        applyForm(task, form);
        Task savedTask = taskRepository.save(task);
        log.info("Created task id={} lessonId={} type={}",
                savedTask.getId(), lesson.getId(), savedTask.getType());
        auditService.record(AuditAction.TASK_CREATED, "task", savedTask.getId(), savedTask.getTitle(),
                AuditService.details("lessonId", lesson.getId(), "type", savedTask.getType()));
        return savedTask;
    }

    /**
     * Rewrites every form field of an existing task, type included, while the task stays under the
     * same lesson.
     */
    public Task updateTask(Long taskId, TaskForm form) {
        log.debug("Updating task id={} type={} titleLength={} descriptionLength={} expectedAnswerLength={}",
                taskId,
                form == null ? null : form.type(),
                textLength(form == null ? null : form.title()),
                textLength(form == null ? null : form.description()),
                textLength(form == null ? null : form.expectedAnswer()));
        Task task = findTask(taskId);
        applyForm(task, form);
        log.info("Updated task id={} lessonId={} type={}",
                task.getId(), task.getLesson().getId(), task.getType());
        auditService.record(AuditAction.TASK_UPDATED, "task", task.getId(), task.getTitle(),
                AuditService.details("lessonId", task.getLesson().getId(), "type", task.getType()));
        return task;
    }

    @Transactional(readOnly = true)
    public Task findTask(Long taskId) {
        log.debug("Loading task id={}", taskId);
        return taskRepository.findById(taskId)
                .orElseThrow(() -> NotFoundException.forEntity("Task", taskId));
    }

    /**
     * Lists a lesson's tasks by ascending id. An unknown lesson gives an empty list.
     */
    @Transactional(readOnly = true)
    public List<Task> findTasksByLesson(Long lessonId) {
        List<Task> tasks = taskRepository.findAllByLessonIdOrderByIdAsc(lessonId);
        log.debug("Listed lesson tasks lessonId={} count={}", lessonId, tasks.size());
        return tasks;
    }

    /**
     * Checks run in this order: null form, null type, then title and description. The type is read
     * once, so the branch below and the stored type always agree.
     */
    private static void applyForm(Task task, TaskForm form) {
        if (form == null) {
            throw new ValidationException("Task form is required");
        }
        TaskType type = form.type();
        if (type == null) {
            throw new ValidationException("Task type is required");
        }

        task.setTitle(requireText(form.title(), "Task title"));
        task.setDescription(requireText(form.description(), "Task description"));
        task.setType(type);
        // A pass/fail test needs a non-blank expected answer, which is stored trimmed. The case
        // flag is taken from the form as given.
        if (type == TaskType.PASS_FAIL_TEST) {
            task.setExpectedAnswer(requireText(form.expectedAnswer(), "Expected answer"));
            task.setCaseSensitive(form.caseSensitive());
        } else {
            // Clears the answer and flag from any earlier version. For example, changing a
            // PASS_FAIL_TEST task with answer "Paris" to TEXT_ASSIGNMENT stores null and false.
            task.setExpectedAnswer(null);
            task.setCaseSensitive(false);
        }
        log.debug("Applied task form id={} type={} caseSensitive={} hasExpectedAnswer={}",
                task.getId(), task.getType(), task.isCaseSensitive(), task.getExpectedAnswer() != null);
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
