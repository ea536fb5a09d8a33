package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The presence of the user and of the other users the UMS server knows.
 */
public class PresenceInfoResponse {

    private List<Presence> presence;

    /**
     * One user's presence state and note.
     */
    public static class Presence {

        private String userId;
        private String state;
        private String note;
    }
}
