/*
 * Read-only model of a vCard lookup answer: a list of VCard entries, each with id, display name,
 * e-mail address and a base64 PNG photo.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The vCards the UMS server found for an id (IMP id, e-mail address or number).
 */
public class VCardResponse {

    /**
     * Null, not empty, when no list was filled in, so callers must check it before iterating.
     */
    private List<VCard> vcards;

    public List<VCard> getVcards() {
        return vcards;
    }

    /**
     * One contact card: id, name, e-mail address and photo (base64 PNG).
     */
    public static class VCard {

        private String id;
        private String displayName;
        private String email;
        private String photo;

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmail() {
            return email;
        }

        /** The photo as base64 PNG, may be null. */
        public String getPhoto() {
            return photo;
        }
    }
}
