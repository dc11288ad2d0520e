/*
 * Admin page at "admin/courses/edit" for changing an existing course's title and description.
 * Choosing a course copies its fields into the text fields. Saving sends them to
 * CourseService.updateCourse inside runWithBusinessNotifications, then reloads the course list and
 * clears the selection. Clearing the selection fires the value-change listener with null, which
 * empties the fields again.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.CourseForm;
import ru.meltevia.lms.course.CourseService;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;

@Route(value = "admin/courses/edit", layout = MainLayout.class)
@PageTitle("Редактирование курса")
@RolesAllowed("ADMIN")
public class CourseEditView extends VerticalLayout {

    private final transient CourseService courseService;
    private final ComboBox<Course> courseSelect = new ComboBox<>("Курс");
    private final TextField titleField = new TextField("Название");
    private final TextArea descriptionField = new TextArea("Описание");

    public CourseEditView(CourseService courseService) {
        this.courseService = courseService;

        setPadding(true);
        setSpacing(true);

        courseSelect.setItemLabelGenerator(AdminViewSupport::courseLabel);
        // This also fires when the code clears the selection, so a null value must reset the
        // fields instead of reading a course.
        courseSelect.addValueChangeListener(event -> loadCourse(event.getValue()));

        Button saveButton = new Button("Сохранить", event -> updateCourse());

        FormLayout form = new FormLayout(courseSelect, titleField, descriptionField, saveButton);
        // One column at any width, and two columns from 640px upward.
        form.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 2)
        );

        add(new H1("Редактирование курса"), form);
        // Fills the selector once at construction; later reloads happen only after a successful
        // save.
        refreshCourses();
    }

    private void loadCourse(Course course) {
        if (course == null) {
            titleField.clear();
            descriptionField.clear();
            return;
        }
        titleField.setValue(course.getTitle());
        descriptionField.setValue(course.getDescription());
    }

    private void updateCourse() {
        UiNotifications.runWithBusinessNotifications(() -> {
            // With nothing selected this throws "Course is required", and the wrapper turns it
            // into a notification instead of an error page.
            Course course = AdminViewSupport.requireValue(courseSelect.getValue(), "Course");
            courseService.updateCourse(course.getId(), new CourseForm(
                    titleField.getValue(),
                    descriptionField.getValue()
            ));
            // Reloads the items so the selector labels show the saved title; if updateCourse
            // throws, these steps are skipped and the form keeps what the user typed.
            refreshCourses();
            courseSelect.clear();
        });
    }

    private void refreshCourses() {
        courseSelect.setItems(courseService.listCourses());
    }
}
