/*
 * Configures the Vaadin app shell so every page loads the aura stylesheet, runs an inline script
 * that sets the document language to Russian, and uses favicon.svg as its icon.
 */
package ru.meltevia.lms;

import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Inline;
import com.vaadin.flow.server.AppShellSettings;

@StyleSheet("aura/aura.css")
public class LmsAppShell implements AppShellConfigurator {
    @Override
    public void configurePage(AppShellSettings settings) {
        settings.addInlineWithContents("document.documentElement.lang = 'ru';", Inline.Wrapping.JAVASCRIPT);
        settings.addFavIcon("icon", "favicon.svg", "any");
    }
}
