/*
 * Answers GET requests on three public paths, each with and without a trailing slash, with a
 * permanent redirect to a fixed external page.
 */
package ru.meltevia.lms.ui.publicsite;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class PublicRedirectController {

    @GetMapping({"/courses", "/courses/"})
    RedirectView courses() {
        return permanentRedirect("https://eduplat.example/kursy/");
    }

    @GetMapping({"/privacy-policy", "/privacy-policy/"})
    RedirectView privacyPolicy() {
        return permanentRedirect("https://eduplat.example/politika-konfidencialnosti/");
    }

    @GetMapping({"/spasibo", "/spasibo/"})
    RedirectView spasibo() {
        return permanentRedirect("https://eduplat.example/spasibo/");
    }

    private static RedirectView permanentRedirect(String url) {
        var redirectView = new RedirectView(url);
        // Sends 301 instead of RedirectView's default temporary redirect.
        redirectView.setStatusCode(HttpStatus.MOVED_PERMANENTLY);
        // Without this, model attributes could be appended to the target as query parameters.
        redirectView.setExposeModelAttributes(false);
        return redirectView;
    }
}
