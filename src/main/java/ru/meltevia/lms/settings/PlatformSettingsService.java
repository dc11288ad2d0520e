/*
 * Reads and writes the default number of access days, stored as a decimal string under one
 * settings key. The read falls back to 30 only when no row exists or its stored value is null. A
 * stored value that is not a positive integer raises ValidationException instead of falling back.
 * The write validates first, then updates the existing row or creates it, saves, and records an
 * audit entry with the saved id, all inside the class-level transaction.
 */
package ru.meltevia.lms.settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.audit.AuditService;
import ru.meltevia.lms.common.ValidationException;

@Service
@Transactional
public class PlatformSettingsService {

    private static final Logger log = LoggerFactory.getLogger(PlatformSettingsService.class);

    public static final String DEFAULT_ACCESS_DAYS_KEY = "defaultAccessDays";
    /**
     * Returned when no setting row exists; it is never written back to storage.
     */
    public static final int FALLBACK_DEFAULT_ACCESS_DAYS = 30;

    private final PlatformSettingRepository platformSettingRepository;
    private final AuditService auditService;

    public PlatformSettingsService(
            PlatformSettingRepository platformSettingRepository,
            AuditService auditService
    ) {
        this.platformSettingRepository = platformSettingRepository;
        this.auditService = auditService;
    }

    @Transactional(readOnly = true)
    public int getDefaultAccessDays() {
        log.debug("Loading platform setting key={}", DEFAULT_ACCESS_DAYS_KEY);
        // Example: a stored "14" gives 14, no row gives 30, and a stored "0" or "abc" throws
        // ValidationException.
        int days = platformSettingRepository.findByKey(DEFAULT_ACCESS_DAYS_KEY)
                .map(PlatformSetting::getValue)
                .map(this::parseDefaultAccessDays)
                .orElse(FALLBACK_DEFAULT_ACCESS_DAYS);
        log.debug("Resolved platform setting key={} value={}", DEFAULT_ACCESS_DAYS_KEY, days);
        return days;
    }

    public PlatformSetting setDefaultAccessDays(int days) {
        log.debug("Updating platform setting key={} requestedValue={}", DEFAULT_ACCESS_DAYS_KEY, days);
        // Runs before any lookup, so a zero or negative value leaves storage untouched and writes
        // no audit entry.
        validateAccessDays(days);
        PlatformSetting setting = platformSettingRepository.findByKey(DEFAULT_ACCESS_DAYS_KEY)
                .orElseGet(() -> {
                    log.debug("Creating missing platform setting key={}", DEFAULT_ACCESS_DAYS_KEY);
                    PlatformSetting created = new PlatformSetting();
                    created.setKey(DEFAULT_ACCESS_DAYS_KEY);
                    return created;
                });
        // Integer.toString keeps the stored form exactly what parseDefaultAccessDays reads back,
        // e.g. 45 becomes "45".
        setting.setValue(Integer.toString(days));
        PlatformSetting savedSetting = platformSettingRepository.save(setting);
        log.info("Updated platform setting key={} value={}", DEFAULT_ACCESS_DAYS_KEY, days);
        // Recorded after save so that the id is available even for a newly created row.
        auditService.record(
                AuditAction.PLATFORM_SETTING_UPDATED,
                "platform_setting",
                savedSetting.getId(),
                savedSetting.getKey(),
                AuditService.details("value", days)
        );
        return savedSetting;
    }

    private int parseDefaultAccessDays(String value) {
        try {
            // parseInt rejects surrounding spaces and values beyond int range, e.g. " 14" or
            // "3000000000", and both end in the ValidationException below.
            int days = Integer.parseInt(value);
            validateAccessDays(days);
            log.debug(
                    "Parsed platform setting key={} rawValue={} parsedValue={}",
                    DEFAULT_ACCESS_DAYS_KEY,
                    value,
                    days
            );
            return days;
        } catch (NumberFormatException ex) {
            log.debug("Failed to parse platform setting key={} rawValue={}", DEFAULT_ACCESS_DAYS_KEY, value);
            throw new ValidationException("Default access days setting must be an integer");
        }
    }

    private static void validateAccessDays(int days) {
        if (days <= 0) {
            throw new ValidationException("Access days must be positive");
        }
    }
}
