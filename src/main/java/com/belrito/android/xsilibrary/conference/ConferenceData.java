/*
 * Mutable holder of one room number, which stays null until setRoomNumber is called.
 */
package com.belrito.android.xsilibrary.conference;

/**
 * A meet-me conference room: its number. Empty when nothing was found.
 */
public class ConferenceData {

	private String roomNumber;

	public ConferenceData() {
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}
}
