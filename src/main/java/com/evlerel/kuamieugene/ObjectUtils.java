/*
 * Holds a static null-safe equality helper; the class cannot be instantiated.
 */
package com.evlerel.kuamieugene;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
