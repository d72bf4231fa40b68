package com.iplanet.am.util;

/**
 * Stand-in for the platform's locale helper.
 */
public class Locale {

    /**
     * "fr" or "fr_FR" to a java.util.Locale; null for null or empty.
     */
    public static java.util.Locale getLocale(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String[] parts = name.split("_", 2);
        return new java.util.Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
