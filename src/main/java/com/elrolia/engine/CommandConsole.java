package com.elrolia.engine;

import org.lwjgl.glfw.GLFW;

/**
 * One line of typed command or chat text. It holds no GL or window state, so it can be created
 * before the window exists; the caller feeds it the window's {@link Input} once per frame while
 * it is open.
 */
public final class CommandConsole {
    private final StringBuilder line = new StringBuilder();
    private boolean open;

    public boolean isOpen() {
        return open;
    }

    /** Opens the console with an empty line. */
    public void open() {
        line.setLength(0);
        open = true;
    }

    public void close() {
        open = false;
    }

    /**
     * Reads one frame of input. Escape closes the console and returns nothing. Backspace runs
     * before the typed text, so it removes a code point that was already on the line. Enter (main
     * or keypad) returns the line, including text typed in the same frame, and closes the console.
     * Every other frame returns null.
     */
    public String update(Input input) {
        String typed = input.consumeTypedCharacters();
        if (input.wasPressed(GLFW.GLFW_KEY_ESCAPE)) {
            close();
            return null;
        }
        if (input.wasPressed(GLFW.GLFW_KEY_BACKSPACE) && line.length() > 0) {
            line.setLength(line.offsetByCodePoints(line.length(), -1));
        }
        line.append(typed);
        if (input.wasPressed(GLFW.GLFW_KEY_ENTER) || input.wasPressed(GLFW.GLFW_KEY_KP_ENTER)) {
            String submitted = line.toString();
            close();
            return submitted;
        }
        return null;
    }

    public String text() {
        return line.toString();
    }
}
