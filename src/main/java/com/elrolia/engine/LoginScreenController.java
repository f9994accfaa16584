package com.elrolia.engine;

import com.elrolia.client.ServerEndpoint;

import java.util.Arrays;
import java.util.Objects;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard-only state for a pre-game sign-in screen.
 *
 * <p>The controller owns its text buffers and the transient password submission buffer. The caller
 * receives a {@link Submission} and must close that submission after reading it.
 *
 * <p>Typed text is treated as Unicode code points, not as US-QWERTY key constants.
 */
public final class LoginScreenController implements AutoCloseable {
  /**
   * Limits count UTF-16 chars, not code points, so a supplementary character uses two of them.
   */
  public static final int MAX_USERNAME_LENGTH = 64;
  public static final int MAX_PASSWORD_LENGTH = 128;
  public static final int MAX_SERVER_ADDRESS_LENGTH = 255;

  /** Fields in tab order. */
  public enum Field {
    USERNAME,
    PASSWORD,
    SERVER
  }

  public enum State {
    EDITING,
    SUBMITTING,
    AUTHENTICATED
  }

  public enum ServerAddressMode {
    DIRECT,
    TLS_SRV
  }

  /**
   * A frame of input already collected from {@link Input}.
   *
   * <p>This record makes the state machine directly testable. In an interactive scene, create one
   * from {@link Input} via {@link #update(Input)}.
   */
  public record InputFrame(
      String typedText, boolean tabPressed, boolean backspacePressed, boolean enterPressed) {
    public InputFrame {
      // A null typed text becomes "", so update can call isEmpty without a null check.
      typedText = typedText == null ? "" : typedText;
    }

    public static InputFrame typed(String text) {
      return new InputFrame(text, false, false, false);
    }

    public static InputFrame tab() {
      return new InputFrame("", true, false, false);
    }

    public static InputFrame backspace() {
      return new InputFrame("", false, true, false);
    }

    public static InputFrame enter() {
      return new InputFrame("", false, false, true);
    }
  }

  /**
   * The one-shot authentication request produced by a valid login form. Closing it overwrites the
   * credential material retained by the submission.
   */
  public static final class Submission implements AutoCloseable {
    private final ServerEndpoint serverEndpoint;
    private final String username;
    private final char[] password;
    private boolean closed;

    public Submission(ServerEndpoint serverEndpoint, String username, char[] password) {
      this.serverEndpoint = Objects.requireNonNull(serverEndpoint, "serverEndpoint");
      this.username = Objects.requireNonNull(username, "username");
      // The array is cloned, so the caller may wipe its own array right after construction, as
      // queueSubmission does.
      this.password = Objects.requireNonNull(password, "password").clone();
    }

    public ServerEndpoint serverEndpoint() {
      return serverEndpoint;
    }

    public String username() {
      return username;
    }

    /** Returns a defensive copy so callers can safely clear the credential they copied. */
    public char[] password() {
      // After close the retained array holds only '\0', so reading it is refused rather than
      // returning wiped data.
      if (closed) {
        throw new IllegalStateException("Submission is closed");
      }
      return password.clone();
    }

    public boolean isClosed() {
      return closed;
    }

    @Override
    public void close() {
      // Closing twice is a no-op.
      if (closed) {
        return;
      }
      Arrays.fill(password, '\0');
      closed = true;
    }
  }

  private final StringBuilder username = new StringBuilder();
  private final StringBuilder password = new StringBuilder();
  private final StringBuilder serverAddress = new StringBuilder();
  private final ServerEndpoint configuredEndpoint;
  private final ServerAddressMode serverAddressMode;

  private Field focusedField = Field.USERNAME;
  private State state = State.EDITING;
  private Submission pendingSubmission;
  private String errorMessage = "";

  public LoginScreenController() {
    // Loopback default endpoint, shown in DIRECT mode.
    this(new ServerEndpoint("127.0.0.1", ServerEndpoint.DEFAULT_PORT));
  }

  public LoginScreenController(ServerEndpoint configuredEndpoint) {
    this(configuredEndpoint, ServerAddressMode.DIRECT);
  }

  public LoginScreenController(
      ServerEndpoint configuredEndpoint, ServerAddressMode serverAddressMode) {
    this.configuredEndpoint = Objects.requireNonNull(configuredEndpoint, "configuredEndpoint");
    this.serverAddressMode = Objects.requireNonNull(serverAddressMode, "serverAddressMode");
    // The server buffer is empty here; restoreConfiguredServerAddress appends and does not
    // replace.
    restoreConfiguredServerAddress();
  }

