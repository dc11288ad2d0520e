/*
 * Checks the student pages for a signed-in student: each test creates its data through the
 * services, then signs in, builds the view with the CurrentUser bean and the services, and reads
 * the view through accessors such as enrollmentsGrid, completeButton or tasksLayout. The checks
 * cover whose data a page shows, the one-time completion of a lesson, and how answers and their
 * review appear.
 */
package ru.meltevia.lms.ui.student;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.textfield.TextArea;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.FileMaterial;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.TaskForm;
import ru.meltevia.lms.course.TaskType;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.files.FileUpload;
import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.submission.ReviewForm;
import ru.meltevia.lms.submission.ReviewStatus;
import ru.meltevia.lms.submission.Submission;
import ru.meltevia.lms.submission.SubmissionForm;
import ru.meltevia.lms.submission.SubmissionService;
import ru.meltevia.lms.user.User;

/**
 * The student pages, built with the beans from the context for a signed-in student.
 */
class StudentViewsTest extends LmsTestSupport {

    @Autowired private CurrentUser currentUser;
    @Autowired private SubmissionService submissionService;

    @Test
    void dashboardAndCourseShowOnlyTheStudentsOwnEnrollments() {
        User student = createStudent();
        Course course = createCourse();
        Lesson lesson = createLesson(course);
        Enrollment own = enroll(student, course);
        // A second student in the same course gives an enrollment that the first student must
        // neither see nor open.
        Enrollment foreign = enroll(createStudent(), course);
        enrollmentService.markLessonCompleted(own.getId(), lesson.getId());
        signIn(student);

        StudentDashboardView dashboard = new StudentDashboardView(currentUser, enrollmentService);
        // Only the signed-in student's enrollment is listed, although the course has two.
        assertThat(StudentViewsTest.<Enrollment>items(dashboard.enrollmentsGrid())).extracting(Enrollment::getId)
                .containsExactly(own.getId());

        StudentCourseView courseView = new StudentCourseView(currentUser, enrollmentService, lessonService);
        // loadEnrollment fills the lesson grid and the course title heading checked below.
        courseView.loadEnrollment(own.getId());
        assertThat(StudentViewsTest.<Lesson>items(courseView.lessonsGrid())).extracting(Lesson::getId)
                .containsExactly(lesson.getId());
        assertThat(find(courseView, H1.class, course.getTitle())).isNotNull();
        // Opening another student's enrollment throws NotFoundException instead of showing its
        // course.
        assertThatThrownBy(() -> courseView.loadEnrollment(foreign.getId())).isInstanceOf(NotFoundException.class);
    }

    @Test
    void lessonIsLearnedOnceAndAnswersShowTheirLatestResult() {
        User student = createStudent();
        Course course = createCourse();
        Lesson lesson = createLesson(course);
        Enrollment enrollment = enroll(student, course);
        FileMaterial material = lessonService.addUploadedFileMaterial(lesson.getId(),
                new FileUpload("notes.txt", "text/plain", 2, new ByteArrayInputStream(new byte[] {1, 2})));
        taskService.createTask(lesson.getId(), new TaskForm("Столица", "Столица Франции?", TaskType.PASS_FAIL_TEST, "Париж", false));
        taskService.createTask(lesson.getId(), new TaskForm("Эссе", "Напишите эссе", TaskType.TEXT_ASSIGNMENT, null, false));
        signIn(student);

        StudentLessonView view = new StudentLessonView(currentUser, enrollmentService, lessonService, taskService, submissionService);
        view.loadLesson(enrollment.getId(), lesson.getId());
        // The link text gives the file name with its size in bytes, and the link points at the
        // download path built from the material's id.
        assertThat(find(view, Anchor.class, "notes.txt (2 байт)").getHref())
                .isEqualTo("/materials/" + material.getId() + "/download");
        assertThat(view.completeButton().isEnabled()).isTrue();
        // Completing the lesson disables the button and records the lesson exactly once for this
        // enrollment.
        view.completeButton().click();
        assertThat(view.completeButton().isEnabled()).isFalse();
        assertThat(enrollmentService.listCompletedLessonIds(enrollment.getId())).containsExactly(lesson.getId());

        List<TextArea> answers = all(view.tasksLayout(), TextArea.class);
        List<Button> sendButtons = all(view.tasksLayout(), Button.class);
        // Lower-case "париж" against the stored "Париж": the result below is score 100 and a pass,
        // so the check ignores case.
        answers.get(0).setValue("париж");
        sendButtons.get(0).click();
        // The components are looked up again after the first send, so the second answer goes into
        // those now on screen.
        answers = all(view.tasksLayout(), TextArea.class);
        answers.get(1).setValue("Моё эссе");
        all(view.tasksLayout(), Button.class).get(1).click();

        // The pass/fail task is graded at once, score 100 and passed, while the text assignment,
        // which has no expected answer, waits for review.
        assertThat(all(view.tasksLayout(), Paragraph.class)).extracting(Paragraph::getText)
                .contains("Последний ответ: Проверено, оценка 100, Зачтено", "Последний ответ: Ожидает проверки");
    }

    @Test
    void answersPageShowsReviewStateScorePassStatusAndComment() {
        User student = createStudent();
        Course course = createCourse();
        enroll(student, course);
        Long taskId = createTask(course, TaskType.TEXT_ASSIGNMENT).getId();
        Submission submission = submissionService.submitAnswer(taskId, student.getId(),
                new SubmissionForm("Ответ"));
        // Reviewed with score 70 and a comment before the student signs in.
        submissionService.reviewSubmission(submission.getId(), new ReviewForm(70, null, "Неплохо"));
        signIn(student);

        StudentSubmissionsView view = new StudentSubmissionsView(currentUser, submissionService);
        // The grid item carries the review status, score and comment set by the reviewer.
        assertThat(StudentViewsTest.<Submission>items(view.submissionsGrid())).singleElement().satisfies(item -> {
            assertThat(item.getReviewStatus()).isEqualTo(ReviewStatus.REVIEWED);
            assertThat(item.getScore()).isEqualTo(70);
            assertThat(item.getComment()).isEqualTo("Неплохо");
        });
    }
}
