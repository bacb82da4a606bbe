package com.esri.a4i.soe.common.util;

/**
 * Small helpers for checking and cleaning string values.
 */
public final class ValueUtil {

    /** The byte order mark as it appears at the start of a decoded string. */
    private static final char BOM = '\uFEFF';

    private ValueUtil() {
        // only static methods, no instances
    }

    /**
     * Returns the trimmed value, or "" for null, so callers can call length() at once.
     */
    public static String chkStr(String value) {
        return (value == null) ? "" : value.trim();
    }

    /**
     * Removes a leading byte order mark. Null is returned as null.
     */
    public static String removeBOM(String value) {
        if (value != null && value.length() > 0 && value.charAt(0) == BOM) {
            return value.substring(1);
        }
        return value;
    }

    /**
     * Escapes the XML special characters, so the text shows as written when a browser displays
     * it inside XML or HTML. Null is returned as null.
     */
    public static String escapeXmlForBrowser(String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }
}
