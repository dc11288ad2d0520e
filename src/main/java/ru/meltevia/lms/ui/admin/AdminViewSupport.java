/*
 * Helpers shared by the admin views. requireValue throws a ValidationException, which
 * UiNotifications shows as a notification. The label builders turn a null entity into an empty
 * string and add a "#id" suffix once an id exists.
 */
package ru.meltevia.lms.ui.admin;

import ru.meltevia.lms.common.ValidationException;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.user.User;

final class AdminViewSupport {

    private AdminViewSupport() {

    }

    /**
     * Example: requireValue(null, "Course") throws with the message "Course is required".
     */
    static <T> T requireValue(T value, String fieldName) {
        if (value == null) {
            throw new ValidationException(fieldName + " is required");
        }
        return value;
    }

    static String courseLabel(Course course) {
        if (course == null) {
            return "";
        }
        return withId(course.getTitle(), course.getId());
    }

    static String studentLabel(User student) {
        if (student == null) {
            return "";
        }
        // Example: name "A B", email "a@b", id 7 gives "A B <a@b> #7"; with no email it gives "A B
        // #7".
        String email = student.getEmail() == null ? "" : " <" + student.getEmail() + ">";
        return withId(student.getFullName() + email, student.getId());
    }

    static String lessonLabel(Lesson lesson) {
        if (lesson == null) {
            return "";
        }
        // Example: position 3, title "Intro", id 12 gives "3. Intro #12".
        return lesson.getPosition() + ". " + withId(lesson.getTitle(), lesson.getId());
    }

    static String taskLabel(Task task) {
        if (task == null) {
            return "";
        }
        return withId(task.getTitle(), task.getId());
    }

    /**
     * A null id leaves out the suffix and a null value becomes empty. For example, ("X", null)
     * gives "X" and (null, 5) gives " #5".
     */
    private static String withId(String value, Long id) {
        if (id == null) {
            return value == null ? "" : value;
        }
        return (value == null ? "" : value) + " #" + id;
    }
}
