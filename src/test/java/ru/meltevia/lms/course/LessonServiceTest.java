/*
 * Checks two lesson service calls: moving a lesson, which writes an audit event with the old and
 * new position, and adding a file material whose path points to a file that is already stored
 * elsewhere.
 */
package ru.meltevia.lms.course;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;

/**
 * The lesson calls that have no screen.
 */
class LessonServiceTest extends LmsTestSupport {

    @Test
    void moveLessonChangesOnlyItsPosition() {
        Course course = createCourse();
        Lesson first = createLesson(course);
        // This lesson is added at position 2. The audit details below show that the first lesson
        // sits at position 1.
        Lesson second = lessonService.addLesson(course.getId(), new LessonForm("Второй", "Текст", 2));

        // Moving the first lesson to position 3 puts it after the lesson at 2, so the listing
        // order becomes second, then first. The second lesson keeps its position.
        lessonService.moveLesson(first.getId(), 3);

        assertThat(lessonService.listCourseLessons(course.getId())).extracting(Lesson::getId)
                .containsExactly(second.getId(), first.getId());
        assertThat(auditEvents(AuditAction.LESSON_MOVED, first.getId())).singleElement()
                .satisfies(event -> assertThat(event.getDetails()).endsWith("previousPosition=1; position=3"));
        // Position 0 is refused as invalid. An id with no lesson gives NotFoundException instead.
        assertThatThrownBy(() -> lessonService.moveLesson(first.getId(), 0)).isInstanceOf(ValidationException.class);
        assertThatThrownBy(() -> lessonService.moveLesson(999999L, 1)).isInstanceOf(NotFoundException.class);
    }

    @Test
    void addFileMaterialRecordsAFileStoredElsewhere() {
        Lesson lesson = createLesson(createCourse());
        // The name is trimmed and the storage path is saved as given. A size of 0 is accepted
        // here, while -1 is refused below.
        FileMaterial material = lessonService.addFileMaterial(lesson.getId(),
                new FileMaterialForm(" Схема.pdf ", "external/scheme.pdf", "application/pdf", 0));

        assertThat(material.getOriginalName()).isEqualTo("Схема.pdf");
        assertThat(lessonService.listLessonMaterials(lesson.getId())).extracting(FileMaterial::getStoragePath)
                .containsExactly("external/scheme.pdf");
        assertThatThrownBy(() -> lessonService.addFileMaterial(lesson.getId(),
                new FileMaterialForm("a.pdf", "a.pdf", "application/pdf", -1))).isInstanceOf(ValidationException.class);
    }
}
