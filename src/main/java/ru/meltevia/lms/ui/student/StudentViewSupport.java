/*
 * Holds the shared pieces of the student views: route id reading and building, access checks on an
 * enrollment and lesson, and text labels for entities and statuses. Each check throws instead of
 * returning a flag, so a caller continues only when the data passed. Most label helpers map null
 * or unmatched input to empty text or a default label, so views can show their result directly.
 */
package ru.meltevia.lms.ui.student;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.RouteParameters;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.FileMaterial;
import ru.meltevia.lms.course.Lesson;
import ru.meltevia.lms.course.Task;
import ru.meltevia.lms.course.TaskType;
import ru.meltevia.lms.enrollment.Enrollment;
import ru.meltevia.lms.submission.PassStatus;
import ru.meltevia.lms.submission.ReviewStatus;
import ru.meltevia.lms.submission.Submission;
import ru.meltevia.lms.user.User;

final class StudentViewSupport {
    private StudentViewSupport() {
    }

    /**
     * getLong gives an empty Optional when the parameter is absent, and that becomes a
     * ValidationException naming the parameter.
     */
    static Long routeId(BeforeEnterEvent event, String parameterName) {
        return event.getRouteParameters()
                .getLong(parameterName)
                .orElseThrow(() -> new ValidationException("Route parameter " + parameterName + " is required"));
    }

    /**
     * Keys match the ":enrollmentId" and ":lessonId" placeholders in the lesson route, so these
     * parameters can be passed to the router to reach that view.
     */
    static RouteParameters enrollmentRoute(Enrollment enrollment) {
        return new RouteParameters("enrollmentId", String.valueOf(enrollment.getId()));
    }

    static RouteParameters lessonRoute(Enrollment enrollment, Lesson lesson) {
        return new RouteParameters(Map.of(
                "enrollmentId", String.valueOf(enrollment.getId()),
                "lessonId", String.valueOf(lesson.getId())));
    }

    /**
     * A null enrollment, a null student, an enrollment without a student, and another student's
     * enrollment all raise the same not-found error. The id is null only when the enrollment
     * itself is null.
     */
    static void requireOwnedEnrollment(Enrollment enrollment, User student) {
        if (enrollment == null
                || student == null
                || enrollment.getStudent() == null
                || !Objects.equals(enrollment.getStudent().getId(), student.getId())) {
            Long id = enrollment == null ? null : enrollment.getId();
            throw NotFoundException.forEntity("Enrollment", id);
        }
    }

    /**
     * Passes only when both course ids are present and equal. A lesson from course 4 with an
     * enrollment in course 9 throws.
     */
    static void requireLessonFromEnrollment(Lesson lesson, Enrollment enrollment) {
        if (lesson == null
                || enrollment == null
                || lesson.getCourse() == null
                || enrollment.getCourse() == null
                || !Objects.equals(lesson.getCourse().getId(), enrollment.getCourse().getId())) {
            throw new ValidationException("Lesson does not belong to enrolled course");
        }
    }

    static String courseTitle(Course course) {
        return course == null ? "" : course.getTitle();
    }

    static String lessonTitle(Lesson lesson) {
        // Prefixes the title with its position, for example position 3 and title "Intro" give "3.
        // Intro".
        return lesson == null ? "" : lesson.getPosition() + ". " + lesson.getTitle();
    }

    static String accessStatus(boolean accessOpen) {
        return accessOpen ? "Активен" : "Только просмотр";
    }

    /**
     * The same end date is shown in both texts. The closed text adds a note that new answers and
     * completion marks are blocked.
     */
    static String accessMessage(Enrollment enrollment, boolean accessOpen) {
        if (enrollment == null) {
            return "";
        }
        if (accessOpen) {
            return "Доступ открыт до " + enrollment.getEndsAt() + ".";
        }
        return "Доступ завершен " + enrollment.getEndsAt() + ". "
                + "Новые ответы и отметки прохождения недоступны.";
    }

    static String progressStatus(boolean completed) {
        return completed ? "Изучен" : "Не изучен";
    }

    static String materialLabel(FileMaterial material) {
        if (material == null) {
            return "";
        }
        // Appends the size in bytes, for example a file named notes.pdf of 2048 bytes gives
        // "notes.pdf (2048 байт)".
        return material.getOriginalName() + " (" + material.getSizeBytes() + " байт)";
    }

    static String taskTypeLabel(TaskType taskType) {
        // Any other value, null included, gets the text-task label.
        if (taskType == TaskType.PASS_FAIL_TEST) {
            return "Автотест";
        }
        return "Текстовое задание";
    }

    static String reviewStatusLabel(ReviewStatus reviewStatus) {
        // Anything but REVIEWED, null included, reads as awaiting review.
        if (reviewStatus == ReviewStatus.REVIEWED) {
            return "Проверено";
        }
        return "Ожидает проверки";
    }

    static String passStatusLabel(PassStatus passStatus) {
        if (passStatus == null) {
            return "";
        }
        // Only PASSED is labelled as credited. Every other non-null status is labelled not
        // credited.
        return passStatus == PassStatus.PASSED ? "Зачтено" : "Не зачтено";
    }

    static String scoreLabel(Integer score) {
        return score == null ? "" : score.toString();
    }

    static String commentLabel(String comment) {
        return comment == null ? "" : comment;
    }

    /**
     * Returns the first submission in list order whose task id equals the given task's id. Entries
     * without a task are skipped, and a null list or task gives empty.
     */
    static Optional<Submission> latestSubmissionForTask(List<Submission> submissions, Task task) {
        if (submissions == null || task == null) {
            return Optional.empty();
        }
        return submissions.stream()
                .filter(submission -> submission.getTask() != null)
                .filter(submission -> Objects.equals(submission.getTask().getId(), task.getId()))
                .findFirst();
    }

    static String latestSubmissionLabel(Optional<Submission> submission) {
        if (submission.isEmpty()) {
            return "Ответов пока нет.";
        }
        Submission value = submission.get();
        String result = reviewStatusLabel(value.getReviewStatus());
        String score = scoreLabel(value.getScore());
        String passStatus = passStatusLabel(value.getPassStatus());
        String comment = commentLabel(value.getComment());
        // Blank parts are left out with their separators. For example, reviewed with score 8,
        // PASSED and no comment gives "Последний ответ: Проверено, оценка 8, Зачтено".
        return "Последний ответ: "
                + result
                + (score.isBlank() ? "" : ", оценка " + score)
                + (passStatus.isBlank() ? "" : ", " + passStatus)
                + (comment.isBlank() ? "" : ", комментарий: " + comment);
    }
}
