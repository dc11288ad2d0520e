/*
 * A JPA entity for an account of either role: a full name, an email of up to 320 characters, a
 * password hash, and a role and a status that are both stored by enum name.
 */
package ru.meltevia.lms.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import ru.meltevia.lms.common.BaseEntity;

/**
 * USER is a reserved word in H2, so the table is named "users". The email is stored lower-cased
 * and is unique.
 */
@Entity
@Table(name = "users")
public class User extends BaseEntity {

    @Column(nullable = false, length = 500)
    private String fullName;

    /**
     * unique = true adds a unique constraint on this column. UserService also calls
     * existsByEmailIgnoreCase before saving, so a duplicate is reported as a ValidationException
     * instead of failing at the constraint.
     */
    @Column(nullable = false, unique = true, length = 320)
    private String email;

    /**
     * This holds only the encoder's output. UserService never passes the plain password to this
     * setter.
     */
    @Column(nullable = false)
    private String passwordHash;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private UserRole role;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private UserStatus status;

    public String getFullName() { return fullName; }

    public void setFullName(String fullName) { this.fullName = fullName; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getPasswordHash() { return passwordHash; }

    public void setPasswordHash(String passwordHash) { this.passwordHash = passwordHash; }

    public UserRole getRole() { return role; }

    public void setRole(UserRole role) { this.role = role; }

    public UserStatus getStatus() { return status; }

    public void setStatus(UserStatus status) { this.status = status; }
}
