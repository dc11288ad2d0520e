/*
 * Checks the default number of access days kept as a platform setting. With no stored row it falls
 * back to 30. Setting a value stores it as text and writes an audit event. A stored value that is
 * not a positive number is refused when it is read.
 */
package ru.meltevia.lms.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.meltevia.lms.LmsTestSupport;
import ru.meltevia.lms.audit.AuditAction;
import ru.meltevia.lms.common.ValidationException;

class PlatformSettingsServiceTest extends LmsTestSupport {

    @Autowired
    private PlatformSettingsService platformSettingsService;
    @Autowired
    private PlatformSettingRepository platformSettingRepository;

    /**
     * Deleting every setting after each test brings back the fallback of 30 for later tests.
     */
    @AfterEach
    void removeSetting() {
        platformSettingRepository.deleteAll();
    }

    @Test
    void defaultAccessDaysFallBackTo30AndCanBeChanged() {
        assertThat(platformSettingsService.getDefaultAccessDays()).isEqualTo(30);
        signIn(admin());
        // The value is stored as the string "14", and later reads parse it back to an int.
        PlatformSetting setting = platformSettingsService.setDefaultAccessDays(14);

        assertThat(platformSettingsService.getDefaultAccessDays()).isEqualTo(14);
        assertThat(setting.getValue()).isEqualTo("14");
        // The setting has earlier audit events from other tests, so only the last one is checked
        // for the admin as its actor.
        assertThat(auditEvents(AuditAction.PLATFORM_SETTING_UPDATED, setting.getId()))
                .last().satisfies(event -> assertThat(event.getActorEmail()).isEqualTo(ADMIN_EMAIL));
        // Zero is refused when set, in the same way that non-positive stored values are refused
        // when read.
        assertThatThrownBy(() -> platformSettingsService.setDefaultAccessDays(0)).isInstanceOf(ValidationException.class);
    }

    @Test
    void storedValueThatIsNoPositiveNumberIsRefused() {
        PlatformSetting setting = new PlatformSetting();
        setting.setKey(PlatformSettingsService.DEFAULT_ACCESS_DAYS_KEY);
        for (String value : new String[] {"-5", "ten"}) {
            setting.setValue(value);
            // The saved entity is kept so the second pass updates the same row with "ten" instead
            // of adding a second row with the same key.
            setting = platformSettingRepository.save(setting);
            assertThatThrownBy(() -> platformSettingsService.getDefaultAccessDays()).isInstanceOf(ValidationException.class);
        }
    }
}
