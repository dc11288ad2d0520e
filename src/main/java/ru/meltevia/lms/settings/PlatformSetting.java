package ru.meltevia.lms.settings;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import ru.meltevia.lms.common.BaseEntity;

/**
 * One platform setting stored as text. KEY and VALUE are reserved words in H2, so the columns
 * have other names.
 */
@Entity
public class PlatformSetting extends BaseEntity {

    @Column(name = "setting_key", nullable = false, unique = true, length = 100)
    private String key;

    @Column(name = "setting_value", nullable = false, length = 1000)
    private String value;

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
