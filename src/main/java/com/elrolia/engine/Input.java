/*
 * Collects GLFW events for one window through callbacks registered by attach, and exposes them as
 * polled state. Held keys and buttons stay set until their release event. Press flags, release
 * flags, scroll and typed text build up until endFrame clears them or a consume method takes them.
 * Mouse deltas build up only while the mouse is captured, and only consumeMouseDeltaX and
 * consumeMouseDeltaY reset them.
 */
package com.elrolia.engine;

import java.util.Arrays;

import org.lwjgl.glfw.GLFW;

/** GLFW key, mouse and cursor state for one application window. */
public final class Input {
  /**
   * Indexed directly by GLFW key code, sized so GLFW_KEY_LAST itself fits.
   */
  private final boolean[] keysDown = new boolean[GLFW.GLFW_KEY_LAST + 1];
  private final boolean[] keysPressed = new boolean[GLFW.GLFW_KEY_LAST + 1];
  /**
   * Only mouse buttons 0 to 7 are tracked; events for other buttons are ignored by the callback.
   */
  private final boolean[] mouseButtonsDown = new boolean[8];
  private final boolean[] mouseButtonsPressed = new boolean[8];
  private final boolean[] mouseButtonsReleased = new boolean[8];
  private final StringBuilder typedCharacters = new StringBuilder();

  private boolean mouseCaptured;
  private boolean cursorInitialized;
  private double cursorX;
  private double cursorY;
  private double lastCursorX;
  private double lastCursorY;
  private double mouseDeltaX;
  private double mouseDeltaY;
  private double scrollX;
  private double scrollY;

  public void attach(long window) {
    GLFW.glfwSetKeyCallback(
        window,
        (handle, key, scancode, action, mods) -> {
          // Rejects GLFW_KEY_UNKNOWN (-1) and any code past the array.
          if (key < 0 || key >= keysDown.length) return;
          // Repeat actions match neither branch, so holding a key sets its pressed flag only once.
          if (action == GLFW.GLFW_PRESS) {
            keysDown[key] = true;
            keysPressed[key] = true;
          } else if (action == GLFW.GLFW_RELEASE) {
            keysDown[key] = false;
          }
        });
    GLFW.glfwSetCharCallback(
        window,
        (handle, codepoint) -> {
          // Control characters such as backspace or tab are left for the key callback and never
          // enter the typed text.
          if (Character.isValidCodePoint(codepoint) && !Character.isISOControl(codepoint))
            typedCharacters.appendCodePoint(codepoint);
        });
    GLFW.glfwSetCursorPosCallback(
        window,
        (handle, x, y) -> {
          cursorX = x;
          cursorY = y;
          // The position is still recorded while uncaptured, but no delta is, and the baseline is
          // cleared so capturing starts clean.
          if (!mouseCaptured) {
            cursorInitialized = false;
            return;
          }
          // The first captured sample only sets the baseline: if capture starts at (400, 300) and
          // the next event is (410, 295), the delta becomes +10, -5.
          if (!cursorInitialized) {
            lastCursorX = x;
            lastCursorY = y;
            cursorInitialized = true;
            return;
          }
          // Deltas add up across several events until consumed, so none of the movement between
          // reads is lost.
          mouseDeltaX += x - lastCursorX;
          mouseDeltaY += y - lastCursorY;
          lastCursorX = x;
          lastCursorY = y;
        });
    GLFW.glfwSetMouseButtonCallback(
        window,
        (handle, button, action, mods) -> {
          if (button < 0 || button >= mouseButtonsDown.length) return;
          if (action == GLFW.GLFW_PRESS) {
            mouseButtonsDown[button] = true;
            mouseButtonsPressed[button] = true;
          } else if (action == GLFW.GLFW_RELEASE) {
            mouseButtonsDown[button] = false;
            mouseButtonsReleased[button] = true;
          }
        });
    GLFW.glfwSetScrollCallback(
        window,
        (handle, xOffset, yOffset) -> {
          // Offsets add up over the frame; endFrame or consumeScrollY clears them.
          scrollX += xOffset;
          scrollY += yOffset;
        });
  }

  public boolean isDown(int key) {
    return key >= 0 && key < keysDown.length && keysDown[key];
  }

  public boolean wasPressed(int key) {
    return key >= 0 && key < keysPressed.length && keysPressed[key];
  }

  public boolean wasMousePressed(int button) {
    return button >= 0 && button < mouseButtonsPressed.length && mouseButtonsPressed[button];
  }

  public boolean wasMouseReleased(int button) {
    return button >= 0 && button < mouseButtonsReleased.length && mouseButtonsReleased[button];
  }

  public boolean isMouseDown(int button) {
    return button >= 0 && button < mouseButtonsDown.length && mouseButtonsDown[button];
  }

  public double cursorX() {
    return cursorX;
  }

  public double cursorY() {
    return cursorY;
  }

  public String consumeTypedCharacters() {
    String value = typedCharacters.toString();
    typedCharacters.setLength(0);
    return value;
  }

  public double consumeMouseDeltaX() {
    double value = mouseDeltaX;
    mouseDeltaX = 0;
    return value;
  }

  public double consumeMouseDeltaY() {
    double value = mouseDeltaY;
    mouseDeltaY = 0;
    return value;
  }

  public double consumeScrollY() {
    // Returns whichever axis moved further, so a horizontal-only wheel still scrolls: scrollX -2
    // and scrollY 0.5 give -2, and ties favour Y.
    double value = Math.abs(scrollY) >= Math.abs(scrollX) ? scrollY : scrollX;
    scrollX = 0;
    scrollY = 0;
    return value;
  }

  public boolean isMouseCaptured() {
    return mouseCaptured;
  }

  public void setMouseCaptured(long window, boolean captured) {
    mouseCaptured = captured;
    cursorInitialized = false; // The next sample establishes a clean baseline without jumping.
    GLFW.glfwSetInputMode(
        window,
        GLFW.GLFW_CURSOR,
        captured ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
  }

  /** Clears every one-frame transition and accumulator. */
  public void endFrame() {
    // Held state and mouse deltas are left alone; only one-frame flags, scroll and typed text are
    // cleared.
    Arrays.fill(keysPressed, false);
    Arrays.fill(mouseButtonsPressed, false);
    Arrays.fill(mouseButtonsReleased, false);
    scrollX = 0;
    scrollY = 0;
    typedCharacters.setLength(0);
  }
}
