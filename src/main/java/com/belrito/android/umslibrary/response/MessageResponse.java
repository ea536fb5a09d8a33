/*
 * Read-only model of a message list answer: a list of Message entries, each with id, sender,
 * recipient, body and a time in milliseconds. The list is null when it was never set.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * The messages the UMS server holds for the user since a given time.
 */
public class MessageResponse {

    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * One message: id, sender, recipient, text and time (ms).
     */
    public static class Message {

        private String id;
        private String from;
        private String to;
        private String body;
        /**
         * A primitive long, so a missing timestamp reads as 0.
         */
        private long timestamp;

        public String getId() {
            return id;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public String getBody() {
            return body;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
