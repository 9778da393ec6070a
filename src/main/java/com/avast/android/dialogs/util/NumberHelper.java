/*
 * Turns a string into an int, returning the given default when it is null or Integer.valueOf
 * throws; for example "12a" gives the default.
 */
package com.avast.android.dialogs.util;

public class NumberHelper {

    public static int parseInt(String stringValue, int defaultValue) {
        if (stringValue == null) {
            return defaultValue;
        } else {
            try {
                return Integer.valueOf(stringValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }
}
