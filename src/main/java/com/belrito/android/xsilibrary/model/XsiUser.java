package com.belrito.android.xsilibrary.model;

/**
 * An XSI user that can be called.
 */
public class XsiUser {
}
