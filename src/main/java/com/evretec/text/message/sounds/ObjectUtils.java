/*
 * Static helper with a null-safe equality test, used when comparing playlist identifiers.
 */
package com.evretec.text.message.sounds;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
