/*
 * Builds the application shell that the routed views share: a navbar with a drawer toggle, the
 * title and a logout button, and a drawer holding a side navigation, a header and a footer link.
 * The constructor first registers the session error handler, then builds the header and then the
 * drawer. The drawer's entries come from the static navigationItems, which picks labels and target
 * view classes from the current user's roles. Because that method needs only a CurrentUser, the
 * list can be computed without building any components.
 */
package ru.meltevia.lms.ui;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.ui.admin.AdminDashboardView;
import ru.meltevia.lms.ui.admin.CourseEditView;
import ru.meltevia.lms.ui.admin.CourseListView;
import ru.meltevia.lms.ui.admin.EnrollmentView;
import ru.meltevia.lms.ui.admin.LessonEditView;
import ru.meltevia.lms.ui.admin.SettingsView;
import ru.meltevia.lms.ui.admin.StudentEditView;
import ru.meltevia.lms.ui.admin.StudentListView;
import ru.meltevia.lms.ui.admin.SubmissionReviewView;
import ru.meltevia.lms.ui.student.StudentDashboardView;
import ru.meltevia.lms.ui.student.StudentSubmissionsView;
import ru.meltevia.lms.user.UserRole;

/**
 * Lets any authenticated user open the layout; role limits come from the annotations on the views
 * placed inside it.
 */
@PermitAll
public class MainLayout extends AppLayout {

    private static final Logger log = LoggerFactory.getLogger(MainLayout.class);
    /**
     * Marked transient so these injected beans are left out when the layout is serialized with the
     * session, and they are not restored with it.
     */
    private final transient CurrentUser currentUser;
    private final transient AuthenticationContext authenticationContext;

    public MainLayout(CurrentUser currentUser, AuthenticationContext authenticationContext) {
        this.currentUser = currentUser;
        this.authenticationContext = authenticationContext;
        log.debug("Creating main layout");
        // Runs on every layout construction, so the current session's error handler is set again
        // each time a layout is built.
        UiNotifications.registerBusinessErrorHandler();
        createHeader();
        createDrawer();
    }

    /**
     * Admin entries always come before student entries, and the list keeps insertion order, which
     * is the drawer order. A user with only ADMIN gets 9 items, only STUDENT 2, both roles 11, and
     * neither role an empty list and an empty drawer.
     */
    static List<NavigationItem> navigationItems(CurrentUser currentUser) {
        var items = new ArrayList<NavigationItem>();

        if (currentUser.hasRole(UserRole.ADMIN)) {
            log.debug("Adding admin navigation items");
            items.add(new NavigationItem("Админка", AdminDashboardView.class));
            items.add(new NavigationItem("Ученики", StudentListView.class));
            items.add(new NavigationItem("Новый ученик", StudentEditView.class));
            items.add(new NavigationItem("Курсы", CourseListView.class));
            items.add(new NavigationItem("Редактирование курса", CourseEditView.class));
            items.add(new NavigationItem("Уроки", LessonEditView.class));
            items.add(new NavigationItem("Назначения", EnrollmentView.class));
            items.add(new NavigationItem("Проверка работ", SubmissionReviewView.class));
            items.add(new NavigationItem("Настройки", SettingsView.class));
        }

        // Not an else branch: the roles are checked independently, so a user holding both roles
        // sees both groups.
        if (currentUser.hasRole(UserRole.STUDENT)) {
            log.debug("Adding student navigation items");
            items.add(new NavigationItem("Кабинет", StudentDashboardView.class));
            items.add(new NavigationItem("Мои ответы", StudentSubmissionsView.class));
        }

        log.debug("Built navigation item count={}", items.size());
        return items;
    }

    private void createHeader() {
        log.debug("Creating main layout header");
        H1 title = new H1("Academy LMS");
        title.getStyle()
                .set("font-size", "var(--lumo-font-size-l)")
                .set("margin", "0");

        // Logout goes through Vaadin's AuthenticationContext, which ends the Spring Security
        // session and redirects.
        Button logoutButton = new Button("Выйти", event -> authenticationContext.logout());
        // Inside the flex row, an auto left margin pushes the button to the far right, past the
        // title.
        logoutButton.getStyle().set("margin-left", "auto");

        HorizontalLayout header = new HorizontalLayout(new DrawerToggle(), title, logoutButton);
        header.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        header.setWidthFull();
        header.setPadding(true);
        header.setSpacing(true);

        addToNavbar(header);
    }

    private void createDrawer() {
        log.debug("Creating main layout drawer");
        SideNav navigation = new SideNav();
        navigation.setWidthFull();
        // Each item becomes a SideNavItem that links to the route of its view class, in list
        // order.
        navigationItems(currentUser).stream()
                .map(item -> new SideNavItem(item.label(), item.view()))
                .forEach(navigation::addItem);

        H1 drawerTitle = new H1("Academy");
        drawerTitle.getStyle()
                .set("font-size", "var(--lumo-font-size-xl)")
                .set("margin", "0");

        Header drawerHeader = new Header(drawerTitle);
        drawerHeader.getStyle()
                .set("padding", "var(--lumo-space-m) var(--lumo-space-m) var(--lumo-space-s)");

        // Uses the same public link builder as other pages, so the footer link opens in a new tab.
        Footer drawerFooter = new Footer(PublicLinks.svedenLink());
        drawerFooter.getStyle()
                .set("padding", "var(--lumo-space-m)")
                .set("font-size", "var(--lumo-font-size-s)");

        addToDrawer(drawerHeader, navigation, drawerFooter);
    }

    /**
     * Pairs a visible label with the routed component class to navigate to; the bound restricts
     * targets to Vaadin components.
     */
    record NavigationItem(String label, Class<? extends Component> view) {

    }
}
