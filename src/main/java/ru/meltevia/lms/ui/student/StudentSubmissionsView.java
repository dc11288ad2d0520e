/*
 * Lists every submission of the signed-in student in a grid, one row each, showing course, lesson,
 * task, send time, review state, score, pass state and comment. The constructor defines the
 * columns and then fills the grid once. With no signed-in user the grid is left empty. Cell text
 * comes from the shared StudentViewSupport label helpers, so labels match the lesson view.
 */
package ru.meltevia.lms.ui.student;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;

import ru.meltevia.lms.common.BaseEntity;
import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.submission.Submission;
import ru.meltevia.lms.submission.SubmissionService;
import ru.meltevia.lms.ui.MainLayout;

@Route(value = "student/submissions", layout = MainLayout.class)
@PageTitle("Мои ответы")
@RolesAllowed("STUDENT")
public class StudentSubmissionsView extends VerticalLayout {
    private final transient CurrentUser currentUser;
    private final transient SubmissionService submissionService;
    /**
     * The false argument turns off automatic columns, so only the columns added in configureGrid
     * appear.
     */
    private final Grid<Submission> submissionsGrid = new Grid<>(Submission.class, false);

    public StudentSubmissionsView(CurrentUser currentUser, SubmissionService submissionService) {
        this.currentUser = currentUser;
        this.submissionService = submissionService;

        setPadding(true);
        setSpacing(true);
        setWidthFull();

        configureGrid();
        add(new H1("Мои ответы"), submissionsGrid);
        refreshSubmissions();
    }

    Grid<Submission> submissionsGrid() {
        return submissionsGrid;
    }

    private void configureGrid() {
        // Course and lesson cells go from the submission through its task to the lesson and
        // course. courseTitle and lessonTitle turn a null course or lesson into an empty cell.
        submissionsGrid.addColumn(submission -> StudentViewSupport.courseTitle(submission.getTask().getLesson().getCourse()))
                .setHeader("Курс")
                .setAutoWidth(true);
        submissionsGrid.addColumn(submission -> StudentViewSupport.lessonTitle(submission.getTask().getLesson()))
                .setHeader("Урок")
                .setAutoWidth(true);
        submissionsGrid.addColumn(submission -> submission.getTask().getTitle())
                .setHeader("Задание")
                .setAutoWidth(true);
        submissionsGrid.addColumn(Submission::getSubmittedAt)
                .setHeader("Отправлено")
                .setAutoWidth(true);
        submissionsGrid.addColumn(submission -> StudentViewSupport.reviewStatusLabel(submission.getReviewStatus()))
                .setHeader("Проверка")
                .setAutoWidth(true);
        // scoreLabel, passStatusLabel and commentLabel turn nulls into empty text, so ungraded
        // rows show blank cells rather than "null".
        submissionsGrid.addColumn(submission -> StudentViewSupport.scoreLabel(submission.getScore()))
                .setHeader("Оценка")
                .setAutoWidth(true);
        submissionsGrid.addColumn(submission -> StudentViewSupport.passStatusLabel(submission.getPassStatus()))
                .setHeader("Зачет")
                .setAutoWidth(true);
        // Only the comment column grows to take the spare width. The others size to their content.
        submissionsGrid.addColumn(submission -> StudentViewSupport.commentLabel(submission.getComment()))
                .setHeader("Комментарий")
                .setFlexGrow(1);
        submissionsGrid.setWidthFull();
    }

    /**
     * Items are set once from the constructor, so new answers appear only when the view is built
     * again.
     */
    private void refreshSubmissions() {
        currentUser
                .get()
                .map(BaseEntity::getId)
                .ifPresentOrElse(
                        studentId -> submissionsGrid.setItems(submissionService.listStudentSubmissions(studentId)),
                        () -> submissionsGrid.setItems(List.of()));
    }
}