  /** Collects related GLFW/keyboard signals from one {@link Input} frame and updates the form. */
  public void update(Input input) {
    Objects.requireNonNull(input, "input");
    update(
        new InputFrame(
            input.consumeTypedCharacters(),
            input.wasPressed(GLFW.GLFW_KEY_TAB),
            input.wasPressed(GLFW.GLFW_KEY_BACKSPACE),
            input.wasPressed(GLFW.GLFW_KEY_ENTER) || input.wasPressed(GLFW.GLFW_KEY_KP_ENTER)));
  }

  /**
   * Applies one frame of pre-extracted keyboard/text input. Within a frame, field navigation and
   * editing are processed before Enter, so Enter submits the values visible at the end of that same
   * frame.
   */
  public void update(InputFrame frame) {
    Objects.requireNonNull(frame, "frame");
    // Input arriving while SUBMITTING or AUTHENTICATED is dropped, not queued.
    if (state != State.EDITING) {
      return;
    }
    // Tab runs before editing, so a Backspace or text in the same frame applies to the newly
    // focused field.
    if (frame.tabPressed()) {
      focusedField =
          switch (focusedField) {
            case USERNAME -> Field.PASSWORD;
            case PASSWORD -> Field.SERVER;
            case SERVER -> Field.USERNAME;
          };
    }
    // Backspace runs before typed text, so it removes an existing code point, not one typed in
    // this frame.
    if (frame.backspacePressed()) {
      deleteLastCodePoint(activeBuffer());
      errorMessage = "";
    }
    if (!frame.typedText().isEmpty()) {
      appendTyped(frame.typedText());
      errorMessage = "";
    }
    if (frame.enterPressed()) {
      requestSubmission();
    }
  }

  /** Focuses a field directly. */
  public void focus(Field field) {
    if (state == State.EDITING) {
      focusedField = Objects.requireNonNull(field, "field");
    }
  }

  public Field focusedField() {
    return focusedField;
  }

  public State state() {
    return state;
  }

  public String username() {
    return username.toString();
  }

  /** Returns a display mask with one asterisk per password code point. */
  public String maskedPassword() {
    // Counting code points shows a surrogate pair as one asterisk.
    return "*".repeat(password.codePointCount(0, password.length()));
  }

  public String serverAddress() {
    return serverAddress.toString();
  }

  public String errorMessage() {
    return errorMessage;
  }

  public boolean canSubmit() {
    // Mirrors requestSubmission's checks without setting focus or an error message.
    return state == State.EDITING
        && !username.toString().isBlank()
        && password.length() > 0
        && parsedEndpoint() != null;
  }

  /**
   * Validates the form and prepares a pending credential transfer. On success the password buffer is
   * cleared immediately, and its material lives in the pending {@link Submission}.
   */
  public void requestSubmission() {
    if (state != State.EDITING) {
      return;
    }
    if (username.toString().isBlank()) {
      focusedField = Field.USERNAME;
      errorMessage = "Username cannot be blank";
      return;
    }
    // The password is not trimmed, so one made only of spaces is accepted.
    if (password.length() == 0) {
      focusedField = Field.PASSWORD;
      errorMessage = "Password cannot be blank";
      return;
    }
    final ServerEndpoint endpoint;
    try {
      endpoint = parseServerEndpoint();
    } catch (IllegalArgumentException exception) {
      focusedField = Field.SERVER;
      // The parser's message is shown as the form error.
      errorMessage = exception.getMessage();
      return;
    }
    queueSubmission(endpoint);
  }

  /** Consumes the one pending credential submission. */
  public Submission consumeSubmission() {
    // Returns null when nothing is pending or it was already taken. After this the caller owns the
    // submission and must close it, because reset and the authentication callbacks no longer see
    // it.
    Submission submission = pendingSubmission;
    pendingSubmission = null;
    return submission;
  }

  public void authenticationSucceeded() {
    if (state != State.SUBMITTING) {
      return;
    }
    closePendingSubmission();
    state = State.AUTHENTICATED;
    clearPassword();
    errorMessage = "";
  }

  /**
   * Returns to editable state after an authentication failure. The server address and username are
   * preserved; the password is cleared.
   */
  public void authenticationFailed(String message) {
    if (state != State.SUBMITTING) {
      return;
    }
    closePendingSubmission();
    state = State.EDITING;
    focusedField = Field.PASSWORD;
    clearPassword();
    errorMessage = message == null || message.isBlank() ? "Unable to sign in" : message.trim();
  }

