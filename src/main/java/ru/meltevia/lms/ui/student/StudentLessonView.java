/*
 * Shows one lesson of a student's enrollment, with its materials and tasks, and lets the student
 * mark it studied or send task answers. The router calls beforeEnter, which reads both route ids
 * and runs loadLesson. loadLesson checks that the signed-in student owns the enrollment and that
 * the lesson is in the enrolled course, then fills the headings and rebuilds the materials and
 * task blocks. The student, enrollment and lesson fields hold what the last load fetched, and the
 * complete and submit handlers act on them. After each change the handlers reload the whole view
 * so buttons and result lines match the stored state.
 */
package ru.meltevia.lms.ui.student;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.meltevia.lms.course.FileMaterial;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.LessonService;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.course.TaskService;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.enrollment.EnrollmentService;
import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.submission.Submission;
import ru.meltevia.lms.submission.SubmissionForm;
import ru.meltevia.lms.submission.SubmissionService;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;
import ru.meltevia.lms.user.User;

@Route(value = "student/courses/:enrollmentId/lessons/:lessonId", layout = MainLayout.class)
@PageTitle("Урок")
@RolesAllowed("STUDENT")
public class StudentLessonView extends VerticalLayout implements BeforeEnterObserver {
    /**
     * Each message carries the ids so a trace of one request can be followed from entry through
     * loading to any button action.
     */
    private static final Logger log = LoggerFactory.getLogger(StudentLessonView.class);

    /**
     * The service fields are transient, so Java serialization of the view skips them.
     */
    private final transient CurrentUser currentUser;
    private final transient EnrollmentService enrollmentService;
    private final transient LessonService lessonService;
    private final transient TaskService taskService;
    private final transient SubmissionService submissionService;
    private final H1 courseTitle = new H1("Курс");
    private final Anchor courseLink = new Anchor("/student", "К урокам курса");
    private final H2 lessonTitle = new H2("Урок");
    /**
     * Set on each load from the enrollment's end date, so the student sees why the inputs may be
     * disabled.
     */
    private final Paragraph accessMessage = new Paragraph();
    private final Paragraph lessonText = new Paragraph();
    /**
     * Starts disabled, and stays so until a load finds access open and the lesson not yet
     * completed.
     */
    private final Button completeButton = new Button("Отметить урок изученным");
    private final VerticalLayout materialsLayout = new VerticalLayout();
    private final VerticalLayout tasksLayout = new VerticalLayout();
    /**
     * The last loaded student, enrollment and lesson. The click handlers read them to call the
     * services and to reload, so they are only meaningful after a successful load.
     */
    private User student;
    private Enrollment enrollment;
    private Lesson lesson;
    /**
     * Start as empty immutable collections so the count logging and the per-task result lookup
     * have a value before any load.
     */
    private Set<Long> completedLessonIds = Set.of();
    private List<Submission> studentSubmissions = List.of();

    public StudentLessonView(
            CurrentUser currentUser,
            EnrollmentService enrollmentService,
            LessonService lessonService,
            TaskService taskService,
            SubmissionService submissionService) {
        this.currentUser = currentUser;
        this.enrollmentService = enrollmentService;
        this.lessonService = lessonService;
        this.taskService = taskService;
        this.submissionService = submissionService;

        setPadding(true);
        setSpacing(true);
        setWidthFull();

        materialsLayout.setPadding(false);
        tasksLayout.setPadding(false);
        completeButton.setEnabled(false);
        // The listener reads the fields at click time, not at construction, so it always acts on
        // the most recently loaded lesson.
        completeButton.addClickListener(event -> completeLesson());

        // The static headings and the link to the submissions list never change. Only the
        // components held in fields are refilled by each load.
        add(
                courseTitle,
                courseLink,
                accessMessage,
                lessonTitle,
                lessonText,
                completeButton,
                new H3("Материалы"),
                materialsLayout,
                new H3("Задания"),
                tasksLayout,
                new Anchor("/student/submissions", "Мои ответы"));
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // A missing parameter throws a ValidationException here, before any service is called.
        Long enrollmentId = StudentViewSupport.routeId(event, "enrollmentId");
        Long lessonId = StudentViewSupport.routeId(event, "lessonId");
        log.debug("Entering student lesson view enrollmentId={} lessonId={}", enrollmentId, lessonId);
        loadLesson(enrollmentId, lessonId);
    }

