/*
 * A base class for Spring Boot integration tests. It gives subclasses the injected services and
 * repositories, a MockMvc client, and helpers that build students, courses, lessons, tasks and
 * enrollments through the real services. It also offers helpers that search a Vaadin component
 * tree and a way to sign a user in without the login form. Before each test a fresh Vaadin UI with
 * a mocked session is made current; after each test the UI and the security context are cleared.
 * No data is removed between tests here, so unique() keeps the names of each test's data apart.
 */
package ru.meltevia.lms;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditEvent;
import ru.meltevia.lms.audit.AuditEventRepository;
import ru.meltevia.lms.common.BaseEntity;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.CourseForm;
import ru.meltevia.lms.course.CourseService;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.LessonForm;
import ru.meltevia.lms.course.LessonService;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.course.TaskForm;
import ru.meltevia.lms.course.TaskService;
import ru.meltevia.lms.course.TaskType;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.enrollment.EnrollmentForm;
import ru.meltevia.lms.enrollment.EnrollmentService;
import ru.meltevia.lms.user.CreateStudentForm;
import ru.meltevia.lms.user.User;
import ru.meltevia.lms.user.UserRepository;
import ru.meltevia.lms.user.UserService;

/**
 * One application context for all Spring tests: the real server with Vaadin on a random port, an
 * in-memory database and a test admin password. Each test makes its own uniquely named data.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:lms-test;DB_CLOSE_DELAY=-1",
        "lomt.admin.password=" + LmsTestSupport.ADMIN_PASSWORD,
        "lomt.files.storage-path=target/test-files"
})
@AutoConfigureMockMvc
public abstract class LmsTestSupport {

    protected static final String ADMIN_EMAIL = "admin@academy.local";
    protected static final String ADMIN_PASSWORD = "test-admin-secret";
    protected static final String STUDENT_PASSWORD = "student-pass";
    // Static and atomic, so names stay distinct across every test class in the JVM and across
    // threads.
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    @Autowired protected MockMvc mockMvc;
    @Autowired protected UserRepository userRepository;
    @Autowired protected UserService userService;
    @Autowired protected CourseService courseService;
    @Autowired protected LessonService lessonService;
    @Autowired protected TaskService taskService;
    @Autowired protected EnrollmentService enrollmentService;
    @Autowired protected AuditEventRepository auditEventRepository;

    /** A current UI, so that views can show notifications. */
    @BeforeEach
    void openUi() {
        UI ui = new UI();
        // The UI is given a mocked VaadinSession so that code reaching the current UI's session
        // gets a non-null one.
        ui.getInternals().setSession(Mockito.mock(VaadinSession.class));
        UI.setCurrent(ui);
    }

    @AfterEach
    void clearSignInAndUi() {
        // The holder's default strategy is thread-local and test threads are reused, so clearing
        // it here keeps a signIn from leaking into the next test.
        SecurityContextHolder.clearContext();
        UI.setCurrent(null);
    }

    /** The first component of the type inside root whose label or text is the given one. */
    protected static <T extends Component> T find(Component root, Class<T> type, String labelOrText) {
        // A component matches if its label or its text equals the given string. The first match in
        // depth-first order wins, and when nothing matches the test fails with an AssertionError
        // naming the type and the text.
        return all(root, type).stream()
                .filter(component -> component instanceof HasLabel labelled && labelOrText.equals(labelled.getLabel())
                        || component instanceof HasText text && labelOrText.equals(text.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("No " + type.getSimpleName() + " " + labelOrText));
    }

    /** The components of the type inside root, in page order. */
    protected static <T extends Component> List<T> all(Component root, Class<T> type) {
        return descendants(root).filter(type::isInstance).map(type::cast).toList();
    }

    /** Picks the entity with the given id among the choices of a combo box. */
    protected static <T extends BaseEntity> void choose(ComboBox<T> select, Long id) {
        // Searches the combo box's items by id. equals compares the ids by value rather than by
        // Long identity, and when no item matches, orElseThrow throws NoSuchElementException.
        select.setValue(select.getListDataView().getItems().filter(item -> item.getId().equals(id)).findFirst().orElseThrow());
    }

    /** The items a grid shows. */
    @SuppressWarnings("unchecked")
    protected static <T> List<T> items(Grid<?> grid) {
        return (List<T>) grid.getGenericDataView().getItems().toList();
    }

    private static Stream<Component> descendants(Component root) {
        return Stream.concat(Stream.of(root), root.getChildren().flatMap(LmsTestSupport::descendants));
    }

    protected static String unique(String prefix) {
        // incrementAndGet starts at 1, so the first call in the JVM with "Курс " returns "Курс 1".
        return prefix + SEQUENCE.incrementAndGet();
    }

    protected User admin() {
        return userRepository.findByEmailIgnoreCase(ADMIN_EMAIL).orElseThrow();
    }

    protected User createStudent() {
        String email = unique("student") + "@example.com";
        // This goes through UserService, so the student ends up ACTIVE with a lower-cased email
        // and a STUDENT_CREATED audit event, just like a student created in the application.
        return userService.createStudent(new CreateStudentForm("Ученик " + email, email, STUDENT_PASSWORD));
    }

    protected Course createCourse() {
        return courseService.createCourse(new CourseForm(unique("Курс "), "Описание курса"));
    }

    protected Lesson createLesson(Course course) {
        return lessonService.addLesson(course.getId(), new LessonForm(unique("Урок "), "Текст урока", 1));
    }

    /** A task in a new lesson of the course; a pass/fail test accepts "Paris" or "Париж", case counts. */
    protected Task createTask(Course course, TaskType type) {
        // Each call makes a new lesson through createLesson, so two tasks made for the same course
        // lie in different lessons.
        return taskService.createTask(createLesson(course).getId(),
                new TaskForm(unique("Задание "), "Условие", type, "Paris\nПариж", true));
    }

    protected Enrollment enroll(User student, Course course) {
        return enrollmentService.enrollStudent(new EnrollmentForm(student.getId(), course.getId(), 30));
    }

    /** Puts the user into the security context, as a sign-in does. */
    protected static void signIn(User user) {
        // Builds an already-authenticated token with the email as principal, no credentials and
        // one authority, "ROLE_" plus the role name (for example ROLE_STUDENT). No password check
        // runs.
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                user.getEmail(), null, List.of(new SimpleGrantedAuthority("ROLE_" + user.getRole().name()))));
    }

    protected List<AuditEvent> auditEvents(AuditAction action, Long objectId) {
        // A null objectId keeps every event of the action. Otherwise only events on that object
        // are kept, oldest first.
        return auditEventRepository.findAllByActionOrderByCreatedAtAsc(action).stream()
                .filter(event -> objectId == null || objectId.equals(event.getObjectId()))
                .toList();
    }
}
