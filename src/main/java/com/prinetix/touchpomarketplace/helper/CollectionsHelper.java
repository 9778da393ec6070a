package com.prinetix.touchpomarketplace.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CollectionsHelper {
    /**
     * Checks whether {@code set} contains {@code value}, taking wildcards into account.
     * A wildcard is trailing asterisk, for example {@code com.prinetix.*}
     * or {@code air.com.myflavor.*}
     *
     * @param value the string to check
     * @return true if there is a matching item in the set
     */
    public static boolean containsWildcard(String value, Collection<String> set) {
        // A trailing asterisk on the value is stripped, and the rest is used as a prefix.
        boolean hasWildcard = value.endsWith("*");
        if (hasWildcard) {
            value = value.substring(0, value.length() - 1);
        }

        // Matching works in both directions. Value "com.prinetix.*" matches item "com.prinetix.app",
        // and item "test.*" matches value "test.some.pkg".
        for (String item : set) {
            // Exact match
            if (Objects.equals(item, value)) {
                return true;
            }

            // Wildcard search
            if (hasWildcard && item.startsWith(value)) {
                return true;
            }

            // If wildcard search didn't find anything, we try reversing the imaginative
            // wildcard check "test.*" vs. "test.some.pkg"
            if (item.endsWith("*") && value.startsWith(item.substring(0, item.length() - 1))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a subset of {@code set} that contain {@code value} taking wildcards into account.
     * A wildcard is trailing asterisk, for example {@code com.prinetix.*}
     * or {@code air.com.myflavor.*}
     *
     * @param value the string to check
     * @return the data set
     */
    public static List<String> getWithWildcard(String value, Collection<String> set) {
        List<String> data = new ArrayList<>();

        boolean hasWildcard = value.endsWith("*");
        if (hasWildcard) {
            value = value.substring(0, value.length() - 1);
        }

        // Unlike containsWildcard, asterisks on items in the set are not expanded here. Only the
        // value's wildcard applies.
        for (String item : set) {
            // Exact match or wildcard match
            if (Objects.equals(item, value) || (hasWildcard && item.startsWith(value))) {
                data.add(item);
            }
        }

        return data;
    }
}
