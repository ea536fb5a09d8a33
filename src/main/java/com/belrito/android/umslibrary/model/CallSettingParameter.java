/*
 * Read-only data of one server-configured parameter: its key, its value as text and a type name.
 * The class has no setters and no constructor arguments, so all three fields stay null unless they
 * are filled from outside the class.
 */
package com.belrito.android.umslibrary.model;

/**
 * An extra parameter of the web call settings page, from the server config. The page gets it as a
 * JSON field whose value is converted by its type.
 */
public class CallSettingParameter {

    private String key;
    private String value;
    private String type;

    /** JSON key of the parameter. */
    public String getKey() {
        return key;
    }

    /** The value as text. */
    public String getValue() {
        return value;
    }

    /** "boolean", "integer", "decimal" or anything else for a string. */
    public String getType() {
        return type;
    }
}
