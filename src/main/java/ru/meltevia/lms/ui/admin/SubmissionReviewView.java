/*
 * Lets an admin grade submissions that SubmissionService reports as pending. Selecting a grid row
 * stores that submission in selectedSubmission and clears the review inputs. The save button sends
 * the score, pass status and comment for the stored submission, then drops the selection, reloads
 * the pending list and clears the inputs. A save therefore needs a prior row selection, and the
 * whole save runs inside UiNotifications.runWithBusinessNotifications.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import ru.meltevia.lms.submission.PassStatus;
import ru.meltevia.lms.submission.ReviewForm;
import ru.meltevia.lms.submission.Submission;
import ru.meltevia.lms.submission.SubmissionService;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;

@Route(value = "admin/submissions", layout = MainLayout.class)
@PageTitle("Проверка работ")
@RolesAllowed("ADMIN")
public class SubmissionReviewView extends VerticalLayout {

    private final transient SubmissionService submissionService;
    private final Grid<Submission> submissionsGrid = new Grid<>(Submission.class, false);
    private final IntegerField scoreField = new IntegerField("Оценка");
    private final ComboBox<PassStatus> passStatusSelect = new ComboBox<>("Зачет");
    private final TextArea commentField = new TextArea("Комментарий");
    /**
     * This holds the submission being reviewed. It is null until a row is selected, and it becomes
     * null again after each successful save or when the row is deselected.
     */
    private Submission selectedSubmission;

    public SubmissionReviewView(SubmissionService submissionService) {
        this.submissionService = submissionService;

        setPadding(true);
        setSpacing(true);

        configureGrid();
        // These set the score field's bounds to 0 through 100, with step buttons to move between
        // values.
        scoreField.setMin(0);
        scoreField.setMax(100);
        scoreField.setStepButtonsVisible(true);

        // The pass-status choices are every PassStatus constant. If nothing is chosen, the value
        // passed on is null.
        passStatusSelect.setItems(PassStatus.values());
        Button reviewButton = new Button("Сохранить проверку", event -> reviewSubmission());
        FormLayout reviewForm = new FormLayout(scoreField, passStatusSelect, commentField, reviewButton);
        reviewForm.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1), new FormLayout.ResponsiveStep("640px", 4));

        add(new H1("Проверка работ"), submissionsGrid, reviewForm);
        refreshSubmissions();
    }

    private void configureGrid() {
        submissionsGrid.addColumn(submission -> AdminViewSupport.studentLabel(submission.getStudent()))
                .setHeader("Ученик")
                .setAutoWidth(true);
        // The course is reached through the task's lesson, so each row needs a task with a lesson
        // and a course to render this column.
        submissionsGrid.addColumn(submission -> AdminViewSupport.courseLabel(submission.getTask().getLesson().getCourse()))
                .setHeader("Курс")
                .setAutoWidth(true);
        submissionsGrid.addColumn(submission -> AdminViewSupport.taskLabel(submission.getTask()))
                .setHeader("Задание")
                .setAutoWidth(true);
        submissionsGrid.addColumn(Submission::getAnswer).setHeader("Ответ").setFlexGrow(1);
        submissionsGrid.addColumn(Submission::getSubmittedAt).setHeader("Отправлено").setAutoWidth(true);
        // Deselecting a row in single-select mode delivers null, which clears selectedSubmission
        // and the review inputs.
        submissionsGrid.asSingleSelect().addValueChangeListener(event -> selectSubmission(event.getValue()));
    }

    private void refreshSubmissions() {
        submissionsGrid.setItems(submissionService.listPendingSubmissions());
    }

    private void selectSubmission(Submission submission) {
        // Switching rows empties the inputs, so values typed for one submission are never carried
        // over to another.
        selectedSubmission = submission;
        scoreField.clear();
        passStatusSelect.clear();
        commentField.clear();
    }

    private void reviewSubmission() {
        UiNotifications.runWithBusinessNotifications(() -> {
            // The selection is passed through AdminViewSupport.requireValue before use, so the
            // save does not go ahead with an unchecked null selection.
            Submission submission = AdminViewSupport.requireValue(selectedSubmission, "Submission");
            submissionService.reviewSubmission(submission.getId(), new ReviewForm(
                    scoreField.getValue(),
                    passStatusSelect.getValue(),
                    commentField.getValue()
            ));
            // The selection is dropped first and the list reloaded before the inputs are cleared.
            // A failed review call skips all of this, keeping both the selection and the typed
            // values.
            selectedSubmission = null;
            refreshSubmissions();
            scoreField.clear();
            passStatusSelect.clear();
            commentField.clear();
        });
    }
}