  /** Keeps the previously configured endpoint and username, but clears the password. */
  public void connectionLost(String message) {
    // Only an authenticated session can be lost. A failure during SUBMITTING goes through
    // authenticationFailed.
    if (state != State.AUTHENTICATED) {
      return;
    }
    closePendingSubmission();
    clearPassword();
    focusedField = Field.PASSWORD;
    state = State.EDITING;
    errorMessage = message == null || message.isBlank() ? "Connection lost" : message.trim();
  }

  /** Returns the controller to its initial editable state and overwrites all credential buffers. */
  public void reset() {
    closePendingSubmission();
    username.setLength(0);
    clearPassword();
    // Must be emptied first, because restoreConfiguredServerAddress appends.
    serverAddress.setLength(0);
    restoreConfiguredServerAddress();
    focusedField = Field.USERNAME;
    state = State.EDITING;
    pendingSubmission = null;
    errorMessage = "";
  }

  @Override
  public void close() {
    reset();
  }

  private void queueSubmission(ServerEndpoint endpoint) {
    String normalizedUsername = username.toString().trim();
    // Repeats the validation as a guard. On failure the state stays EDITING with no message.
    if (normalizedUsername.isEmpty() || password.length() == 0 || endpoint == null) {
      return;
    }
    char[] passwordCharacters = new char[password.length()];
    password.getChars(0, password.length(), passwordCharacters, 0);
    pendingSubmission = new Submission(endpoint, normalizedUsername, passwordCharacters);
    // The Submission holds its own copy, so this temporary array is wiped at once.
    Arrays.fill(passwordCharacters, '\0');
    clearPassword();
    state = State.SUBMITTING;
    errorMessage = "";
  }

  private void appendTyped(String typedText) {
    StringBuilder destination = activeBuffer();
    int maxLength =
        switch (focusedField) {
          case USERNAME -> MAX_USERNAME_LENGTH;
          case PASSWORD -> MAX_PASSWORD_LENGTH;
          case SERVER -> MAX_SERVER_ADDRESS_LENGTH;
        };
    int index = 0;
    // Stops once the field is full, and the rest of the typed text is discarded.
    while (index < typedText.length() && destination.length() < maxLength) {
      int codePoint = typedText.codePointAt(index);
      index += Character.charCount(codePoint);
      // Control characters such as newline or tab in typed text are never stored.
      if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) {
        continue;
      }
      // Whitespace is rejected in username and server address but kept in the password.
      if ((focusedField == Field.USERNAME || focusedField == Field.SERVER)
          && Character.isWhitespace(codePoint)) {
        continue;
      }
      int charCount = Character.charCount(codePoint);
      // A surrogate pair is never split: with 63 of 64 chars used, a two-char code point ends the
      // loop.
      if (destination.length() + charCount > maxLength) {
        break;
      }
      destination.appendCodePoint(codePoint);
    }
  }

  private StringBuilder activeBuffer() {
    return switch (focusedField) {
      case USERNAME -> username;
      case PASSWORD -> password;
      case SERVER -> serverAddress;
    };
  }

  private ServerEndpoint parsedEndpoint() {
    try {
      return parseServerEndpoint();
    } catch (IllegalArgumentException exception) {
      return null;
    }
  }

  private ServerEndpoint parseServerEndpoint() {
    String address = serverAddress.toString();
    // In TLS_SRV mode a port or a bracketed IPv6 literal is rejected, so only a bare hostname
    // passes.
    if (serverAddressMode == ServerAddressMode.TLS_SRV
        && (address.indexOf(':') >= 0
            || address.indexOf('[') >= 0
            || address.indexOf(']') >= 0)) {
      throw new IllegalArgumentException("Public server address must be a hostname without a port");
    }
    return ServerEndpoint.parse(address, configuredEndpoint.port());
  }

  private void restoreConfiguredServerAddress() {
    serverAddress.append(
        serverAddressMode == ServerAddressMode.TLS_SRV
            ? configuredEndpoint.host()
            : configuredEndpoint.displayAddress());
  }

  private void clearPassword() {
    // Overwrites the chars before shortening, since setLength alone leaves the old chars in the
    // backing array.
    for (int index = 0; index < password.length(); index++) {
      password.setCharAt(index, '\0');
    }
    password.setLength(0);
  }

  private void closePendingSubmission() {
    if (pendingSubmission != null) {
      pendingSubmission.close();
      pendingSubmission = null;
    }
  }

  private static void deleteLastCodePoint(StringBuilder builder) {
    if (builder.isEmpty()) {
      return;
    }
    // Steps back one code point, so a surrogate pair is deleted whole.
    int previousLength = builder.offsetByCodePoints(builder.length(), -1);
    builder.delete(previousLength, builder.length());
  }
}
