package com.belrito.android.xsilibrary.session;

/**
 * The current chat session (a one-to-one chat or a room).
 */
public class ChatSession {
}