    /**
     * Package-private accessors that let code in this package reach the button and task container
     * directly.
     */
    Button completeButton() {
        return completeButton;
    }

    VerticalLayout tasksLayout() {
        return tasksLayout;
    }

    /**
     * With no signed-in user the view loads nothing and only clears the materials, tasks and
     * button state.
     */
    void loadLesson(Long enrollmentId, Long lessonId) {
        log.debug("Loading student lesson view enrollmentId={} lessonId={}", enrollmentId, lessonId);
        currentUser
                .get()
                .ifPresentOrElse(
                        currentStudent -> loadLesson(enrollmentId, lessonId, currentStudent),
                        this::clearDynamicContent);
    }

    /**
     * The steps run in a fixed order. The ownership check runs before the lesson is fetched, and
     * both checks throw before any component is changed. Submissions must be loaded before
     * renderTasks, because each task block looks up its latest result in that list.
     */
    private void loadLesson(Long enrollmentId, Long lessonId, User currentStudent) {
        log.debug(
                "Loading lesson data for studentId={} enrollmentId={} lessonId={}",
                currentStudent.getId(),
                enrollmentId,
                lessonId);
        student = currentStudent;
        enrollment = enrollmentService.findEnrollment(enrollmentId);
        StudentViewSupport.requireOwnedEnrollment(enrollment, currentStudent);
        lesson = lessonService.findLesson(lessonId);
        StudentViewSupport.requireLessonFromEnrollment(lesson, enrollment);
        completedLessonIds = enrollmentService.listCompletedLessonIds(enrollment.getId());
        studentSubmissions = submissionService.listStudentSubmissions(currentStudent.getId());

        // One access decision drives the message, the complete button and every task's answer
        // field and submit button.
        boolean accessOpen = enrollmentService.canStudentChangeProgress(enrollment);
        courseTitle.setText(StudentViewSupport.courseTitle(enrollment.getCourse()));
        // Replaces the initial "/student" link with the page of this enrollment's course.
        courseLink.setHref("/student/courses/" + enrollment.getId());
        accessMessage.setText(StudentViewSupport.accessMessage(enrollment, accessOpen));
        lessonTitle.setText(StudentViewSupport.lessonTitle(lesson));
        lessonText.setText(lesson.getTextContent());
        // For example, with access open and completed ids {3, 5}, lesson 7 enables the button.
        // After it is marked, the reload finds 7 in the set and disables it.
        completeButton.setEnabled(accessOpen && !completedLessonIds.contains(lesson.getId()));
        renderMaterials(lessonService.listLessonMaterials(lesson.getId()));
        renderTasks(taskService.findTasksByLesson(lesson.getId()), accessOpen);

        log.debug(
                "Loaded student lesson view studentId={} enrollmentId={} lessonId={} accessOpen={} completedLessonCount={} submissionCount={}",
                currentStudent.getId(),
                enrollment.getId(),
                lesson.getId(),
                accessOpen,
                completedLessonIds.size(),
                studentSubmissions.size());
    }

    /**
     * The null checks only keep the log line from failing. The action itself runs with the loaded
     * fields.
     */
    private void completeLesson() {
        log.debug(
                "Completing lesson from UI enrollmentId={} lessonId={} studentId={}",
                enrollment == null ? null : enrollment.getId(),
                lesson == null ? null : lesson.getId(),
                student == null ? null : student.getId());
        // The reload is in the same action as the mark, so it runs only if marking returns without
        // throwing. It then re-reads completed ids and disables the button.
        UiNotifications.runWithBusinessNotifications(() -> {
            enrollmentService.markLessonCompleted(enrollment.getId(), lesson.getId());
            loadLesson(enrollment.getId(), lesson.getId(), student);
        });
    }

