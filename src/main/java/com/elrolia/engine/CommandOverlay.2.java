package com.elrolia.engine;
import com.elrolia.inventory.Hotbar;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemStack;

// Draws the overlay screens: splash, login screen, dialogue and hotbar.
public final class CommandOverlay implements AutoCloseable {
    /**
     * NONE means no hit area. The other values match the rectangles tested in loginTargetAt.
     */
    public enum LoginTarget {
        NONE,
        USERNAME,
        PASSWORD,
        SERVER,
        SUBMIT
    }

    public void renderWizardIntroDialogue(String speaker, String lineOne, String lineTwo,
                                          boolean blueSpeaker, float elapsedSeconds,
                                          int framebufferWidth, int framebufferHeight) {
        // A negative time means the dialogue has not started, so nothing is drawn.
        if (elapsedSeconds < 0.0f) {
            return;
        }
        // Dividing by 0.25 makes the entry ramp run over the first quarter second.
        float entry = smoothstep(elapsedSeconds / 0.25f);
        // Maps the sine from -1..1 into 0..1.
        float pulse = (float) Math.sin(elapsedSeconds * 5.6f) * 0.5f + 0.5f;
        float alpha = 0.96f * entry;
        // Null lines become empty strings, so isBlank and textWidth never receive null. The
        // speaker is passed through unchanged.
        String firstLine = lineOne == null ? "" : lineOne;
        String secondLine = lineTwo == null ? "" : lineTwo;
        FloatList vertices = overlayVertices(38_000);

        // Leaves a 42-pixel margin on each side and caps the width at 900.
        float panelWidth = Math.min((float) framebufferWidth - 84.0f, 900.0f);
        // A shorter panel is used when there is no second line.
        float panelHeight = secondLine.isBlank() ? 116.0f : 148.0f;
        float left = (float) framebufferWidth * 0.5f - panelWidth * 0.5f;
        float bottom = 96.0f;

        float accentR = blueSpeaker ? 0.18f : 0.95f;
        float accentG = blueSpeaker ? 0.58f : 0.18f;
        float accentB = blueSpeaker ? 1.0f : 0.12f;

        // Drop shadow offset 10 pixels right and down. It is drawn before the panel so the panel
        // covers all of it except the offset edge.
        addRect(vertices, left + 10.0f, bottom - 10.0f, panelWidth, panelHeight,
                0.01f, 0.01f, 0.025f, 0.45f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, panelWidth, panelHeight,
                0.035f, 0.045f, 0.07f, 0.82f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom + panelHeight - 6.0f, panelWidth, 6.0f,
                accentR, accentG, accentB, (0.72f + pulse * 0.18f) * alpha,
                framebufferWidth, framebufferHeight);
        addRect(vertices, left + 14.0f, bottom + 14.0f, panelWidth - 28.0f, panelHeight - 28.0f,
                0.02f, 0.02f, 0.03f, 0.38f * alpha, framebufferWidth, framebufferHeight);

        drawText(vertices, speaker, left + 30.0f, bottom + panelHeight - 24.0f, 2.05f,
                accentR, accentG, accentB, alpha, framebufferWidth, framebufferHeight);
        // Fits the wider of the two lines into the panel minus 68 pixels of padding, clamped to
        // 1.55 to 2.65. For example, a 900-wide panel with a widest line of 400 at scale 1 gives
        // 832 / 400 = 2.08. If both widths are zero, the float division gives infinity and the
        // clamp picks 2.65.
        float lineScale = Math.min(2.65f,
                Math.max(1.55f, (panelWidth - 68.0f) / Math.max(textWidth(firstLine, 1.0f),
                        textWidth(secondLine, 1.0f))));
        // With one line the text sits lower, inside the shorter panel.
        float firstLineY = secondLine.isBlank() ? bottom + 52.0f : bottom + 76.0f;
        drawText(vertices, firstLine, left + 30.0f, firstLineY, lineScale,
                0.92f, 0.96f, 1.0f, alpha, framebufferWidth, framebufferHeight);
        if (!secondLine.isBlank()) {
            drawText(vertices, secondLine, left + 30.0f, bottom + 42.0f, lineScale,
                    0.92f, 0.96f, 1.0f, alpha, framebufferWidth, framebufferHeight);
        }

        drawOverlayVertices(vertices);
    }

