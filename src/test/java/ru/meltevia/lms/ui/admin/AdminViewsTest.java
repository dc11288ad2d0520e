/*
 * Drives each admin page the way a user would: a test signs in as an administrator, builds the
 * view with services from the context, finds inputs and buttons by their Russian labels, types
 * values and clicks. It then checks the outcome in up to three places: the view's own grids, the
 * stored entities read back through services or repositories, and the audit events written for the
 * affected id. The enrollment test changes a platform setting and removes it again in a finally
 * block.
 */
package ru.meltevia.lms.ui.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.CourseStatus;
import ru.meltevia.lms.course.FileMaterial;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.course.TaskType;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.files.FileUpload;
import ru.meltevia.lms.settings.PlatformSettingRepository;
import ru.meltevia.lms.settings.PlatformSettingsService;
import ru.meltevia.lms.submission.ReviewStatus;
import ru.meltevia.lms.submission.Submission;
import ru.meltevia.lms.submission.SubmissionForm;
import ru.meltevia.lms.submission.SubmissionService;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserStatus;

/**
 * The admin pages, built with the beans from the context: fill their fields, press their buttons,
 * read their grids; row buttons are reached through the service calls they make.
 */
class AdminViewsTest extends LmsTestSupport {

    @Autowired private SubmissionService submissionService;
    @Autowired private PlatformSettingsService platformSettingsService;
    @Autowired private PlatformSettingRepository platformSettingRepository;

    @Test
    void dashboardLinksToTheAdminPages() {
        // The anchors are grandchildren of the dashboard, so the stream flattens one level of
        // children before keeping the Anchor components and reading their targets; containsExactly
        // also fixes their order.
        List<String> links = new AdminDashboardView().getChildren().flatMap(child -> child.getChildren())
                .filter(Anchor.class::isInstance).map(anchor -> ((Anchor) anchor).getHref()).toList();
        assertThat(links).containsExactly("/admin/students", "/admin/courses", "/admin/lessons", "/admin/enrollments",
                "/admin/submissions", "/admin/settings");
    }

    @Test
    void studentsAreCreatedBlockedAndActivated() {
        signIn(admin());
        StudentListView view = new StudentListView(userService);
        // A fresh address, so the creation is not refused as a duplicate, and the same value
        // serves below as the known duplicate.
        String email = unique("new") + "@example.com";
        find(view, TextField.class, "ФИО").setValue("Иван Петров");
        // Typed padded and upper-cased; the lookup below expects the stored email to equal the
        // plain value, so the input is trimmed and the case change undone before saving.
        find(view, TextField.class, "Email").setValue(" " + email.toUpperCase() + " ");
        find(view, PasswordField.class, "Пароль").setValue("secret");
        find(view, Button.class, "Создать ученика").click();

        User student = userRepository.findByEmailIgnoreCase(email).orElseThrow();
        assertThat(student.getEmail()).isEqualTo(email);
        assertThat(AdminViewsTest.<User>items(all(view, Grid.class).getFirst())).extracting(User::getId).contains(student.getId());
        assertThat(auditEvents(AuditAction.STUDENT_CREATED, student.getId())).hasSize(1);

        // First an email that is already taken, then one without an at sign; each must be refused,
        // and the check relies on the edit form keeping the typed value in its field after a
        // refused create.
        for (String refused : new String[] {email, "no-at-sign"}) {
            StudentEditView form = new StudentEditView(userService);
            find(form, TextField.class, "ФИО").setValue("Дубль");
            find(form, TextField.class, "Email").setValue(refused);
            find(form, PasswordField.class, "Пароль").setValue("secret");
            find(form, Button.class, "Создать").click();
            assertThat(find(form, TextField.class, "Email").getValue()).isEqualTo(refused);
        }

        // Blocking and re-activating go through the service; the block leaves exactly one
        // STUDENT_BLOCKED event for this student.
        assertThat(userService.blockStudent(student.getId()).getStatus()).isEqualTo(UserStatus.BLOCKED);
        assertThat(userService.activateStudent(student.getId()).getStatus()).isEqualTo(UserStatus.ACTIVE);
        assertThat(auditEvents(AuditAction.STUDENT_BLOCKED, student.getId())).hasSize(1);
    }

