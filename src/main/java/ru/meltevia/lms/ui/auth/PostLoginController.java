package ru.meltevia.lms.ui.auth;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.view.RedirectView;

import ru.meltevia.lms.security.CurrentUser;
import ru.meltevia.lms.user.UserRole;

/**
 * Target of a sign-in with no page asked for first. Only a signed-in user reaches it: an admin
 * goes to /admin, anyone else to /student.
 */
@Controller
public class PostLoginController {

    private final CurrentUser currentUser;

    public PostLoginController(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    @GetMapping("/post-login")
    RedirectView postLogin() {
        return new RedirectView(currentUser.hasRole(UserRole.ADMIN) ? "/admin" : "/student", true);
    }
}