    public void renderSplashBackdrop(SplashTimeline.Frame frame, int framebufferWidth, int framebufferHeight) {
        if (frame == null) {
            return;
        }
        FloatList vertices = overlayVertices(12_000);
        float pulse = (float) Math.sin(frame.elapsedSeconds() * 1.7) * 0.5f + 0.5f;
        // The ground strip is at least 72 pixels tall, or 14.5% of the height on taller
        // framebuffers.
        float horizon = Math.max(72.0f, framebufferHeight * 0.145f);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight,
                0.018f, 0.032f, 0.060f, 1.0f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, framebufferHeight * 0.44f, framebufferWidth, framebufferHeight * 0.56f,
                0.045f, 0.110f, 0.180f, 0.72f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, framebufferHeight * 0.62f, framebufferWidth, framebufferHeight * 0.38f,
                0.100f, 0.250f, 0.360f, 0.15f + pulse * 0.035f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, horizon,
                0.015f, 0.024f, 0.028f, 1.0f, framebufferWidth, framebufferHeight);
        // This glow line occupies the top 5 pixels of the ground strip.
        addRect(vertices, 0.0f, horizon - 5.0f, framebufferWidth, 5.0f,
                0.45f, 0.82f, 0.70f, 0.26f + pulse * 0.06f, framebufferWidth, framebufferHeight);
        // This is the only backdrop layer that fades with sceneAlpha. The rest is drawn at full
        // strength even when the foreground is skipped.
        addRect(vertices, framebufferWidth * 0.13f, horizon + 13.0f, framebufferWidth * 0.74f, 4.0f,
                0.0f, 0.0f, 0.0f, 0.18f * frame.sceneAlpha(), framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderSplashForeground(SplashTimeline.Frame frame, int framebufferWidth, int framebufferHeight) {
        // Nothing is built when the scene is fully transparent.
        if (frame == null || frame.sceneAlpha() <= 0.0f) {
            return;
        }
        FloatList vertices = overlayVertices(34_000);
        float alpha = frame.sceneAlpha();
        float centerX = framebufferWidth * 0.5f;
        // At 1280 wide, 1280 / 178 gives about 7.19 (under the 7.2 cap). The subtitle's 1280 / 440
        // = 2.91 is cut to 2.55.
        float titleScale = Math.min(7.2f, Math.max(4.0f, framebufferWidth / 178.0f));
        float subtitleScale = Math.min(2.55f, Math.max(1.65f, framebufferWidth / 440.0f));
        float titleY = framebufferHeight * 0.73f;
        float pulse = (float) Math.sin(frame.elapsedSeconds() * 2.8) * 0.5f + 0.5f;

        // Shadow copy offset 5 pixels right and down. It is drawn before the title so the title
        // covers it.
        drawTextCentered(vertices, "ELROLIA", centerX + 5.0f, titleY - 5.0f, titleScale,
                0.0f, 0.0f, 0.0f, 0.52f * alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "ELROLIA", centerX, titleY, titleScale,
                0.88f, 0.97f, 1.0f, alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "PUBLISHED BY PUBLISHER.EXAMPLE", centerX, titleY - 68.0f, subtitleScale,
                0.58f, 0.84f, 0.92f, 0.90f * alpha, framebufferWidth, framebufferHeight);
        float hintAlpha = (0.52f + pulse * 0.28f) * alpha;
        drawTextCentered(vertices, "ENTER TO SKIP", centerX, Math.max(34.0f, framebufferHeight * 0.055f), 1.75f,
                0.72f, 0.84f, 0.90f, hintAlpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderLoginScreen(LoginScreenController controller, LoginTarget hoveredTarget,
                                  float timeSeconds, int framebufferWidth, int framebufferHeight) {
        if (controller == null) {
            return;
        }
        // A null hover is treated as no hover, so the comparisons below never see null.
        LoginTarget hovered = hoveredTarget == null ? LoginTarget.NONE : hoveredTarget;
        LoginLayout layout = loginLayout(framebufferWidth, framebufferHeight);
        FloatList vertices = overlayVertices(54_000);
        float centerX = framebufferWidth * 0.5f;

        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight,
                0.018f, 0.035f, 0.065f, 1.0f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, framebufferHeight * 0.56f, framebufferWidth, framebufferHeight * 0.44f,
                0.070f, 0.180f, 0.270f, 0.42f, framebufferWidth, framebufferHeight);

        addRect(vertices, layout.panelLeft() + 10.0f, layout.panelBottom() - 10.0f,
                layout.panelWidth(), layout.panelHeight(), 0.0f, 0.0f, 0.0f, 0.34f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, layout.panelLeft(), layout.panelBottom(), layout.panelWidth(), layout.panelHeight(),
                0.025f, 0.050f, 0.078f, 0.96f, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.panelLeft(), layout.panelBottom() + layout.panelHeight() - 5.0f,
                layout.panelWidth(), 5.0f, 0.42f, 0.84f, 0.86f, 0.78f,
                framebufferWidth, framebufferHeight);

        float titleScale = Math.min(3.75f, Math.max(2.55f, layout.panelWidth() / 150.0f));
        drawTextCentered(vertices, "WELCOME TO ELROLIA", centerX,
                layout.panelBottom() + layout.panelHeight() - 53.0f, titleScale,
                0.90f, 0.98f, 1.0f, 0.98f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "SIGN IN TO PLAY", centerX,
                layout.panelBottom() + layout.panelHeight() - 93.0f, 1.85f,
                0.58f, 0.78f, 0.88f, 0.92f, framebufferWidth, framebufferHeight);

        drawText(vertices, "USERNAME", layout.fieldLeft(),
                layout.usernameBottom() + layout.fieldHeight() + 24.0f, 1.55f,
                0.64f, 0.82f, 0.90f, 0.94f, framebufferWidth, framebufferHeight);
        // Text width is the field width minus 34 pixels of padding, measured at the 2.15 scale the
        // field draws with.
        drawLoginField(vertices, fitTextTail(controller.username(), layout.fieldWidth() - 34.0f, 2.15f),
                controller.focusedField() == LoginScreenController.Field.USERNAME,
                hovered == LoginTarget.USERNAME,
                controller.state() == LoginScreenController.State.EDITING,
                timeSeconds, layout.fieldLeft(), layout.usernameBottom(), layout.fieldWidth(),
                layout.fieldHeight(), framebufferWidth, framebufferHeight);

        drawText(vertices, "PASSWORD", layout.fieldLeft(),
                layout.passwordBottom() + layout.fieldHeight() + 24.0f, 1.55f,
                0.64f, 0.82f, 0.90f, 0.94f, framebufferWidth, framebufferHeight);
        drawLoginField(vertices, fitTextTail(controller.maskedPassword(), layout.fieldWidth() - 34.0f, 2.15f),
                controller.focusedField() == LoginScreenController.Field.PASSWORD,
                hovered == LoginTarget.PASSWORD,
                controller.state() == LoginScreenController.State.EDITING,
                timeSeconds, layout.fieldLeft(), layout.passwordBottom(), layout.fieldWidth(),
                layout.fieldHeight(), framebufferWidth, framebufferHeight);

        drawText(vertices, "SERVER ADDRESS", layout.fieldLeft(),
                layout.serverBottom() + layout.fieldHeight() + 24.0f, 1.55f,
                0.64f, 0.82f, 0.90f, 0.94f, framebufferWidth, framebufferHeight);
        drawLoginField(vertices, fitTextTail(controller.serverAddress(), layout.fieldWidth() - 34.0f, 2.15f),
                controller.focusedField() == LoginScreenController.Field.SERVER,
                hovered == LoginTarget.SERVER,
                controller.state() == LoginScreenController.State.EDITING,
                timeSeconds, layout.fieldLeft(), layout.serverBottom(), layout.fieldWidth(),
                layout.fieldHeight(), framebufferWidth, framebufferHeight);

        boolean submitting = controller.state() == LoginScreenController.State.SUBMITTING;
        drawStartButton(vertices, submitting ? "CONNECTING" : "SIGN IN",
                layout.fieldLeft(), layout.buttonBottom(), layout.fieldWidth(), layout.buttonHeight(),
                hovered == LoginTarget.SUBMIT, controller.canSubmit(), framebufferWidth, framebufferHeight);

        // While submitting, the progress message replaces any error. Otherwise errorMessage() must
        // not be null, because isBlank is called on it.
        String status = submitting ? "CONTACTING SERVER" : controller.errorMessage();
        if (!status.isBlank()) {
            // Only controller errors get the red tint. The connecting message uses the pale blue.
            boolean error = !submitting;
            String fittedStatus = fitTextTail(status, layout.panelWidth() - 56.0f, 1.45f);
            drawTextCentered(vertices, fittedStatus,
                    centerX, layout.panelBottom() + 32.0f, 1.45f,
                    error ? 1.0f : 0.62f, error ? 0.40f : 0.82f, error ? 0.34f : 0.92f, 0.96f,
                    framebufferWidth, framebufferHeight);
        }

        drawOverlayVertices(vertices);
    }

    /**
     * Checks run from top to bottom. When rectangles overlap, the earlier target wins. Overlap
     * happens below a panel height of about 205, where the 36-pixel minimum field height exceeds
     * the 0.175 gap between rows.
     */
    public static LoginTarget loginTargetAt(float x, float y, int framebufferWidth, int framebufferHeight) {
        LoginLayout layout = loginLayout(framebufferWidth, framebufferHeight);
        if (contains(x, y, layout.fieldLeft(), layout.usernameBottom(), layout.fieldWidth(), layout.fieldHeight())) {
            return LoginTarget.USERNAME;
        }
        if (contains(x, y, layout.fieldLeft(), layout.passwordBottom(), layout.fieldWidth(), layout.fieldHeight())) {
            return LoginTarget.PASSWORD;
        }
        if (contains(x, y, layout.fieldLeft(), layout.serverBottom(), layout.fieldWidth(), layout.fieldHeight())) {
            return LoginTarget.SERVER;
        }
        if (contains(x, y, layout.fieldLeft(), layout.buttonBottom(), layout.fieldWidth(), layout.buttonHeight())) {
            return LoginTarget.SUBMIT;
        }
        return LoginTarget.NONE;
    }

    /**
     * Rendering and hit testing both call this with the same framebuffer size, so hover areas
     * match the drawn fields. Worked example at 1280x720: panel 610x640 at (335, 40), fieldLeft
     * 386.85, fieldWidth 506.3, fieldHeight 57.6, usernameBottom 449.6, buttonHeight 61.6,
     * buttonBottom 100.8.
     */
    private static LoginLayout loginLayout(int framebufferWidth, int framebufferHeight) {
        // The 1-pixel floor keeps the panel size positive when the framebuffer is narrower or
        // shorter than the 48-pixel margin.
        float panelWidth = Math.min(610.0f, Math.max(1.0f, framebufferWidth - 48.0f));
        float panelHeight = Math.min(640.0f, Math.max(1.0f, framebufferHeight - 48.0f));
        float panelLeft = framebufferWidth * 0.5f - panelWidth * 0.5f;
        float panelBottom = framebufferHeight * 0.5f - panelHeight * 0.5f;
        float fieldLeft = panelLeft + Math.max(18.0f, panelWidth * 0.085f);
        // Uses the same inset on both sides, so the fields stay centred in the panel.
        float fieldWidth = panelWidth - (fieldLeft - panelLeft) * 2.0f;
        float fieldHeight = Math.min(58.0f, Math.max(36.0f, panelHeight * 0.090f));
        float usernameBottom = panelBottom + panelHeight * 0.640f;
        float passwordBottom = panelBottom + panelHeight * 0.465f;
        float serverBottom = panelBottom + panelHeight * 0.290f;
        float buttonHeight = Math.min(66.0f, Math.max(42.0f, fieldHeight + 4.0f));
        float buttonBottom = panelBottom + panelHeight * 0.095f;
        return new LoginLayout(panelLeft, panelBottom, panelWidth, panelHeight, fieldLeft, fieldWidth,
                usernameBottom, passwordBottom, serverBottom, fieldHeight, buttonBottom, buttonHeight);
    }

    /**
     * The inventory is used without a null check. The hotbar must have at least one slot for the
     * width split to be meaningful.
     */
    public void renderHotbar(Inventory inventory, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(60_000);
        Hotbar hotbar = inventory.hotbar();
        int slots = hotbar.size();
        float gap = 8.0f;
        // At a height of 720, 6.25% is 45, which is raised to the 54-pixel minimum.
        float slotSize = Math.min(76.0f, Math.max(54.0f, framebufferHeight * 0.0625f));
        // Spreads the width left after a 32-pixel margin on each side across all slots. At 1280
        // wide with 9 slots that is (1280 - 64 - 64) / 9 = 128.
        float availableSlotSize = ((float) framebufferWidth - 64.0f - gap * (slots - 1)) / slots;
        // The 32-pixel floor overrides the fit, so on very narrow windows the row can run past the
        // side margins.
        slotSize = Math.max(32.0f, Math.min(slotSize, availableSlotSize));
        float totalWidth = slotSize * slots + gap * (slots - 1);
        float left = (float) framebufferWidth * 0.5f - totalWidth * 0.5f;
        float bottom = 24.0f;

        float trayX = left - 12.0f;
        float trayY = bottom - 12.0f;
        float trayW = totalWidth + 24.0f;
        float trayH = slotSize + 24.0f;
        // Tray shadow sits 3 pixels below the tray. The tray itself extends 12 pixels around the
        // slot row.
        addRect(vertices, trayX, trayY - 3.0f, trayW, trayH, 0.0f, 0.0f, 0.0f, 0.28f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, trayX, trayY, trayW, trayH, 0.05f, 0.07f, 0.10f, 0.62f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, trayX, trayY + trayH - 2.5f, trayW, 2.5f, 0.80f, 0.90f, 1.0f, 0.30f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, trayX, trayY, trayW, 2.5f, 0.0f, 0.0f, 0.0f, 0.40f,
                framebufferWidth, framebufferHeight);

        for (int slot = 0; slot < slots; slot++) {
            float x = left + slot * (slotSize + gap);
            boolean selected = slot == hotbar.selectedSlot();
            ItemStack stack = inventory.stackForHotbarSlot(slot);
            // Slot numbers shown to the player start at 1.
            drawHotbarSlot(vertices, stack, slot + 1, x, bottom, slotSize, selected,
                    framebufferWidth, framebufferHeight);
        }
        // stackForHotbarSlot must return a stack rather than null, because isEmpty is called on it
        // directly.
        ItemStack selected = inventory.stackForHotbarSlot(hotbar.selectedSlot());
        if (!selected.isEmpty()) {
            String label = stackDisplayLabel(selected);
            float labelBottom = bottom + slotSize + 15.0f;
            // Shadow copy, 1.5 pixels right and down. It is drawn first so the label painted next
            // lies on top.
            drawTextCentered(vertices, label, (float) framebufferWidth * 0.5f + 1.5f, labelBottom + 15.5f, 1.55f,
                    0.0f, 0.0f, 0.0f, 0.35f, framebufferWidth, framebufferHeight);
            drawTextCentered(vertices, label, (float) framebufferWidth * 0.5f, labelBottom + 17.0f, 1.55f,
                    0.88f, 0.94f, 1.0f, 0.92f, framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            this.items = new float[initialCapacity];
        }

        /**
         * Keeps the existing array and only grows it. Reusing the list never shrinks it, and
         * values past size stay in memory but are no longer counted.
         */
        private void clear(int minCapacity) {
            ensureCapacity(minCapacity);
            size = 0;
        }

        private void add(float value) {
            ensureCapacity(size + 1);
            items[size++] = value;
        }

        /**
         * Expects a positive starting length, since doubling from zero never reaches minCapacity.
         * Only the first size values are copied into the larger array.
         */
        private void ensureCapacity(int minCapacity) {
            if (minCapacity <= items.length) {
                return;
            }
            int nextCapacity = items.length;
            while (nextCapacity < minCapacity) {
                nextCapacity *= 2;
            }
            float[] resized = new float[nextCapacity];
            System.arraycopy(items, 0, resized, 0, size);
            items = resized;
        }

        /**
         * Returns the backing array itself, not a copy. Only the first size() values belong to the
         * current frame.
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }

    private record LoginLayout(float panelLeft, float panelBottom, float panelWidth, float panelHeight,
                               float fieldLeft, float fieldWidth, float usernameBottom,
                               float passwordBottom, float serverBottom, float fieldHeight,
                               float buttonBottom, float buttonHeight) {
    }
}
