/*
 * Spring Data builds each query from its method name. One method returns events for one action,
 * oldest first. The other two return events for one actor, newest first, found by user id or by
 * case-insensitive email.
 */
package ru.meltevia.lms.audit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuditEventRepository extends JpaRepository<AuditEvent, Long> {

    List<AuditEvent> findAllByActionOrderByCreatedAtAsc(AuditAction action);

    List<AuditEvent> findAllByActorUserIdOrderByCreatedAtDesc(Long actorUserId);

    List<AuditEvent> findAllByActorEmailIgnoreCaseOrderByCreatedAtDesc(String actorEmail);
}
