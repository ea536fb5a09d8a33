package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The messages the UMS server holds for the user since a given time.
 */
public class MessageResponse {

    private List<Message> messages;

    /**
     * One message: sender, recipient, text and time (ms).
     */
    public static class Message {

        private String from;
        private String to;
        private String body;
        private long timestamp;
    }
}
