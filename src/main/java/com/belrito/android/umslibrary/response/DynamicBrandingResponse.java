/*
 * Read-only model of the branding answer: a Branding body plus the XSI endpoint URL and actions
 * path. Branding holds lists of Color and Text overrides, one Image with the logo's base URL, and
 * a nullable paste/edit flag that is resolved against a default the caller gives.
 */
package com.belrito.android.umslibrary.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The branding the UMS server gives the signed-in user: colours, texts and the logo, and the XSI
 * server the user's branding points at.
 */
public class DynamicBrandingResponse {

    private Branding branding;
    private String xsiEndpointUrl;
    private String xsiActionsPath;

    /** The branding body; null when the user has no branding. */
    public Branding getBranding() {
        return branding;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    /**
     * Colour and text overrides, the logo, and the paste/edit flag of the login fields.
     */
    public static class Branding {

        /**
         * Both lists start as empty lists, so a Branding with no overrides returns empty lists
         * rather than null.
         */
        private List<Color> colors = new ArrayList<>();
        private List<Text> text = new ArrayList<>();
        private Image images;
        /**
         * Boxed Boolean so that "not given" (null) is told apart from false; the getter below
         * turns null into the caller's default.
         */
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors;
        }

        public List<Text> getText() {
            return text;
        }

        /** The logo; null when the branding has none. */
        public Image getImages() {
            return images;
        }

        /** Whether paste and edit actions are allowed in the login fields, defaultValue if unset. */
        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            // Example: with the flag unset and defaultValue true the result is true; with the flag
            // set to false the result is false whatever the default.
            return usernameAndPasswordPasteEditActionEnabled != null
                    ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    /**
     * A colour override: the name of a colour resource and "#RRGGBB" or "#AARRGGBB".
     */
    public static class Color {

        private String name;
        /**
         * The string is kept as given; nothing here checks it against the two formats.
         */
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    /**
     * The logo: the base URL its files are fetched from.
     */
    public static class Image {

        private String src;

        public String getSrc() {
            return src;
        }
    }

    /**
     * A text override of one text id in one language.
     */
    public static class Text {

        private String name;
        private String language;
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }
}
