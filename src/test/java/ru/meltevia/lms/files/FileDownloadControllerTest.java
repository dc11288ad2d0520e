/*
 * Drives the file download endpoint through MockMvc with test users that have only an email and a
 * role. Each test stores a five-byte text file as a material of a new lesson, then requests it as
 * the admin or as a student. A download that succeeds writes one audit event naming the user.
 * Refused and unknown requests write none.
 */
package ru.meltevia.lms.files;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.course.Course;
import ru.meltevia.lms.course.FileMaterial;
import ru.meltevia.lms.user.User;

class FileDownloadControllerTest extends LmsTestSupport {

    /**
     * Each call creates a new lesson in the course and uploads "hello" under a Cyrillic file name,
     * so the body can be checked byte by byte.
     */
    private FileMaterial upload(Course course) {
        return lessonService.addUploadedFileMaterial(createLesson(course).getId(),
                new FileUpload("Конспект.txt", "text/plain", 5, new ByteArrayInputStream("hello".getBytes())));
    }

    private static String url(FileMaterial material) {
        return "/materials/" + material.getId() + "/download";
    }

    @Test
    void adminAndEnrolledStudentDownloadTheFileAsAttachment() throws Exception {
        Course course = createCourse();
        FileMaterial material = upload(course);
        User student = createStudent();
        enroll(student, course);

        // The admin needs no enrollment. The file is sent as an attachment with exactly the stored
        // bytes.
        mockMvc.perform(get(url(material)).with(user(ADMIN_EMAIL).roles("ADMIN")))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", startsWith("attachment;")))
                .andExpect(content().bytes("hello".getBytes()));
        mockMvc.perform(get(url(material)).with(user(student.getEmail()).roles("STUDENT")))
                .andExpect(status().isOk());

        // Events come back in request order, one per successful download: the admin first, then
        // the student.
        assertThat(auditEvents(AuditAction.FILE_MATERIAL_DOWNLOADED, material.getId()))
                .extracting(event -> event.getActorEmail()).containsExactly(ADMIN_EMAIL, student.getEmail());
    }

    @Test
    void studentWithoutOpenAccessIsRefusedAndUnknownIdIsNotFound() throws Exception {
        Course course = createCourse();
        FileMaterial material = upload(course);
        User student = createStudent();
        // An enrollment in a different course does not open this material.
        enroll(student, createCourse());

        mockMvc.perform(get(url(material)).with(user(student.getEmail()).roles("STUDENT")))
                .andExpect(status().isForbidden());
        enroll(student, course);
        // Being enrolled in the right course is still refused once the student is blocked.
        userService.blockStudent(student.getId());
        mockMvc.perform(get(url(material)).with(user(student.getEmail()).roles("STUDENT")))
                .andExpect(status().isForbidden());
        // An id with no material gives 404 even for the admin.
        mockMvc.perform(get("/materials/999999/download").with(user(ADMIN_EMAIL).roles("ADMIN")))
                .andExpect(status().isNotFound());
        // The refused requests wrote no download event for the material.
        assertThat(auditEvents(AuditAction.FILE_MATERIAL_DOWNLOADED, material.getId())).isEmpty();
    }
}
