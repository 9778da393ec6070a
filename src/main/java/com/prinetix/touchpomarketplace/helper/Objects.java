/*
 * Null-aware equality and comparison helpers. BigDecimal variants compare by value, not scale.
 * Tolerance checks cover floats, doubles and BigDecimals. It also provides an array membership
 * test and a reflective list-to-map builder keyed by a public field.
 */
package com.prinetix.touchpomarketplace.helper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Objects {
    public static boolean equals(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    /**
     * Uses compareTo, so 1.0 and 1.00 count as equal here, while BigDecimal.equals would report
     * them unequal.
     */
    public static boolean equals(BigDecimal o1, BigDecimal o2) {
        return o1 == null ? o2 == null : o2 == null ? false : o1.compareTo(o2) == 0;
    }

    /**
     * The comparison is strict: a difference of exactly the accuracy is not equal, and an accuracy
     * of 0 never matches.
     */
    public static boolean equalsWithAccuracy(float a, float b, float accuracy) {
        return Math.abs(a - b) < accuracy;
    }

    public static boolean equalsWithAccuracy(double a, double b, double accuracy) {
        return Math.abs(a - b) < accuracy;
    }

    /**
     * Two nulls match and one null never does. Otherwise the absolute difference must be below the
     * accuracy: 1.00 and 1.04 with accuracy 0.05 match.
     */
    public static boolean equalsWithAccuracy(BigDecimal o1, BigDecimal o2, BigDecimal accuracy) {
        return o1 == null && o2 == null
            || o1 != null && o2 != null && o1.subtract(o2).abs().compareTo(accuracy) < 0;
    }

    /**
     * Null sorts before any value, and two nulls are equal.
     */
    public static int compare(BigDecimal o1, BigDecimal o2) {
        return o1 == null ? (o2 == null ? 0 : -1) : (o2 == null ? 1 : o1.compareTo(o2));
    }

    /**
     * A null object is never found, even when the array holds a null. Elements are tested with
     * obj.equals.
     */
    public static <T> boolean in(T obj, T[] collection) {
        if (obj == null) {
            return false;
        }
        int i = 0;

        for (int count = collection.length; i < count; i++) {
            if (obj.equals(collection[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the field once, from the first element's class, and getField finds public fields
     * only. An empty list gives an empty map. On a duplicate key, the later element wins. Any
     * failure is rethrown as IllegalStateException without the cause.
     */
    public static <V> Map<Object, V> arrayToMap(String key, List<V> value) {
        try {
            HashMap<Object, V> map = new HashMap<>();
            Field keyField = null;
            for (V v : value) {
                if (keyField == null) {
                    keyField = v.getClass().getField(key);
                }
                map.put(keyField.get(v), v);
            }
            return map;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot map array to map");
        }

    }

    public interface Equator<T> {
        boolean equals(T o1, T o2);
    }

    /**
     * Wraps the null-aware BigDecimal tolerance check as an Equator with a fixed accuracy, so it
     * can be passed where an Equator is expected.
     */
    public static Equator<BigDecimal> createAccuracyEquator(final BigDecimal accuracy) {
        return (o1, o2) -> o1 == null && o2 == null || (o1 != null && o2 != null
            && Objects.equalsWithAccuracy(o1, o2, accuracy));
    }
}
