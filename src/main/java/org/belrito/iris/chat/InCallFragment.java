package org.belrito.iris.chat;

/**
 * The screen of the current call; nothing shows it. The home screen tells it apart from its own
 * screens.
 */
public class InCallFragment extends ChatBaseFragment {
}
