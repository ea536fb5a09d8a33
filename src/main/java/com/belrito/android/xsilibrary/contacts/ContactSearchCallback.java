/*
 * Callback contract of a contact search: onSearchResult gets the first list, onServerSearchResult
 * gets the server's list with a VCard and the server type, and onError gets the failure.
 */
package com.belrito.android.xsilibrary.contacts;

import com.belrito.android.xsilibrary.core.VCard;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Results of a contact search: local or first results, then server results, or the error.
 */
public interface ContactSearchCallback {

	void onSearchResult(ArrayList<ContactInfo> contactInfos, String searchString);

	void onServerSearchResult(ArrayList<ContactInfo> contactInfos, String searchString, VCard vCard, int currentServerType);

	void onError(XsiException exception);
}
