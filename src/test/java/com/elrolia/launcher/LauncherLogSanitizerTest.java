package com.elrolia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LauncherLogSanitizerTest {

    @Test
    void escapesLineBreaksAndControlCharacters() {
        assertEquals("a\\nb\\r\\tc\\u0000\\u001b[2J\\u007f\\u0085\\u009b",
                LauncherLogSanitizer.sanitize("a\nb\r\tc\0\u001b[2J\u007f\u0085\u009b"));
    }

    @Test
    void escapesUnicodeLineAndParagraphSeparators() {
        assertEquals("one\\u2028two\\u2029three", LauncherLogSanitizer.sanitize("one\u2028two\u2029three"));
    }

    @Test
    void keepsPrintableAndNonAsciiTextAndTurnsNullIntoEmpty() {
        String text = "Grüße \\n [launcher] 世界 \uD83D\uDE00 ~";
        assertEquals(text, LauncherLogSanitizer.sanitize(text));
        assertEquals("", LauncherLogSanitizer.sanitize(null));
    }
}
