package com.belrito.android.xsilibrary.session;

/**
 * The current chat session (a one-to-one chat or a room).
 */
public class ChatSession {

	private final String id;
	private final String ownerId;
	private final boolean room;

	/** A session with a window id; ownerId is the room's owner, room tells a room from a one-to-one chat. */
	public ChatSession(String id, String ownerId, boolean room) {
		this.id = id;
		this.ownerId = ownerId;
		this.room = room;
	}

	public String getId() {
		return id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public boolean isRoom() {
		return room;
	}
}
