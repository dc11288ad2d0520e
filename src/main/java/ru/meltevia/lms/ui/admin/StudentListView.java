/*
 * Shows an admin-only table of students, with a form above it for creating a new student. A status
 * action column lets the admin block or activate each student. Each action goes through
 * UserService inside UiNotifications.runWithBusinessNotifications. After a successful call the
 * grid is reloaded from listStudents, so the table always reflects the service's data, not local
 * edits. Creation, blocking and activation all share that one reload method.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;
import ru.meltevia.lms.user.CreateStudentForm;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserService;
import ru.meltevia.lms.user.UserStatus;

@Route(value = "admin/students", layout = MainLayout.class)
@PageTitle("Ученики")
@RolesAllowed("ADMIN")
public class StudentListView extends VerticalLayout {

    private final transient UserService userService;
    /**
     * With false, the grid creates no columns from the User bean properties. Only the columns
     * added in configureGrid appear.
     */
    private final Grid<User> studentsGrid = new Grid<>(User.class, false);
    private final TextField fullNameField = new TextField("ФИО");
    private final TextField emailField = new TextField("Email");
    private final PasswordField passwordField = new PasswordField("Пароль");

    public StudentListView(UserService userService) {
        this.userService = userService;

        setPadding(true);
        setSpacing(true);

        configureGrid();
        Button createButton = new Button("Создать ученика", event -> createStudent());
        FormLayout createForm = new FormLayout(fullNameField, emailField, passwordField, createButton);
        // At 640px and wider the form has four columns, so the three fields and the create button
        // fit on a single row. Below that width they stack one per row.
        createForm.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1), new FormLayout.ResponsiveStep("640px", 4));

        add(new H1("Ученики"), createForm, studentsGrid);
        // The grid is filled once during construction. It then reloads only after a successful
        // action in this view.
        refreshStudents();
    }

    private void configureGrid() {
        studentsGrid.addColumn(User::getFullName).setHeader("ФИО").setAutoWidth(true);
        studentsGrid.addColumn(User::getEmail).setHeader("Email").setAutoWidth(true);
        studentsGrid.addColumn(User::getStatus).setHeader("Статус").setAutoWidth(true);
        // The component column calls statusActions for each rendered row, creating new buttons
        // bound to that row's User.
        studentsGrid.addComponentColumn(this::statusActions)
                .setHeader("Действия")
                .setAutoWidth(true);
    }

    /**
     * Each button is disabled when the student is already in the state it would set. For example,
     * an ACTIVE student gets an enabled block button and a disabled activate button. A status that
     * is neither ACTIVE nor BLOCKED leaves both buttons enabled.
     */
    private HorizontalLayout statusActions(User student) {
        Button blockButton = new Button("Блокировать", event -> updateStudentStatus(student, false));
        blockButton.setEnabled(student.getStatus() != UserStatus.BLOCKED);

        Button activateButton = new Button("Активировать", event -> updateStudentStatus(student, true));
        activateButton.setEnabled(student.getStatus() != UserStatus.ACTIVE);

        HorizontalLayout actions = new HorizontalLayout(blockButton, activateButton);
        actions.setSpacing(true);
        return actions;
    }

    private void createStudent() {
        UiNotifications.runWithBusinessNotifications(() -> {
            userService.createStudent(new CreateStudentForm(
                    fullNameField.getValue(),
                    emailField.getValue(),
                    passwordField.getValue()
            ));
            // Clearing and refreshing come after the service call, so a failed creation leaves
            // both the inputs and the table unchanged.
            clearCreateForm();
            refreshStudents();
        });
    }

    /**
     * The active flag picks the service call, true for activateStudent and false for blockStudent.
     * Only the captured student's id is sent.
     */
    private void updateStudentStatus(User student, boolean active) {
        UiNotifications.runWithBusinessNotifications(() -> {
            if (active) {
                userService.activateStudent(student.getId());
            } else {
                userService.blockStudent(student.getId());
            }
            refreshStudents();
        });
    }

    private void clearCreateForm() {
        fullNameField.clear();
        emailField.clear();
        passwordField.clear();
    }

    private void refreshStudents() {
        // The grid's items are replaced with a fresh list on every call, so the row buttons are
        // rebuilt from the current statuses.
        studentsGrid.setItems(userService.listStudents());
    }
}
