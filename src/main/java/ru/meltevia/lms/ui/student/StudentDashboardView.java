/*
 * Lists the signed-in student's enrollments with the course, end of access, access status and a
 * link to each course page. The list is fetched once in the constructor from the current user's
 * id. There is no navigation hook, so the grid reflects the data as it stood when this view
 * instance was created.
 */
package ru.meltevia.lms.ui.student;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;

import ru.meltevia.lms.common.BaseEntity;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.enrollment.EnrollmentService;
import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.ui.MainLayout;

@Route(value = "student", layout = MainLayout.class)
@PageTitle("Кабинет")
@RolesAllowed("STUDENT")
public class StudentDashboardView extends VerticalLayout {

    private final transient CurrentUser currentUser;
    private final transient EnrollmentService enrollmentService;
    private final Grid<Enrollment> enrollmentsGrid = new Grid<>(Enrollment.class, false);

    public StudentDashboardView(CurrentUser currentUser, EnrollmentService enrollmentService) {
        this.currentUser = currentUser;
        this.enrollmentService = enrollmentService;

        setPadding(true);
        setSpacing(true);
        setWidthFull();

        configureGrid();
        add(
                new H1("Кабинет ученика"),
                new Paragraph("Назначенные курсы и сроки доступа."),
                new Anchor("/student/submissions", "Мои ответы"),
                enrollmentsGrid);
        refreshEnrollments();
    }

    /**
     * Exposes the grid to code in the same package.
     */
    Grid<Enrollment> enrollmentsGrid() {
        return enrollmentsGrid;
    }

    private void configureGrid() {
        enrollmentsGrid
                .addColumn(
                        enrollment -> StudentViewSupport.courseTitle(enrollment.getCourse()))
                .setHeader("Курс").setAutoWidth(true);
        enrollmentsGrid.addColumn(Enrollment::getEndsAt).setHeader("Доступ до").setAutoWidth(true);
        // Access status is worked out per row as it renders, by asking the service whether
        // progress can change, so each rendered enrollment makes its own service call.
        enrollmentsGrid
                .addColumn(
                        enrollment -> StudentViewSupport.accessStatus(
                                enrollmentService.canStudentChangeProgress(enrollment)))
                .setHeader("Статус доступа").setAutoWidth(true);
        // An enrollment with id 5 links to /student/courses/5, the route from which the course
        // view reads its enrollmentId.
        enrollmentsGrid
                .addComponentColumn(
                        enrollment -> new Anchor("/student/courses/" + enrollment.getId(), "Открыть"))
                .setHeader("Действие").setAutoWidth(true);
        enrollmentsGrid.setWidthFull();
    }

    private void refreshEnrollments() {
        // Only the user's id is passed on; with no signed-in user, the grid gets an empty list and
        // no query is made.
        currentUser.get()
                .map(BaseEntity::getId)
                .ifPresentOrElse(
                        studentId -> enrollmentsGrid.setItems(enrollmentService.listStudentEnrollments(studentId)),
                        () -> enrollmentsGrid.setItems(List.of()));
    }
}
