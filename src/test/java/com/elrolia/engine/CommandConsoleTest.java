/*
 * Drives CommandConsole.update with a real Input whose private fields are set by reflection, so no
 * window or GLFW callbacks are needed. Each test opens the console, fills the typed characters and
 * pressed keys, and checks what update returns and whether the console stays open.
 */
package com.elrolia.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CommandConsoleTest {
    private final Input input = new Input();
    private final CommandConsole console = new CommandConsole();

    @Test
    void typedLineIsReturnedOnEnterOrKeypadEnterAndClosesConsole() throws Exception {
        console.open();
        type("/da");
        // Without Enter, update returns null and the console stays open.
        assertNull(console.update(input));
        // Ends the frame as the game loop would between updates; the later "/day" result shows the
        // console kept "/da" on its own.
        input.endFrame();
        type("y");
        press(GLFW.GLFW_KEY_ENTER);
        assertEquals("/day", console.update(input));
        assertFalse(console.isOpen());
        input.endFrame();

        console.open();
        // A reopened console starts with empty text.
        assertEquals("", console.text());
        type("hi");
        press(GLFW.GLFW_KEY_KP_ENTER);
        assertEquals("hi", console.update(input));
        assertFalse(console.isOpen());
    }

    @Test
    void backspaceRemovesOneCodePoint() throws Exception {
        console.open();
        // Two UTF-16 units forming one code point, so one backspace must remove both.
        type("a\uD83D\uDE00");
        console.update(input);
        input.endFrame();
        press(GLFW.GLFW_KEY_BACKSPACE);
        assertNull(console.update(input));
        assertEquals("a", console.text());
        assertTrue(console.isOpen());
    }

    @Test
    void escapeClosesWithoutReturningTheLine() throws Exception {
        console.open();
        type("secret");
        // Escape in the same frame as the text closes the console and returns null.
        press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(console.update(input));
        assertFalse(console.isOpen());
    }

    /** Does what Input's GLFW key callback does for a GLFW_PRESS. */
    private void press(int key) throws Exception {
        ((boolean[]) field("keysDown").get(input))[key] = true;
        ((boolean[]) field("keysPressed").get(input))[key] = true;
    }

    /** Does what Input's GLFW char callback does for each typed code point. */
    private void type(String text) throws Exception {
        ((StringBuilder) field("typedCharacters").get(input)).append(text);
    }

    /**
     * setAccessible is needed because the fields are private to Input.
     */
    private static Field field(String name) throws Exception {
        Field field = Input.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
