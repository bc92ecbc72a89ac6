/*
 * Pins the exact HTML that FormResponseBoxBuilder emits, both with every part added and with
 * nothing added.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class FormResponseBoxBuilderTest {

    @Test
    public void builderPutsImagesAndTextInTheirOwnContainers() {
        String html = new FormResponseBoxBuilder.Builder()
                .setResponseContentClasses("logout")
                .addResponseHeading("<strong>Logout</strong>")
                .addResponseImage("<img src=\"bell.svg\">")
                .addResponseMessage("Sent for approval.")
                .addResponseContent("<a href=\"/\">Home</a>")
                .build();
        // The image gets its own div before the text div. Heading, message and extra content
        // follow in that order inside the text div, and the extra class is appended to
        // response-content.
        assertEquals("<div class=\"form-response-box\"><div class=\"response-content logout\">"
                + "<div class=\"response-image\"><img src=\"bell.svg\"></div>"
                + "<div class=\"response-text\"><h3 class=\"response-heading\"><strong>Logout</strong></h3>"
                + "<p class=\"response-message\">Sent for approval.</p><a href=\"/\">Home</a></div></div></div>", html);

        // With nothing added, no image or text div is emitted, only the two outer divs.
        assertEquals("<div class=\"form-response-box\"><div class=\"response-content\"></div></div>",
                new FormResponseBoxBuilder.Builder().build());
    }
}
