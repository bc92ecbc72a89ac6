package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder class for creating the HTML of form response boxes.
 * 
 * <p>Image elements are placed in a "response-image" container and all other
 * elements in a "response-text" container.</p>
 * 
 * <p><b>IMPORTANT:</b> All content parameters accept pre-rendered HTML strings.</p>
 * 
 * <p><b>Usage Example:</b></p>
 * <pre>
 * String responseBox = new FormResponseBoxBuilder.Builder()
 *     .addResponseImage(notificationIconHtml)
 *     .addResponseHeading("<p><strong>Logout</strong></p>")
 *     .addResponseMessage("<p>Your request is sent to controller for approval.</p>")
 *     .build();
 * </pre>
 */
public class FormResponseBoxBuilder {
    
    private final List<ResponseElement> elements;
    private final String responseContentClasses;
    
    /**
     * Private constructor - use Builder to create instances.
     * 
     * @param builder The builder instance
     */
    private FormResponseBoxBuilder(Builder builder) {
        // This keeps the Builder's own list rather than a copy. Because build() renders straight
        // away, elements added later only show up in later builds.
        this.elements = builder.elements;
        this.responseContentClasses = builder.responseContentClasses;
    }
    
    /**
     * Renders the complete form response box HTML.
     * 
     * @return HTML string for the complete form response box
     */
    private String render() {
        StringBuilder html = new StringBuilder();
        
        // Outer container
        html.append("<div class=\"form-response-box\">");
        
        // Content wrapper with optional classes
        html.append("<div class=\"response-content");
        // Null and empty both mean no extra classes, which keeps a trailing space out of the class
        // attribute. The value is inserted exactly as given.
        if (responseContentClasses != null && !responseContentClasses.isEmpty()) {
            html.append(" ").append(responseContentClasses);
        }
        html.append("\">");
        
        // Split elements into image and text content, keeping their order
        StringBuilder imgContent = new StringBuilder();
        StringBuilder textContent = new StringBuilder();
        
        // All images go ahead of all text, whatever order they were added in, while each group
        // keeps its add order. For example, adding message, image, heading renders as image, then
        // message, heading.
        for (ResponseElement element : elements) {
            if (element.type == ResponseElementType.IMG) {
                imgContent.append(element.render());
            } else {
                textContent.append(element.render());
            }
        }
        
        // Add image in its own container
        if (imgContent.length() > 0) {
            // A container is written only when its group produced at least one character. A box
            // whose only image is an empty string gets no response-image div. A null image renders
            // as the text "null" and still opens the container.
            html.append("<div class=\"response-image\">");
            html.append(imgContent.toString());
            html.append("</div>");
        }
        
        // Add text content in its own container
        if (textContent.length() > 0) {
            html.append("<div class=\"response-text\">");
            html.append(textContent.toString());
            html.append("</div>");
        }
        
        html.append("</div>"); // End response-content
        html.append("</div>"); // End form-response-box
        
        return html.toString();
    }
    
    /**
     * Enum representing different types of response elements.
     */
    private enum ResponseElementType {
        IMG,        // Image element
        HEADING,    // Heading element (wrapped in <h3>)
        MESSAGE,    // Message element (wrapped in <p>)
        CONTENT     // Generic content element
    }
    
    /**
     * Inner class representing a single response element.
     */
    private static class ResponseElement {
        private final ResponseElementType type;
        private final String content;
        
        ResponseElement(ResponseElementType type, String content) {
            this.type = type;
            this.content = content;
        }
        
        String render() {
            switch (type) {
                case IMG:
                    // Image and generic content pass through unchanged, and only HEADING and
                    // MESSAGE get a wrapper. No content is escaped at any point.
                    return content;
                case HEADING:
                    return "<h3 class=\"response-heading\">" + content + "</h3>";
                case MESSAGE:
                    return "<p class=\"response-message\">" + content + "</p>";
                case CONTENT:
                    return content;
                // Every constant is handled above. The default exists because each path of this
                // switch statement must return a value.
                default:
                    return "";
            }
        }
    }
    
