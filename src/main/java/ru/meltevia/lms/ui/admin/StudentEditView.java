/*
 * Provides an admin-only page for creating a student account from a full-name, email and password
 * form. Pressing the button builds a CreateStudentForm from the current field values and passes it
 * to UserService inside UiNotifications.runWithBusinessNotifications. The fields are emptied only
 * after the service call returns.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;
import ru.meltevia.lms.user.CreateStudentForm;
import ru.meltevia.lms.user.UserService;

@Route(value = "admin/students/new", layout = MainLayout.class)
@PageTitle("Новый ученик")
@RolesAllowed("ADMIN")
public class StudentEditView extends VerticalLayout {

    /**
     * Marked transient, so the service reference is left out when the view object is serialized.
     * It is set once in the constructor.
     */
    private final transient UserService userService;
    private final TextField fullNameField = new TextField("ФИО");
    private final TextField emailField = new TextField("Email");
    private final PasswordField passwordField = new PasswordField("Пароль");

    public StudentEditView(UserService userService) {
        this.userService = userService;

        setPadding(true);
        setSpacing(true);

        Button saveButton = new Button("Создать", event -> createStudent());

        FormLayout form = new FormLayout(fullNameField, emailField, passwordField, saveButton);
        // The form uses one column from zero width and two columns from 640px up, so the three
        // fields and the button sit in two rows of two on wide screens.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1), new FormLayout.ResponsiveStep("640px", 2));

        add(new H1("Новый ученик"), form);
    }

    private void createStudent() {
        UiNotifications.runWithBusinessNotifications(() -> {
            // The values are read at click time and passed as they are, without checks in the
            // view.
            userService.createStudent(new CreateStudentForm(
                    fullNameField.getValue(),
                    emailField.getValue(),
                    passwordField.getValue()
            ));
            // If createStudent throws, execution never reaches these lines, so the user keeps the
            // typed values to correct and resubmit.
            fullNameField.clear();
            emailField.clear();
            passwordField.clear();
        });
    }
}
