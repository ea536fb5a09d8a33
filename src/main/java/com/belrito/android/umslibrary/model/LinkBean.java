/*
 * Read-only model of the config's link set: a type that chooses how links appear in the menu, an
 * enabled flag, and a list of Link entries. Each Link has its own URL template, open target,
 * enabled and encode flags, and ref. Only Link has a setter, for its URL.
 */
package com.belrito.android.umslibrary.model;

import java.util.List;

/**
 * The web and support links of the server config.
 */
public class LinkBean {

    private String type;
    private boolean enabled;
    private List<Link> links;

    /** "direct" gives one menu entry per link; anything else one "support links" entry. */
    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Counts the links without a null check at the caller: a missing list gives 0, so a loop up to
     * this size never touches getLinks().
     */
    public int getLinkSize() {
        return links != null ? links.size() : 0;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * One web link. The URL is a template that may hold %(Name) placeholders.
     */
    public static class Link {

        private String url;
        private String target;
        private boolean enabled;
        private boolean encode;
        private String ref;

        public Link() {
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        /** "main" opens the link in the app, "ext" outside it. */
        public String getTarget() {
            return target;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /** Whether the values put in the placeholders are URL-encoded. */
        public boolean isEncode() {
            return encode;
        }

        public String getRef() {
            return ref;
        }
    }
}
