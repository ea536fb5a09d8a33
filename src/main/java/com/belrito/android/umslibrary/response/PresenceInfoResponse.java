/*
 * Read-only model of presence data: a list of Presence entries with user id, state and note. A
 * Presence can also be built locally from a state and note alone.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The presence of the user and of the other users the UMS server knows.
 */
public class PresenceInfoResponse {

    private List<Presence> presence;

    public List<Presence> getPresence() {
        return presence;
    }

    /**
     * One user's presence state and note.
     */
    public static class Presence {

        private String userId;
        private String state;
        private String note;

        /**
         * Leaves userId null, so an entry built here carries no user of its own.
         */
        public Presence(String state, String note) {
            this.state = state;
            this.note = note;
        }

        public String getUserId() {
            return userId;
        }

        public String getState() {
            return state;
        }

        public String getNote() {
            return note;
        }
    }
}
