package com.belrito.android.xsilibrary.core;

/**
 * A contact's vCard as the server returns it with a search result.
 */
public class VCard {
}
