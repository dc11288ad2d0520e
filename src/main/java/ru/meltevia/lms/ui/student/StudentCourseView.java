/*
 * Shows one enrollment's course to its owning student. On each navigation, the enrollment id from
 * the route is loaded, checked against the signed-in user, and used to fill the title, access
 * message and lesson grid. The grid's progress and link columns read the enrollment and
 * completed-lesson fields as rows render, so both fields must be set before lessons are handed to
 * the grid.
 */
package ru.meltevia.lms.ui.student;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;
import java.util.Set;

import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.LessonService;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.enrollment.EnrollmentService;
import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.user.User;

@Route(value = "student/courses/:enrollmentId", layout = MainLayout.class)
@PageTitle("Курс")
@RolesAllowed("STUDENT")
public class StudentCourseView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Transient keeps these service references out of the view's serialized state.
     */
    private final transient CurrentUser currentUser;
    private final transient EnrollmentService enrollmentService;
    private final transient LessonService lessonService;
    private final Grid<Lesson> lessonsGrid = new Grid<>(Lesson.class, false);
    private final H1 title = new H1("Курс");
    private final Paragraph accessMessage = new Paragraph();
    /**
     * This is null until the first load; the link column reads its id, and rows are only supplied
     * after it is set.
     */
    private Enrollment enrollment;
    /**
     * Starts empty so the progress column has a set to query before any load.
     */
    private Set<Long> completedLessonIds = Set.of();

    public StudentCourseView(
            CurrentUser currentUser,
            EnrollmentService enrollmentService,
            LessonService lessonService) {
        this.currentUser = currentUser;
        this.enrollmentService = enrollmentService;
        this.lessonService = lessonService;

        setPadding(true);
        setSpacing(true);
        setWidthFull();

        configureGrid();
        add(title, accessMessage, new Anchor("/student/submissions", "Мои ответы"), lessonsGrid);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        loadEnrollment(StudentViewSupport.routeId(event, "enrollmentId"));
    }

    Grid<Lesson> lessonsGrid() {
        return lessonsGrid;
    }

    void loadEnrollment(Long enrollmentId) {
        // Without a signed-in user, the grid is emptied while the title and access message keep
        // their previous text.
        currentUser.get().ifPresentOrElse(
                student -> loadEnrollment(enrollmentId, student),
                () -> lessonsGrid.setItems(List.of()));
    }

    private void loadEnrollment(Long enrollmentId, User student) {
        enrollment = enrollmentService.findEnrollment(enrollmentId);
        // The ownership check runs before any progress, title or lesson data is read for this
        // enrollment.
        StudentViewSupport.requireOwnedEnrollment(enrollment, student);
        completedLessonIds = enrollmentService.listCompletedLessonIds(enrollment.getId());
        title.setText(StudentViewSupport.courseTitle(enrollment.getCourse()));
        accessMessage.setText(StudentViewSupport.accessMessage(
                enrollment,
                enrollmentService.canStudentChangeProgress(enrollment)));
        // Set last, so rows render against the enrollment and completed-lesson ids just loaded.
        lessonsGrid.setItems(lessonService.listCourseLessons(enrollment.getCourse().getId()));
    }

    private void configureGrid() {
        lessonsGrid.addColumn(Lesson::getPosition).setHeader("Позиция").setAutoWidth(true);
        lessonsGrid.addColumn(Lesson::getTitle).setHeader("Урок").setAutoWidth(true);
        lessonsGrid.addColumn(
                        lesson -> StudentViewSupport.progressStatus(
                                completedLessonIds.contains(lesson.getId())))
                .setHeader("Прогресс").setAutoWidth(true);
        // For enrollment 7 and lesson 12, this yields /student/courses/7/lessons/12.
        lessonsGrid.addComponentColumn(
                        lesson -> new Anchor(
                                "/student/courses/" + enrollment.getId() + "/lessons/" + lesson.getId(),
                                "Открыть"))
                .setHeader("Действие").setAutoWidth(true);
        lessonsGrid.setWidthFull();
    }
}
