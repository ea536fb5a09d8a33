package com.belrito.android.xsilibrary.model;

/**
 * A conference the user can call into.
 */
public class ConferenceInfo {
}
