/*
 * Lets an admin view and change the platform-wide default access period in days. The current value
 * is read from PlatformSettingsService when the view is built. The save button writes the field's
 * value back through the same service inside UiNotifications.runWithBusinessNotifications.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import ru.meltevia.lms.settings.PlatformSettingsService;
import ru.meltevia.lms.ui.MainLayout;
import ru.meltevia.lms.ui.UiNotifications;

@Route(value = "admin/settings", layout = MainLayout.class)
@PageTitle("Настройки")
@RolesAllowed("ADMIN")
public class SettingsView extends VerticalLayout {

    private final transient PlatformSettingsService platformSettingsService;
    private final IntegerField defaultAccessDaysField = new IntegerField("Срок обучения по умолчанию, дней");

    public SettingsView(PlatformSettingsService platformSettingsService) {
        this.platformSettingsService = platformSettingsService;

        setPadding(true);
        setSpacing(true);

        // The step buttons and the minimum of 1 match a period counted in whole days.
        defaultAccessDaysField.setMin(1);
        defaultAccessDaysField.setStepButtonsVisible(true);

        Button saveButton = new Button("Сохранить", event -> saveSettings());
        FormLayout form = new FormLayout(defaultAccessDaysField, saveButton);
        // One column below 640px of width; from 640px the field and the save button sit side by
        // side.
        form.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 2)
        );

        add(new H1("Настройки"), form);
        // The stored value is loaded after the form is built, so the field opens showing the
        // current setting.
        defaultAccessDaysField.setValue(platformSettingsService.getDefaultAccessDays());
    }

    /**
     * An empty field is rejected by requireValue before the service is called; otherwise the value
     * is unboxed with intValue and saved.
     */
    private void saveSettings() {
        UiNotifications.runWithBusinessNotifications(() ->
                platformSettingsService.setDefaultAccessDays(AdminViewSupport.requireValue(defaultAccessDaysField.getValue(), "Default access days").intValue())
        );
    }
}
