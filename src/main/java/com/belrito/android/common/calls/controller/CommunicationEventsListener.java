/*
 * Callback pair for call events: implementers are told when a call ends and when the set of calls
 * changes.
 */
package com.belrito.android.common.calls.controller;

/**
 * Listener of call events: a call ended, the set of calls changed.
 */
public interface CommunicationEventsListener {

	void onCallEnded();

	void onCallsUpdated();
}
