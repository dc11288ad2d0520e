/*
 * Admin landing page at the "admin" route, open only to the ADMIN role and shown inside
 * MainLayout. It shows a heading, a short description and a wrapping row of buttons that link to
 * the admin pages.
 */
package ru.meltevia.lms.ui.admin;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import ru.meltevia.lms.ui.MainLayout;

@Route(value = "admin", layout = MainLayout.class)
@PageTitle("Админка")
@RolesAllowed("ADMIN")
public class AdminDashboardView extends VerticalLayout {

    public AdminDashboardView() {
        setPadding(true);
        setSpacing(true);

        add(
                new H1("Админская панель"),
                new Paragraph("Ученики, курсы, уроки, назначения, проверка работ и настройки."),
                actions(
                        action("/admin/students", "Ученики"),
                        action("/admin/courses", "Курсы"),
                        action("/admin/lessons", "Уроки"),
                        action("/admin/enrollments", "Назначения"),
                        action("/admin/submissions", "Проверка работ"),
                        action("/admin/settings", "Настройки")
                )
        );
    }

    /**
     * Wrapping lets the buttons flow onto new lines on narrow screens; the gap sets the spacing
     * between buttons and between rows.
     */
    private static FlexLayout actions(Anchor... links) {
        FlexLayout layout = new FlexLayout(links);
        layout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        layout.getStyle().set("gap", "var(--lumo-space-s)");
        return layout;
    }

    /**
     * The Button sits inside an Anchor, so clicking it follows the href; removing text decoration
     * stops the label from being underlined like a link.
     */
    private static Anchor action(String href, String label) {
        Anchor link = new Anchor(href);
        link.getStyle().set("text-decoration", "none");
        link.add(new Button(label));
        return link;
    }
}