    /**
     * Builder class for constructing form response box HTML.
     */
    public static class Builder {
        
        /**
         * Every instance built from this Builder keeps this same list, so a second build() renders
         * everything added so far, not only the new elements.
         */
        private final List<ResponseElement> elements;
        private String responseContentClasses;
        
        /**
         * Creates a new Builder with default values.
         */
        public Builder() {
            this.elements = new ArrayList<>();
            // Starts empty rather than null; render() treats both the same way.
            this.responseContentClasses = "";
        }
        
        /**
         * Sets custom CSS classes for the response content container.
         * These are additional classes beyond the default "response-content" class.
         * 
         * @param classes Space-separated CSS classes
         * @return This builder for method chaining
         */
        public Builder setResponseContentClasses(String classes) {
            this.responseContentClasses = classes;
            return this;
        }
        
        /**
         * Adds an image element to the response.
         * 
         * <p><b>IMPORTANT:</b> The imgHtml parameter should contain the fully rendered HTML.</p>
         * 
         * @param imgHtml The pre-rendered image HTML
         * @return This builder for method chaining
         */
        public Builder addResponseImage(String imgHtml) {
            elements.add(new ResponseElement(ResponseElementType.IMG, imgHtml));
            return this;
        }
        
        /**
         * Adds a heading element to the response.
         * The heading is wrapped in an &lt;h3&gt; tag with the response-heading class.
         * 
         * <p><b>IMPORTANT:</b> The headingHtml parameter should contain HTML content.</p>
         * 
         * <p><b>Examples:</b></p>
         * <ul>
         *   <li>addResponseHeading("&lt;p&gt;&lt;strong&gt;Logout&lt;/strong&gt;&lt;/p&gt;")</li>
         *   <li>addResponseHeading("&lt;p&gt;No Data&lt;/p&gt;")</li>
         * </ul>
         * 
         * @param headingHtml The pre-rendered heading HTML
         * @return This builder for method chaining
         */
        public Builder addResponseHeading(String headingHtml) {
            elements.add(new ResponseElement(ResponseElementType.HEADING, headingHtml));
            return this;
        }
        
        /**
         * Adds a message element to the response.
         * The message is wrapped in a &lt;p&gt; tag with the response-message class.
         * 
         * <p><b>IMPORTANT:</b> The messageHtml parameter should contain the fully rendered HTML.</p>
         * 
         * <p><b>Example:</b></p>
         * <ul>
         *   <li>addResponseMessage("&lt;p&gt;Your request is sent to controller for approval.&lt;/p&gt;")</li>
         * </ul>
         * 
         * @param messageHtml The pre-rendered message HTML
         * @return This builder for method chaining
         */
        public Builder addResponseMessage(String messageHtml) {
            elements.add(new ResponseElement(ResponseElementType.MESSAGE, messageHtml));
            return this;
        }
        
        /**
         * Adds generic content to the response.
         * Use this for content that doesn't fit into specific categories.
         * 
         * <p><b>IMPORTANT:</b> The contentHtml parameter should contain the fully rendered HTML.</p>
         * 
         * <p><b>Example:</b></p>
         * <ul>
         *   <li>addResponseContent("&lt;div class=\"custom-content\"&gt;...&lt;/div&gt;")</li>
         * </ul>
         * 
         * @param contentHtml The pre-rendered content HTML
         * @return This builder for method chaining
         */
        public Builder addResponseContent(String contentHtml) {
            elements.add(new ResponseElement(ResponseElementType.CONTENT, contentHtml));
            return this;
        }
        
        /**
         * Builds the form response box and returns its HTML.
         * 
         * @return HTML string for the complete form response box
         */
        public String build() {
            // The HTML is rendered at once, so the string reflects only the elements and classes
            // present at this call.
            return new FormResponseBoxBuilder(this).render();
        }
    }
}
