/*
 * Shows a centered login form that submits credentials as a plain form post to the login path, and
 * flags a failed attempt when the page is opened with an error query parameter. Its labels are
 * built by a static helper, because the form field is initialized before the constructor body
 * runs.
 */
package ru.meltevia.lms.ui.auth;

import com.vaadin.flow.component.login.LoginForm;
import com.vaadin.flow.component.login.LoginI18n;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import ru.meltevia.lms.ui.PublicLinks;

@Route("login")
@PageTitle("Вход")
@AnonymousAllowed
public class LoginView extends VerticalLayout implements BeforeEnterObserver {

    private final LoginForm loginForm = new LoginForm(createLoginI18n());

    public LoginView() {
        setSizeFull();
        setAlignItems(Alignment.CENTER);
        setJustifyContentMode(JustifyContentMode.CENTER);

        // The form posts to the login path itself instead of handling the submit inside the view.
        loginForm.setAction("login");
        loginForm.setForgotPasswordButtonVisible(false);

        add(loginForm, PublicLinks.svedenLink());
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        var queryParameters = event.getLocation().getQueryParameters().getParameters();
        // Only the key's presence counts, so both ?error and ?error=x show the message, and
        // entering without it clears an earlier error.
        loginForm.setError(queryParameters.containsKey("error"));
    }

    private static LoginI18n createLoginI18n() {
        var i18n = LoginI18n.createDefault();
        i18n.getForm().setTitle("Вход в LMS");
        i18n.getForm().setUsername("Email");
        i18n.getForm().setPassword("Пароль");
        i18n.getForm().setSubmit("Войти");
        i18n.getErrorMessage().setTitle("Не удалось войти");
        i18n.getErrorMessage().setMessage("Проверьте email и пароль.");
        return i18n;
    }
}
