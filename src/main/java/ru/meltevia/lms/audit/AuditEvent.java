/*
 * A JPA entity for one row of the audit log: who acted (user id, email, role), which action was
 * taken on which object, free-text details, and the request the action came from (IP address, user
 * agent, method, URI and a session id hash). Every field except createdAt is filled through
 * setters. createdAt is filled by the pre-persist callback, so it is null on a new object until
 * the first save. The action is stored by enum name, so renaming an AuditAction constant stops
 * older rows from mapping back.
 */
package ru.meltevia.lms.audit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.PrePersist;

import java.time.Instant;

import ru.meltevia.lms.common.BaseEntity;

/**
 * One audit record, built by AuditService. Column lengths match the caps AuditService applies;
 * createdAt is set when the row is first saved.
 */
@Entity
public class AuditEvent extends BaseEntity {

    /**
     * The class has no setter for this field. The not-null rule is met only because onCreate runs
     * just before the insert.
     */
    @Column(nullable = false)
    private Instant createdAt;

    /**
     * Unlike createdAt, action and objectType, none of the actor fields is marked not null, so a
     * row can be stored with no known actor.
     */
    private Long actorUserId;

    @Column(length = 320)
    private String actorEmail;

    @Column(length = 20)
    private String actorRole;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 40)
    private AuditAction action;

    @Column(nullable = false, length = 80)
    private String objectType;

    private Long objectId;

    @Column(length = 500)
    private String objectTitle;

    @Column(length = 4000)
    private String details;

    /**
     * 45 characters fits the longest textual IPv6 address, including the form with an embedded
     * IPv4 part.
     */
    @Column(length = 45)
    private String ipAddress;

    @Column(length = 500)
    private String userAgent;

    @Column(length = 10)
    private String requestMethod;

    @Column(length = 1000)
    private String requestUri;

    @Column(length = 64)
    private String sessionIdHash;

    /**
     * JPA calls this once, before the first insert. A later update does not call it, so createdAt
     * keeps the time of the first save.
     */
    @PrePersist
    void onCreate() {
        createdAt = Instant.now();
    }

    public Long getActorUserId() { return actorUserId; }

    public void setActorUserId(Long actorUserId) { this.actorUserId = actorUserId; }

    public String getActorEmail() { return actorEmail; }

    public void setActorEmail(String actorEmail) { this.actorEmail = actorEmail; }

    public void setActorRole(String actorRole) { this.actorRole = actorRole; }

    public AuditAction getAction() { return action; }

    public void setAction(AuditAction action) { this.action = action; }

    public String getObjectType() { return objectType; }

    public void setObjectType(String objectType) { this.objectType = objectType; }

    public Long getObjectId() { return objectId; }

    public void setObjectId(Long objectId) { this.objectId = objectId; }

    public String getObjectTitle() { return objectTitle; }

    public void setObjectTitle(String objectTitle) { this.objectTitle = objectTitle; }

    public String getDetails() { return details; }

    public void setDetails(String details) { this.details = details; }

    public String getIpAddress() { return ipAddress; }

    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public void setRequestMethod(String requestMethod) { this.requestMethod = requestMethod; }

    public String getRequestUri() { return requestUri; }

    public void setRequestUri(String requestUri) { this.requestUri = requestUri; }

    public void setSessionIdHash(String sessionIdHash) { this.sessionIdHash = sessionIdHash; }
}
