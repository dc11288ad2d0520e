/*
 * Keeps the public organisation-information address and label in one place and builds an anchor to
 * it that opens in a new tab with rel=noopener.
 */
package ru.meltevia.lms.ui;

import com.vaadin.flow.component.html.Anchor;

public final class PublicLinks {

    public static final String SVEDEN_URL = "https://school.example/sveden/";
    public static final String SVEDEN_LABEL = "Сведения об образовательной организации";

    private PublicLinks() {

    }

    public static Anchor svedenLink() {
        Anchor link = new Anchor(SVEDEN_URL, SVEDEN_LABEL);
        link.setTarget("_blank");
        link.getElement().setAttribute("rel", "noopener");
        return link;
    }
}
