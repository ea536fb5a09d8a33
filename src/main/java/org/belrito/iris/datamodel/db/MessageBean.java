/*
 * A plain Serializable holder for one chat message as MessageStore writes and reads it: the ids of
 * the message, its window, thread and owner, plus sender, body, send time and status. Every field
 * can change and starts at null or 0. Because 0 is STATUS_UNREAD, a bean saved without setStatus
 * counts as unread.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A stored chat message of a chat window (a one-to-one chat or a room).
 */
public class MessageBean implements Serializable {

    /** Status of a received message not read yet. */
    public static final int STATUS_UNREAD = 0;
    /** Status of a sent message. */
    public static final int STATUS_SENT = 1;
    /** Status of a read message. */
    public static final int STATUS_READ = 2;

    /**
     * This is the primary key of the messages table; a second bean with the same id is ignored
     * when saved, and the first copy stays.
     */
    private String messageId;
    private String windowId;
    /**
     * For messages from the server, saveMessages sets this to the same value as the window id.
     */
    private String threadId;
    /**
     * The store compares the window and owner columns without regard to case, so ids that differ
     * only in case select the same messages.
     */
    private String ownerId;
    private String sender;
    private String body;
    private long timestamp;
    private int status;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** The chat window: the room id, or the other user's id in a one-to-one chat. */
    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    /** The conversation thread the message belongs to. */
    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /** The owner of the chat window: the room's owner, or the signed-in user for a chat. */
    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The time the message was sent, in ms. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** STATUS_UNREAD, STATUS_SENT or STATUS_READ. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
