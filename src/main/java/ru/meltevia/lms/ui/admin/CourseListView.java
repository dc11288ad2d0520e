/*
 * Admin page that lists courses, filters them by a search text, creates new courses and moves them
 * between published and archived states. The constructor builds the grid columns, the search bar
 * and the creation form, then loads the grid once. Every action that changes data runs inside
 * UiNotifications.runWithBusinessNotifications and ends by calling refreshCourses. The grid is
 * therefore reloaded from CourseService after each change and still matches the current search
 * text.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.CourseForm;
import ru.meltevia.lms.course.CourseService;
import ru.meltevia.lms.course.CourseStatus;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;

/**
 * Registered under admin/courses inside MainLayout and limited to the ADMIN role.
 */
@Route(value = "admin/courses", layout = MainLayout.class)
@PageTitle("Курсы")
@RolesAllowed("ADMIN")
public class CourseListView extends VerticalLayout {

    /**
     * Marked transient so the service reference is left out of Java serialization of the view.
     */
    private final transient CourseService courseService;

    /**
     * The false argument turns off automatic column creation, so configureGrid adds each column by
     * hand.
     */
    private final Grid<Course> coursesGrid = new Grid<>(Course.class, false);
    private final TextField searchField = new TextField("Поиск");
    private final TextField titleField = new TextField("Название");
    private final TextArea descriptionField = new TextArea("Описание");

    public CourseListView(CourseService courseService) {
        this.courseService = courseService;

        setPadding(true);
        setSpacing(true);

        configureGrid();

        Button searchButton = new Button("Найти", event -> refreshCourses());
        searchField.setClearButtonVisible(true);
        HorizontalLayout searchBar = new HorizontalLayout(searchField, searchButton);
        // Aligns the button to the bottom edge so it lines up with the field's input rather than
        // with its label.
        searchBar.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        Button createButton = new Button("Создать курс", event -> createCourse());
        FormLayout createForm = new FormLayout(titleField, descriptionField, createButton);
        // One column on narrow screens; from 640px wide the title, description and button sit side
        // by side in three columns.
        createForm.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 3)
        );

        add(new H1("Курсы"), searchBar, createForm, coursesGrid);
        // Initial load uses the current search field value, the same call the search button makes.
        refreshCourses();
    }

    private void configureGrid() {
        coursesGrid.addColumn(Course::getTitle).setHeader("Название").setAutoWidth(true);
        coursesGrid.addColumn(Course::getDescription).setHeader("Описание").setFlexGrow(1);
        coursesGrid.addColumn(Course::getStatus).setHeader("Статус").setAutoWidth(true);
        // Calls statusActions for each rendered row, so every row gets its own button pair bound
        // to that row's course.
        coursesGrid.addComponentColumn(this::statusActions)
                .setHeader("Действия")
                .setAutoWidth(true);
    }

    private HorizontalLayout statusActions(Course course) {
        Button publishButton = new Button("Опубликовать", event -> changeStatus(course, true));
        // A button is disabled when the course already has that button's target status: a
        // PUBLISHED course can only be archived, and an ARCHIVED one can only be published.
        publishButton.setEnabled(course.getStatus() != CourseStatus.PUBLISHED);

        Button archiveButton = new Button("В архив", event -> changeStatus(course, false));
        archiveButton.setEnabled(course.getStatus() != CourseStatus.ARCHIVED);

        HorizontalLayout actions = new HorizontalLayout(publishButton, archiveButton);
        actions.setSpacing(true);
        return actions;
    }

    private void createCourse() {
        UiNotifications.runWithBusinessNotifications(() -> {
            courseService.createCourse(new CourseForm(titleField.getValue(), descriptionField.getValue()));
            // These lines run only if createCourse returned without throwing, so the inputs keep
            // their text when creation fails.
            titleField.clear();
            descriptionField.clear();
            refreshCourses();
        });
    }

    /**
     * The publish flag picks the service call: true publishes, false archives.
     */
    private void changeStatus(Course course, boolean publish) {
        UiNotifications.runWithBusinessNotifications(() -> {
            if (publish) {
                courseService.publishCourse(course.getId());
            } else {
                courseService.archiveCourse(course.getId());
            }
            refreshCourses();
        });
    }

    private void refreshCourses() {
        coursesGrid.setItems(courseService.searchCourses(searchField.getValue()));
    }
}
