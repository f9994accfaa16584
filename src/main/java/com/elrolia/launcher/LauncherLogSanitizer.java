package com.elrolia.launcher;

/**
 * Makes text safe to write as a single log line. Printable text, non-ASCII included, is kept as it
 * is. Control characters (C0, DEL and C1) and the Unicode line and paragraph separators are
 * replaced by visible escapes, so a message can neither break a line nor forge a new one.
 */
final class LauncherLogSanitizer {

    private LauncherLogSanitizer() {
    }

    /**
     * Line feed, carriage return and tab become "\n", "\r" and "\t"; every other such character
     * becomes "\\uXXXX". A null value gives an empty string. This never throws.
     */
    static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sanitized = null;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            String replacement = replacement(character);
            if (replacement == null) {
                if (sanitized != null) {
                    sanitized.append(character);
                }
                continue;
            }
            if (sanitized == null) {
                sanitized = new StringBuilder(text.length() + 16);
                sanitized.append(text, 0, index);
            }
            sanitized.append(replacement);
        }
        return sanitized == null ? text : sanitized.toString();
    }

    private static String replacement(char character) {
        switch (character) {
            case '\n':
                return "\\n";
            case '\r':
                return "\\r";
            case '\t':
                return "\\t";
            default:
                if (Character.isISOControl(character) || character == '\u2028' || character == '\u2029') {
                    return String.format("\\u%04x", (int) character);
                }
                return null;
        }
    }
}
