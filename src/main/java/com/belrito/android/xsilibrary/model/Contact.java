/*
 * Mutable pair of a directory id and a chat id; a row with only the id set has a null chat id.
 */
package com.belrito.android.xsilibrary.model;

/**
 * A directory contact; placeholder rows of a list are contacts with only an id.
 */
public class Contact {

	private String id;
	private String chatId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}
}
