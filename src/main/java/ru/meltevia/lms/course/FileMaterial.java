/*
 * A JPA entity for the metadata of one stored file: the lesson it belongs to, the name it was
 * uploaded under, its place in storage, its MIME type, its size in bytes, and a creation time set
 * just before the first insert. The file content itself is not held in this entity.
 */
package ru.meltevia.lms.course;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;

import java.time.Instant;

import ru.meltevia.lms.common.BaseEntity;

/**
 * Metadata of a file attached to a lesson; storagePath is relative to the file storage root.
 * createdAt is set when the row is first saved.
 */
@Entity
public class FileMaterial extends BaseEntity {

    /**
     * This relation is required and loaded lazily. getLesson may return a proxy, and its fields
     * can only be read while the persistence context is still open.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Lesson lesson;

    @Column(nullable = false, length = 500)
    private String originalName;

    @Column(nullable = false, length = 1000)
    private String storagePath;

    @Column(nullable = false)
    private String mimeType;

    /**
     * Primitive long, so a size that was never set is saved as 0 rather than null.
     */
    @Column(nullable = false)
    private long sizeBytes;

    @Column(nullable = false)
    private Instant createdAt;

    /**
     * This runs only before the first insert, so createdAt stays the upload time when later
     * changes are saved.
     */
    @PrePersist
    void onCreate() {
        createdAt = Instant.now();
    }

    public Lesson getLesson() { return lesson; }

    public void setLesson(Lesson lesson) { this.lesson = lesson; }

    public String getOriginalName() { return originalName; }

    public void setOriginalName(String originalName) { this.originalName = originalName; }

    public String getStoragePath() { return storagePath; }

    public void setStoragePath(String storagePath) { this.storagePath = storagePath; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public long getSizeBytes() { return sizeBytes; }

    public void setSizeBytes(long sizeBytes) { this.sizeBytes = sizeBytes; }
}
