/*
 * String utilities: joining values with a delimiter, and turning a stack trace into one
 * newline-separated string built on that join.
 */
package com.prinetix.touchpomarketplace.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class StringHelper {
    public static String join(CharSequence[] values, String delimiter) {
        return join(Arrays.asList(values), delimiter);
    }

    /**
     * Null or empty input gives "". Elements are appended with their string form, so ["a", "b",
     * "c"] with "," gives "a,b,c" and a null element appears as "null".
     */
    public static String join(Collection<?> values, String delimiter) {
        if (values == null || values.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Iterator<?> it = values.iterator();
        // The delimiter goes only between elements: the loop breaks after the last one, before
        // appending it.
        while (it.hasNext()) {
            sb.append(it.next());
            if (!it.hasNext()) {
                break;
            }

            sb.append(delimiter);
        }

        return sb.toString();
    }

    /**
     * Null frames are skipped. An empty trace gives "", and the result has no trailing newline.
     */
    public static String stackTraceAsString(StackTraceElement[] stackTrace) {
        if (stackTrace == null) {
            return null;
        }

        List<String> list = new ArrayList<>(stackTrace.length);
        for (StackTraceElement frame : stackTrace) {
            if (frame != null) {
                list.add(frame.toString());
            }
        }

        return StringHelper.join(list, "\n");
    }
}