    @Test
    void coursesAreCreatedAsDraftsSearchedPublishedArchivedAndEdited() {
        signIn(admin());
        CourseListView list = new CourseListView(courseService);
        String title = unique("Основы Java ");
        find(list, TextField.class, "Название").setValue(title);
        find(list, TextArea.class, "Описание").setValue("Курс по Java");
        find(list, Button.class, "Создать курс").click();
        // The query is padded and lower-cased and must still find exactly this course, so the
        // search trims it and ignores case.
        find(list, TextField.class, "Поиск").setValue(" " + title.toLowerCase() + " ");
        find(list, Button.class, "Найти").click();

        List<Course> found = items(all(list, Grid.class).getFirst());
        assertThat(found).singleElement().satisfies(course -> {
            assertThat(course.getTitle()).isEqualTo(title);
            assertThat(course.getStatus()).isEqualTo(CourseStatus.DRAFT);
        });
        Long courseId = found.getFirst().getId();
        assertThat(courseService.publishCourse(courseId).getStatus()).isEqualTo(CourseStatus.PUBLISHED);
        assertThat(courseService.archiveCourse(courseId).getStatus()).isEqualTo(CourseStatus.ARCHIVED);

        CourseEditView edit = new CourseEditView(courseService);
        // Picking the course by id loads it into the form, which the description check confirms
        // before the title is changed.
        choose(find(edit, ComboBox.class, "Курс"), courseId);
        assertThat(find(edit, TextArea.class, "Описание").getValue()).isEqualTo("Курс по Java");
        find(edit, TextField.class, "Название").setValue(title + " 2");
        find(edit, Button.class, "Сохранить").click();

        Course edited = courseService.findCourse(courseId);
        assertThat(edited.getTitle()).isEqualTo(title + " 2");
        assertThat(edited.getStatus()).isEqualTo(CourseStatus.ARCHIVED);
        // Saving changes only the title and keeps the archived status; exactly one COURSE_UPDATED
        // event means the earlier publish and archive were not logged under that action.
        assertThat(auditEvents(AuditAction.COURSE_UPDATED, courseId)).hasSize(1);
    }

    @Test
    void lessonsMaterialsAndTasksAreAddedToTheChosenCourse() {
        signIn(admin());
        Course course = createCourse();
        LessonEditView view = new LessonEditView(courseService, lessonService, taskService, 1024);
        choose(find(view, ComboBox.class, "Курс"), course.getId());
        find(view, TextField.class, "Название урока").setValue("Введение");
        find(view, TextArea.class, "Текст урока").setValue("Текст");
        find(view, IntegerField.class, "Позиция").setValue(0);
        find(view, Button.class, "Создать урок").click();
        find(view, IntegerField.class, "Позиция").setValue(2);
        find(view, Button.class, "Создать урок").click();

        Grid<Lesson> lessons = all(view, Grid.class).get(0);
        // Only one lesson, at position 2, is listed: the first click with position 0 added
        // nothing, and the second click, with title and text still filled, created the lesson.
        assertThat(AdminViewsTest.<Lesson>items(lessons)).extracting(Lesson::getPosition).containsExactly(2);
        // Selecting the lesson chooses where the task from the fields below is created.
        lessons.asSingleSelect().setValue(AdminViewsTest.<Lesson>items(lessons).getFirst());
        find(view, TextField.class, "Название задания").setValue("Столица");
        find(view, TextArea.class, "Описание задания").setValue("Столица Франции?");
        find(view, ComboBox.class, "Тип").setValue(TaskType.PASS_FAIL_TEST);
        // Two accepted answers, one per line, stored as a single string.
        find(view, TextArea.class, "Допустимые ответы").setValue("Париж\nParis");
        find(view, Button.class, "Создать задание").click();

        // The tasks of the selected lesson are in the view's third grid.
        List<Task> tasks = items(all(view, Grid.class).get(2));
        assertThat(tasks).singleElement().satisfies(task -> {
            assertThat(task.getType()).isEqualTo(TaskType.PASS_FAIL_TEST);
            assertThat(task.getExpectedAnswer()).isEqualTo("Париж\nParis");
            // Case sensitivity was never set in the form, so it stays off.
            assertThat(task.isCaseSensitive()).isFalse();
        });

        Lesson lesson = AdminViewsTest.<Lesson>items(lessons).getFirst();
        // The upload goes straight to the service with a declared size of 3 matching the three
        // bytes in the stream; the stored size, the material list and one audit event are then
        // checked.
        FileMaterial material = lessonService.addUploadedFileMaterial(lesson.getId(),
                new FileUpload("notes.txt", "text/plain", 3, new ByteArrayInputStream(new byte[] {1, 2, 3})));
        assertThat(lessonService.listLessonMaterials(lesson.getId())).extracting(FileMaterial::getId)
                .containsExactly(material.getId());
        assertThat(material.getSizeBytes()).isEqualTo(3);
        assertThat(auditEvents(AuditAction.FILE_MATERIAL_ADDED, material.getId())).hasSize(1);
    }

