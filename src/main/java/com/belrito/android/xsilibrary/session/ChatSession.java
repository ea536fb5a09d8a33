/*
 * Immutable pair of an owner id and a room flag, both fixed at construction; there are no setters.
 */
package com.belrito.android.xsilibrary.session;

/**
 * The current chat session (a one-to-one chat or a room).
 */
public class ChatSession {

	private final String ownerId;
	private final boolean room;

	/** A session: ownerId is the room's owner, room tells a room from a one-to-one chat. */
	public ChatSession(String ownerId, boolean room) {
		this.ownerId = ownerId;
		this.room = room;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public boolean isRoom() {
		return room;
	}
}