    /**
     * removeAll comes first so a reload replaces the links instead of appending a second copy. An
     * empty list shows a placeholder paragraph instead.
     */
    private void renderMaterials(List<FileMaterial> materials) {
        materialsLayout.removeAll();
        log.debug("Rendering lesson materials count={}", materials.size());
        if (materials.isEmpty()) {
            materialsLayout.add(new Paragraph("Материалов пока нет."));
            return;
        }
        materials.stream().map(this::materialLink).forEach(materialsLayout::add);
    }

    private Component materialLink(FileMaterial material) {
        Anchor link = new Anchor("/materials/" + material.getId() + "/download", StudentViewSupport.materialLabel(material));
        // The download attribute makes the browser save the file from /materials/{id}/download
        // rather than open it as a page.
        link.getElement().setAttribute("download", true);
        return link;
    }

    /**
     * Cleared before each render for the same reason as the materials. Every block gets the same
     * access flag.
     */
    private void renderTasks(List<Task> tasks, boolean accessOpen) {
        tasksLayout.removeAll();
        log.debug("Rendering lesson tasks count={} accessOpen={}", tasks.size(), accessOpen);
        if (tasks.isEmpty()) {
            tasksLayout.add(new Paragraph("Заданий пока нет."));
            return;
        }
        tasks.stream().map(task -> taskBlock(task, accessOpen)).forEach(tasksLayout::add);
    }

    /**
     * Each block builds its own TextArea, and its submit listener captures that field, so an
     * answer is read only from its own task's input.
     */
    private Component taskBlock(Task task, boolean accessOpen) {
        H3 title = new H3(task.getTitle());
        Paragraph type = new Paragraph(StudentViewSupport.taskTypeLabel(task.getType()));
        Paragraph description = new Paragraph(task.getDescription());
        // Shows the first matching entry in studentSubmissions, or the no-answers text when the
        // student has none for this task.
        Paragraph latestResult = new Paragraph(StudentViewSupport.latestSubmissionLabel(
                StudentViewSupport.latestSubmissionForTask(studentSubmissions, task)));

        TextArea answerField = new TextArea("Ответ");
        answerField.setWidthFull();
        answerField.setEnabled(accessOpen);

        Button submitButton = new Button("Отправить ответ", event -> submitAnswer(task, answerField));
        submitButton.setEnabled(accessOpen);

        VerticalLayout block = new VerticalLayout(title, type, description, latestResult, answerField, submitButton);
        block.setPadding(false);
        block.setSpacing(true);
        return block;
    }

    private void submitAnswer(Task task, TextArea answerField) {
        // Logs only the answer length, counting a null value as 0, so the answer text itself is
        // not written to the log.
        log.debug(
                "Submitting answer from UI taskId={} studentId={} answerLength={}",
                task.getId(),
                student == null ? null : student.getId(),
                answerField.getValue() == null ? 0 : answerField.getValue().length());
        // Submit, clear and reload run in order in one action. A failing submit skips both, so the
        // typed answer stays in the field.
        UiNotifications.runWithBusinessNotifications(() -> {
            submissionService.submitAnswer(task.getId(), student.getId(), new SubmissionForm(answerField.getValue()));
            answerField.clear();
            // The reload rebuilds every task block, so the new submission shows in this task's
            // result line.
            loadLesson(enrollment.getId(), lesson.getId(), student);
        });
    }

    /**
     * Only the materials, the tasks and the button are reset. The headings and messages keep their
     * current text.
     */
    private void clearDynamicContent() {
        log.debug("Clearing student lesson dynamic content");
        materialsLayout.removeAll();
        tasksLayout.removeAll();
        completeButton.setEnabled(false);
    }
}