    @Test
    void enrollmentsTakeTheDefaultDaysFromSettingsAndAreExtended() {
        signIn(admin());
        User student = createStudent();
        Course course = createCourse();
        // Set before the view is built, because the access days field already shows 7 right after
        // construction.
        platformSettingsService.setDefaultAccessDays(7);
        try {
            EnrollmentView view = new EnrollmentView(userService, courseService, enrollmentService, platformSettingsService);
            assertThat(find(view, IntegerField.class, "Дней доступа").getValue()).isEqualTo(7);
            choose(find(view, ComboBox.class, "Ученик"), student.getId());
            choose(find(view, ComboBox.class, "Курс"), course.getId());
            find(view, Button.class, "Назначить").click();
            // The second click for the same student and course must not add another enrollment:
            // the grid below holds one.
            find(view, Button.class, "Назначить").click();

            Grid<Enrollment> grid = all(view, Grid.class).getFirst();
            List<Enrollment> enrollments = items(grid);
            assertThat(enrollments).singleElement()
                    .satisfies(item -> assertThat(item.getEndsAt()).isEqualTo(LocalDate.now().plusDays(7)));
            grid.asSingleSelect().setValue(enrollments.getFirst());
            find(view, Button.class, "Продлить доступ").click();
            // After the extension the stored end date is one day later than before, today plus
            // eight.
            assertThat(enrollmentService.findEnrollment(enrollments.getFirst().getId()).getEndsAt())
                    .isEqualTo(LocalDate.now().plusDays(8));
        } finally {
            // Every stored setting is deleted here, even when an assertion fails, so the seven-day
            // default does not stay in effect for later tests.
            platformSettingRepository.deleteAll();
        }
    }

    @Test
    void pendingAnswersAreListedOldestFirstAndReviewed() {
        User student = createStudent();
        Course course = createCourse();
        enroll(student, course);
        Task task = createTask(course, TaskType.TEXT_ASSIGNMENT);
        Submission older = submissionService.submitAnswer(task.getId(), student.getId(), new SubmissionForm("Первый"));
        Submission newer = submissionService.submitAnswer(task.getId(), student.getId(), new SubmissionForm("Второй"));
        signIn(admin());

        SubmissionReviewView view = new SubmissionReviewView(submissionService);
        Grid<Submission> grid = all(view, Grid.class).getFirst();
        List<Long> pending = AdminViewsTest.<Submission>items(grid).stream().map(Submission::getId).toList();
        // Other pending answers may sit in the grid too, so only the relative order is checked:
        // the older answer comes before the newer one.
        assertThat(pending).containsSubsequence(older.getId(), newer.getId());
        // The pending id list has the grid's order, so its index of the older answer picks that
        // item from the grid.
        grid.asSingleSelect().setValue(AdminViewsTest.<Submission>items(grid).get(pending.indexOf(older.getId())));
        find(view, IntegerField.class, "Оценка").setValue(90);
        find(view, TextArea.class, "Комментарий").setValue("Отлично");
        find(view, Button.class, "Сохранить проверку").click();

        // Once saved, the reviewed answer drops out of the pending grid.
        assertThat(AdminViewsTest.<Submission>items(grid)).extracting(Submission::getId).doesNotContain(older.getId());
        // The newer answer is still pending, so the reviewed last item is the older one: the
        // student's list ends with the older submission.
        Submission reviewed = submissionService.listStudentSubmissions(student.getId()).getLast();
        assertThat(reviewed.getReviewStatus()).isEqualTo(ReviewStatus.REVIEWED);
        assertThat(reviewed.getScore()).isEqualTo(90);
        assertThat(reviewed.getComment()).isEqualTo("Отлично");
    }
}
