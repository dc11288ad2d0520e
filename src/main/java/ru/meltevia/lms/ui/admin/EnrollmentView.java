/*
 * Admin page that enrolls a student in a course for a number of days and extends access for an
 * existing enrollment. The course chosen in courseSelect drives the grid: its value change
 * listener calls refreshEnrollments, which loads that course's enrollments or empties the grid
 * when no course is chosen. Selecting a grid row stores it in selectedEnrollment and presets the
 * date picker, and extendAccess reads both values and then resets them. Enrolling and extending
 * both run inside UiNotifications.runWithBusinessNotifications and reload the grid afterwards.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;

import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.CourseService;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.enrollment.EnrollmentForm;
import ru.meltevia.lms.enrollment.EnrollmentService;
import ru.meltevia.lms.settings.PlatformSettingsService;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserService;

@Route(value = "admin/enrollments", layout = MainLayout.class)
@PageTitle("Назначения")
@RolesAllowed("ADMIN")
public class EnrollmentView extends VerticalLayout {

    /**
     * The services are transient so they are left out of Java serialization of the view.
     */
    private final transient UserService userService;

    private final transient CourseService courseService;

    private final transient EnrollmentService enrollmentService;

    private final transient PlatformSettingsService platformSettingsService;

    private final ComboBox<User> studentSelect = new ComboBox<>("Ученик");
    private final ComboBox<Course> courseSelect = new ComboBox<>("Курс");
    private final IntegerField accessDaysField = new IntegerField("Дней доступа");
    private final Grid<Enrollment> enrollmentsGrid = new Grid<>(Enrollment.class, false);
    private final DatePicker newEndsAtField = new DatePicker("Новая дата окончания");

    /**
     * Row currently selected in the grid, or null; it is set by selectEnrollment and reset after a
     * successful extension.
     */
    private Enrollment selectedEnrollment;

    public EnrollmentView(
            UserService userService,
            CourseService courseService,
            EnrollmentService enrollmentService,
            PlatformSettingsService platformSettingsService
    ) {
        this.userService = userService;
        this.courseService = courseService;
        this.enrollmentService = enrollmentService;
        this.platformSettingsService = platformSettingsService;

        setPadding(true);
        setSpacing(true);

        configureSelectors();
        configureGrid();

        // Sets the field's lower bound to one day and shows step buttons that change the value by
        // one.
        accessDaysField.setMin(1);
        accessDaysField.setStepButtonsVisible(true);

        Button enrollButton = new Button("Назначить", event -> enrollStudent());
        FormLayout enrollmentForm = new FormLayout(studentSelect, courseSelect, accessDaysField, enrollButton);
        enrollmentForm.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 4)
        );

        Button extendButton = new Button("Продлить доступ", event -> extendAccess());
        HorizontalLayout extensionBar = new HorizontalLayout(newEndsAtField, extendButton);
        extensionBar.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        add(new H1("Назначения"), enrollmentForm, enrollmentsGrid, extensionBar);
        // Fills the selectors and the default days. The grid stays empty until a course is picked,
        // because only the course listener loads it.
        refreshSelectors();
    }

    private void configureSelectors() {
        studentSelect.setItemLabelGenerator(AdminViewSupport::studentLabel);
        courseSelect.setItemLabelGenerator(AdminViewSupport::courseLabel);

        // Fires on any change of the course, including clearing it, which empties the grid.
        courseSelect.addValueChangeListener(event -> refreshEnrollments());
    }

    private void configureGrid() {
        // Student and course cells use the same label functions as the two combo boxes.
        enrollmentsGrid.addColumn(item -> AdminViewSupport.studentLabel(item.getStudent()))
                .setHeader("Ученик").setAutoWidth(true);
        enrollmentsGrid.addColumn(item -> AdminViewSupport.courseLabel(item.getCourse()))
                .setHeader("Курс").setAutoWidth(true);
        enrollmentsGrid.addColumn(Enrollment::getStatus).setHeader("Статус").setAutoWidth(true);
        enrollmentsGrid.addColumn(Enrollment::getStartsAt).setHeader("Начало").setAutoWidth(true);
        enrollmentsGrid.addColumn(Enrollment::getEndsAt).setHeader("Окончание").setAutoWidth(true);
        // With single selection, picking a row passes that row here and deselecting passes null.
        enrollmentsGrid.asSingleSelect().addValueChangeListener(event -> selectEnrollment(event.getValue()));
    }

    private void refreshSelectors() {
        studentSelect.setItems(userService.listStudents());
        courseSelect.setItems(courseService.listCourses());
        // Default access days come from platform settings and replace whatever value the field
        // held.
        accessDaysField.setValue(platformSettingsService.getDefaultAccessDays());
    }

    private void refreshEnrollments() {
        Course course = courseSelect.getValue();
        if (course == null) {
            enrollmentsGrid.setItems(List.of());
            return;
        }
        enrollmentsGrid.setItems(enrollmentService.listCourseEnrollments(course.getId()));
    }

    private void selectEnrollment(Enrollment enrollment) {
        selectedEnrollment = enrollment;
        if (enrollment == null) {
            newEndsAtField.clear();
            return;
        }
        // Proposes the day after the current end date as the new end, so accepting the default
        // extends access by one day. plusDays rolls over month and year ends. The enrollment needs
        // a non-null end date here.
        newEndsAtField.setValue(enrollment.getEndsAt().plusDays(1));
    }

    private void enrollStudent() {
        UiNotifications.runWithBusinessNotifications(() -> {
            // Student, course and access days are read and checked in this order before the form
            // is built.
            User student = AdminViewSupport.requireValue(studentSelect.getValue(), "Student");
            Course course = AdminViewSupport.requireValue(courseSelect.getValue(), "Course");
            Integer accessDays = AdminViewSupport.requireValue(accessDaysField.getValue(), "Access days");
            enrollmentService.enrollStudent(new EnrollmentForm(student.getId(), course.getId(), accessDays));
            // The new enrollment uses the course in courseSelect, so this reload shows its row.
            refreshEnrollments();
        });
    }

    private void extendAccess() {
        UiNotifications.runWithBusinessNotifications(() -> {
            // Uses the stored selection rather than reading the grid again.
            Enrollment enrollment = AdminViewSupport.requireValue(selectedEnrollment, "Enrollment");
            enrollmentService.extendAccess(enrollment.getId(), AdminViewSupport.requireValue(newEndsAtField.getValue(), "New access end date"));
            // Selection and date are cleared only after extendAccess returns, so a failed attempt
            // leaves them in place for another try.
            selectedEnrollment = null;
            newEndsAtField.clear();
            refreshEnrollments();
        });
    }
}
