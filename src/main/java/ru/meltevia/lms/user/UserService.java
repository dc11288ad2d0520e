/*
 * A Spring service that lists, creates, blocks and re-activates student accounts. createStudent
 * validates the form, hashes the password with the injected PasswordEncoder, saves a new ACTIVE
 * STUDENT user and writes a STUDENT_CREATED audit record. blockStudent and activateStudent both go
 * through changeStatus, which loads the user, checks its role, sets the new status and audits the
 * old and new values. Each public method runs in a Spring transaction set by the class-level
 * annotation, and listStudents is marked read-only.
 */
package ru.meltevia.lms.user;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditService;
import ru.meltevia.lms.common.NotFoundException;
import ru.meltevia.lms.common.ValidationException;

/**
 * Student accounts. Write methods share a transaction, so status changes on loaded users are
 * written on commit. The password is never logged or audited, only its hash is stored.
 */
@Service
@Transactional
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final AuditService auditService;

    public UserService(UserRepository userRepository, PasswordEncoder passwordEncoder, AuditService auditService) {
        this.userRepository = userRepository;
        this.passwordEncoder = passwordEncoder;
        this.auditService = auditService;
    }

    @Transactional(readOnly = true)
    public List<User> listStudents() {
        // Only STUDENT users are returned, so ADMIN users never appear in this list.
        List<User> students = userRepository.findAllByRoleOrderByFullNameAsc(UserRole.STUDENT);
        log.debug("Listed students count={}", students.size());
        return students;
    }

    /**
     * Creates an ACTIVE student. The email is trimmed and lower-cased, as login looks it up, and
     * must hold "@" and be unused; the password is stored as a hash.
     */
    public User createStudent(CreateStudentForm form) {
        if (form == null) {
            throw new ValidationException("Student form is required");
        }
        // Checks run in field order and stop at the first failure. For example, a form with both
        // name and email missing reports only the name.
        String fullName = requireText(form.fullName(), "Student full name");
        String email = requireText(form.email(), "Student email").toLowerCase(Locale.ROOT);
        // This is the only format rule applied: the trimmed, lower-cased text must contain '@'
        // somewhere.
        if (!email.contains("@")) {
            throw new ValidationException("Student email must contain @");
        }
        // The password is checked for blankness but not trimmed, so any surrounding spaces become
        // part of the hashed value.
        if (form.password() == null || form.password().isBlank()) {
            throw new ValidationException("Student password is required");
        }
        if (userRepository.existsByEmailIgnoreCase(email)) {
            log.debug("Student creation rejected because email is already used email={}", email);
            throw new ValidationException("Email is already used");
        }

        User student = new User();
        student.setFullName(fullName);
        student.setEmail(email);
        student.setPasswordHash(passwordEncoder.encode(form.password()));
        student.setRole(UserRole.STUDENT);
        student.setStatus(UserStatus.ACTIVE);
        User savedStudent = userRepository.save(student);
        log.info("Created student id={} email={}", savedStudent.getId(), savedStudent.getEmail());
        auditService.record(AuditAction.STUDENT_CREATED, "user", savedStudent.getId(), savedStudent.getEmail(),
                AuditService.details("role", savedStudent.getRole(), "status", savedStudent.getStatus()));
        return savedStudent;
    }

    public User blockStudent(Long studentId) {
        return changeStatus(studentId, UserStatus.BLOCKED, AuditAction.STUDENT_BLOCKED);
    }

    public User activateStudent(Long studentId) {
        return changeStatus(studentId, UserStatus.ACTIVE, AuditAction.STUDENT_ACTIVATED);
    }

    /**
     * An unknown id and a user who is no student give the same NotFoundException.
     */
    private User changeStatus(Long studentId, UserStatus status, AuditAction action) {
        log.debug("Changing student status id={} status={}", studentId, status);
        // findById returns a managed entity, so the setStatus call below reaches the database at
        // commit without a save call.
        User student = userRepository.findById(studentId)
                .filter(user -> user.getRole() == UserRole.STUDENT)
                .orElseThrow(() -> NotFoundException.forEntity("Student", studentId));
        // The old status is read before the change so the audit details show the transition, for
        // example previousStatus=ACTIVE and status=BLOCKED for blockStudent. Blocking a student
        // who is already blocked still runs and is audited as BLOCKED to BLOCKED.
        UserStatus previousStatus = student.getStatus();
        student.setStatus(status);
        log.info("Changed student status id={} previousStatus={} status={}", student.getId(), previousStatus, status);
        auditService.record(action, "user", student.getId(), student.getEmail(),
                AuditService.details("previousStatus", previousStatus, "status", status));
        return student;
    }

    /**
     * Null or whitespace-only input throws. Other input comes back trimmed.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new ValidationException(fieldName + " is required");
        }
        return value.trim();
    }
}
