/*
 * Spring Data JPA access to stored platform settings, looked up by their key string.
 */
package ru.meltevia.lms.settings;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlatformSettingRepository extends JpaRepository<PlatformSetting, Long> {

    Optional<PlatformSetting> findByKey(String key);

    boolean existsByKey(String key);
}
