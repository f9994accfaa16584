package com.elrolia.engine;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

public final class CommandOverlay implements AutoCloseable {
    private final ShaderProgram shader;
    private final int vao;
    private final int vbo;

    /**
     * Panel geometry for the inventory screen. Every X/Y pair is the lower-left corner of an
     * element, with y growing upward, as the slot Y helpers below show.
     */
    private record InventoryLayout(
        float left,
        float bottom,
        float width,
        float height,
        float slotSize,
        float gap,
        float inventoryX,
        float inventoryY,
        float hotbarX,
        float hotbarY,
        float craftingX,
        float craftingY,
        float resultX,
        float resultY,
        float ammoX,
        float ammoY,
        float armorX,
        float armorY,
        float avatarX,
        float avatarY,
        float avatarWidth,
        float avatarHeight
    ) {
    }

    /**
     * Growable float buffer for vertex data. Only the first size() entries of the backing array
     * hold valid data.
     */
    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            items = new float[initialCapacity];
        }

        /**
         * Capacity is grown before size is reset. A buffer reused for a larger frame then
         * allocates at most once.
         */
        private void clear(int minCapacity) {
            ensureCapacity(minCapacity);
            size = 0;
        }

        private void add(float value) {
            ensureCapacity(size + 1);
            items[size++] = value;
        }

        private void ensureCapacity(int minCapacity) {
            if (minCapacity <= items.length) {
                return;
            }

            // Capacity doubles until it fits. For example, 64 entries needing 130 grows to 128 and
            // then 256, and only the first size entries are copied.
            int nextCapacity = items.length;
            while (nextCapacity < minCapacity) {
                nextCapacity *= 2;
            }
            float[] resized = new float[nextCapacity];
            System.arraycopy(items, 0, resized, 0, size);
            items = resized;
        }

        /**
         * Returns the backing array itself, which is usually longer than size().
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }

    /**
     * Alpha is clamped to 0..1. Unlike the effects below, this method draws even when alpha is
     * zero.
     */
    public void renderBlackFade(float alpha, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(64);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 0.0f, 0.0f, 0.0f, clamp01(alpha), framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderDamageFlash(float alpha, int framebufferWidth, int framebufferHeight) {
        float clampedAlpha = clamp01(alpha);
        // A fully faded flash adds no vertices or draw call.
        if (clampedAlpha <= 0.01f) {
            return;
        }

        FloatList vertices = overlayVertices(256);
        // Edge bands are at least 80 by 60 units. At 1920x1080 they are 134.4 wide and 86.4 high.
        // The bands overlap at the corners, so the corners come out darker.
        float edgeWidth = Math.max(80.0f, framebufferWidth * 0.07f);
        float edgeHeight = Math.max(60.0f, framebufferHeight * 0.08f);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 0.72f, 0.02f, 0.01f, clampedAlpha * 0.18f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, edgeHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.32f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, framebufferHeight - edgeHeight, framebufferWidth, edgeHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.30f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, 0.0f, edgeWidth, framebufferHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.26f, framebufferWidth, framebufferHeight);
        addRect(vertices, framebufferWidth - edgeWidth, 0.0f, edgeWidth, framebufferHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.26f, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderBurningFlash(float pulse, int framebufferWidth, int framebufferHeight) {
        float clampedPulse = clamp01(pulse);
        if (clampedPulse <= 0.01f) {
            return;
        }

        FloatList vertices = overlayVertices(320);
        // Tint alpha runs from about 0.046 at the 0.01 cutoff up to 0.115 at full pulse.
        float bodyAlpha = 0.045f + clampedPulse * 0.07f;
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 1.0f, 0.18f, 0.02f, bodyAlpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderBurningWarning(float pulse, int framebufferWidth, int framebufferHeight) {
        float clampedPulse = clamp01(pulse);
        if (clampedPulse <= 0.01f) {
            return;
        }

        FloatList vertices = overlayVertices(18_000);
        String message = "YOU'RE ON FIRE!";
        float centerX = framebufferWidth * 0.5f;
        // A stronger pulse lowers the text by up to 5 units.
        float baselineY = framebufferHeight - 76.0f - clampedPulse * 5.0f;
        float scale = Math.min(8.4f, Math.max(5.1f, (framebufferWidth - 110.0f) / textWidth(message, 1.0f)));
        // Wobble is 0 at pulse 0 and 1, and peaks at 2 units when pulse is 0.5.
        float wobble = (float) Math.sin(clampedPulse * Math.PI) * 2.0f;

        // Four passes are appended in order: a dark offset shadow, a yellow highlight, the main
        // orange text, and a faint glow.
        drawTextCentered(vertices, message, centerX + 6.0f, baselineY - 6.0f, scale, 0.10f, 0.00f, 0.00f, 0.88f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX - 2.0f, baselineY + wobble + 2.0f, scale, 1.00f, 0.92f, 0.12f, 0.96f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baselineY + wobble, scale, 1.00f, 0.34f + clampedPulse * 0.22f, 0.04f, 1.00f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX - 1.0f, baselineY + wobble + 3.0f, scale, 1.00f, 0.98f, 0.52f, 0.24f + clampedPulse * 0.18f, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderBossSpeechBubble(float elapsedSeconds, float anchorX, float anchorY, int framebufferWidth, int framebufferHeight) {
        if (elapsedSeconds < 0.0f) {
            return;
        }

        FloatList vertices = overlayVertices(32_000);
        String message = "STOP HIDING FROM ME!";
        // Fade-in completes at 0.28 s. Negative times return before this point, so the ratio never
        // goes below zero.
        float entry = smoothstep(elapsedSeconds / 0.28f);
        // Bob cycle is 9.5 rad/s, about 0.66 s per period, mapped to 0..1.
        float pulse = (float) Math.sin(elapsedSeconds * 9.5f) * 0.5f + 0.5f;
        float alpha = 0.94f * entry;
        float scale = Math.min(5.0f, Math.max(3.25f, (framebufferWidth - 210.0f) / textWidth(message, 1.0f)));
        float bubbleWidth = Math.min(framebufferWidth - 120.0f, textWidth(message, scale) + 112.0f);
        float bubbleHeight = 92.0f;
        // A NaN or infinite anchor from either axis falls back to a fixed spot at screen center,
        // 63% up.
        boolean anchored = Float.isFinite(anchorX) && Float.isFinite(anchorY);
        float preferredCenterX = anchored ? anchorX : framebufferWidth * 0.5f;
        float preferredBottom = anchored ? anchorY + 34.0f + pulse * 4.0f : framebufferHeight * 0.63f + pulse * 4.0f;
        // The bubble is kept 28 units from both sides. The max keeps the upper bound from falling
        // below the lower one.
        float left = clamp(preferredCenterX - bubbleWidth * 0.5f, 28.0f, Math.max(28.0f, framebufferWidth - bubbleWidth - 28.0f));
        float bottom = clamp(preferredBottom, framebufferHeight * 0.43f, Math.max(40.0f, framebufferHeight - bubbleHeight - 34.0f));
        float right = left + bubbleWidth;
        float top = bottom + bubbleHeight;
        float border = 7.0f;

        // Back-to-front order: drop shadow offset 12 right and down, dark border, light fill inset
        // by the 7-unit border, top sheen strip.
        addRect(vertices, left + 12.0f, bottom - 12.0f, bubbleWidth, bubbleHeight, 0.02f, 0.01f, 0.03f, 0.46f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, bubbleWidth, bubbleHeight, 0.12f, 0.05f, 0.19f, 0.96f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + border, bottom + border, bubbleWidth - border * 2.0f, bubbleHeight - border * 2.0f, 0.94f, 0.88f, 1.00f, 0.94f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + border, top - border * 1.7f, bubbleWidth - border * 2.0f, border * 0.7f, 1.00f, 0.98f, 1.00f, 0.46f * alpha, framebufferWidth, framebufferHeight);
        // The tail stays 48 units inside the bubble's edges so it never leaves the body. Dark tail
        // blocks come before the light ones that sit inside them.
        float tailCenterX = anchored ? clamp(anchorX, left + 48.0f, right - 48.0f) : left + bubbleWidth * 0.64f;
        addRect(vertices, tailCenterX - 21.0f, bottom - 18.0f, 42.0f, 20.0f, 0.12f, 0.05f, 0.19f, 0.96f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, tailCenterX - 6.0f, bottom - 36.0f, 30.0f, 20.0f, 0.12f, 0.05f, 0.19f, 0.96f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, tailCenterX - 14.0f, bottom - 13.0f, 28.0f, 12.0f, 0.94f, 0.88f, 1.00f, 0.94f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, tailCenterX + 2.0f, bottom - 29.0f, 18.0f, 12.0f, 0.94f, 0.88f, 1.00f, 0.94f * alpha, framebufferWidth, framebufferHeight);

        // Text follows the bubble, which may be shifted toward the anchor.
        float textCenterX = left + bubbleWidth * 0.5f;
        // Text spans its y minus 7*scale up to its y. Starting the top at center + 3.1*scale puts
        // the text 0.4*scale below the true vertical center.
        float textY = bottom + bubbleHeight * 0.5f + scale * 3.1f + (pulse - 0.5f) * 1.5f;
        drawTextCentered(vertices, message,
            textCenterX + 4.0f, textY - 4.0f,
            scale,
            0.22f, 0.05f, 0.34f, 0.78f * alpha,
            framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message,
            textCenterX, textY,
            scale,
            0.42f, 0.08f, 0.66f, 1.00f * alpha,
            framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message,
            textCenterX - 1.0f, textY + 2.0f,
            scale,
            0.95f, 0.22f, 1.00f, 0.22f * alpha,
            framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    private static void drawTopLeftStatus(FloatList vertices, String gameTime, int fps, int hp, int maxHp, int hunger, int maxHunger, float hungerPulse, boolean flyMode, int framebufferWidth, int framebufferHeight) {
        float left = 28.0f;
        float height = 128.0f;
        // The panel is 128 high, with its top 28 below the framebuffer's top edge.
        float bottom = framebufferHeight - 28.0f - height;
        float top = bottom + height;
        float width = 196.0f;
        addRect(vertices, left, bottom, width, height, 0.03f, 0.05f, 0.08f, 0.50f, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, width, 2.0f, 0.78f, 0.92f, 1.0f, 0.22f, framebufferWidth, framebufferHeight);
        drawText(vertices, gameTime, left + 16.0f, top - 17.0f, 2.1f, 0.86f, 0.92f, 1.0f, 0.95f, framebufferWidth, framebufferHeight);
        drawText(vertices, "FPS " + fps, left + 16.0f, top - 45.0f, 2.1f, 0.92f, 0.96f, 1.0f, 0.95f, framebufferWidth, framebufferHeight);
        drawText(vertices, "HP " + hp + "/" + maxHp, left + 16.0f, top - 73.0f, 2.1f, 1.0f, 0.70f, 0.64f, 0.95f, framebufferWidth, framebufferHeight);
        if (shouldRenderHunger(flyMode)) {
            drawHungerDrumsticks(vertices, left + 15.0f, top - 116.0f, hunger, maxHunger, hungerPulse, framebufferWidth, framebufferHeight);
        }
        if (flyMode) {
            drawText(vertices, "FLYING MODE", left + 16.0f, bottom + 16.0f, 2.1f, 0.72f, 0.96f, 0.78f, 0.95f, framebufferWidth, framebufferHeight);
        }
    }

    private static void drawHungerDrumsticks(FloatList vertices, float rowLeft, float rowBottom, int hunger, int maxHunger, float pulse, int framebufferWidth, int framebufferHeight) {
        // Each drumstick stands for two hunger units. At least one drumstick is drawn even when
        // maxHunger is below 2.
        int drumsticks = Math.max(1, maxHunger / 2);
        float baseSize = 14.0f;
        float step = 17.0f;
        int clamped = Math.max(0, Math.min(maxHunger, hunger));
        float pop = clamp01(pulse);
        for (int i = 0; i < drumsticks; i++) {
            int unitsHere = clamped - i * 2;
            // With maxHunger 20 and hunger 7, drumsticks 0-2 are full, drumstick 3 is half, and
            // the rest are empty, because unitsHere goes negative.
            float fill = unitsHere >= 2 ? 1.0f : (unitsHere == 1 ? 0.5f : 0.0f);
            // The ripple is staggered by 0.12 per drumstick. At pulse 0.5 it reaches zero from
            // drumstick 7 on.
            float ripple = clamp01(pop * 1.5f - i * 0.12f);
            float grow = baseSize * ripple * 0.22f;
            float lift = ripple * 4.0f;
            // Growth is split on both sides so each icon scales about its own center.
            drawDrumstick(vertices, rowLeft + i * step - grow * 0.5f, rowBottom + lift - grow * 0.5f, baseSize + grow, fill, framebufferWidth, framebufferHeight);
        }
    }

    public void renderStartScreen(boolean loadAvailable, int selectedOption, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(80_000);
        float centerX = framebufferWidth * 0.5f;
        float titleY = framebufferHeight * 0.70f;
        // The button is 420 wide, narrowing to leave 48 per side on small windows.
        float buttonWidth = Math.min(420.0f, framebufferWidth - 96.0f);
        float buttonHeight = 70.0f;
        float buttonLeft = centerX - buttonWidth * 0.5f;
        float startGameY = framebufferHeight * 0.430f;

        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 0.06f, 0.12f, 0.18f, 0.20f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "ELROLIA", centerX, titleY, 7.0f, 0.92f, 0.98f, 1.00f, 0.96f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "INFINITE PLAINS", centerX, titleY - 58.0f, 2.6f, 0.66f, 0.82f, 0.92f, 0.90f, framebufferWidth, framebufferHeight);
        drawStartButton(vertices, "START GAME", buttonLeft, startGameY, buttonWidth, buttonHeight, selectedOption == 0, true, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    private static InventoryLayout inventoryLayout(int framebufferWidth, int framebufferHeight, int craftingColumns, int craftingRows) {
        boolean workbenchLayout = craftingColumns == 3 && craftingRows == 3;
        // A 3x3 crafting grid gets smaller slots. At height 720, the normal layout uses 50.4 and
        // the workbench layout uses 41.76.
        float slotSize = workbenchLayout
            ? Math.min(50.0f, Math.max(40.0f, framebufferHeight * 0.058f))
            : Math.min(58.0f, Math.max(44.0f, framebufferHeight * 0.070f));
        float gap = Math.max(6.0f, slotSize * 0.14f);
        float fixedHeight = 158.0f;
        // Vertical space holds 8 slot heights and 5 gaps: hotbar (1), inventory (3) and armor (4).
        // Gaps fall only within the inventory and armor stacks.
        float panelHeight = Math.min(8.0f * slotSize + 5.0f * gap + fixedHeight, Math.max(410.0f, framebufferHeight - 72.0f));
        float maxSlotSize = (panelHeight - fixedHeight - 5.0f * gap) / 8.0f;
        // This shrinks slots only when the panel was capped. At height 500: slot 44, panel 428,
        // limit 29.9, so slotSize becomes 30 and gap becomes 6.
        if (slotSize > maxSlotSize) {
            slotSize = Math.max(30.0f, maxSlotSize);
            gap = Math.max(6.0f, slotSize * 0.14f);
        }

        // The hotbar and inventory are 9 columns wide.
        float gridWidth = slotSize * 9.0f + gap * 8.0f;
        float panelWidth = Math.min(Math.max(760.0f, gridWidth + 176.0f), Math.max(360.0f, framebufferWidth - 64.0f));
        float left = framebufferWidth * 0.5f - panelWidth * 0.5f;
        float bottom = framebufferHeight * 0.5f - panelHeight * 0.5f;
        float hotbarX = framebufferWidth * 0.5f - gridWidth * 0.5f;
        float hotbarY = bottom + 38.0f;
        float inventoryX = hotbarX;
        float inventoryY = hotbarY + slotSize + (workbenchLayout ? 24.0f : 28.0f);
        float topSectionY = inventoryY + slotSize * 3.0f + gap * 2.0f + 46.0f;
        float armorX = left + 24.0f;
        float armorY = topSectionY;
        float avatarX = armorX + slotSize + gap * 1.5f;
        float avatarY = topSectionY;
        float avatarWidth = slotSize * 1.9f;
        float avatarHeight = slotSize * 4.0f + gap * 3.0f;
        float ammoX = avatarX + avatarWidth + gap * 1.5f;
        float ammoY = topSectionY;
        float craftingGridWidth = slotSize * craftingColumns + gap * (craftingColumns - 1);
        float craftingGridHeight = slotSize * craftingRows + gap * (craftingRows - 1);
        float craftingWidth = craftingGridWidth + 70.0f + slotSize;
        float craftingX = left + panelWidth - craftingWidth - 52.0f;
        float craftingY = bottom + panelHeight - craftingGridHeight - 76.0f;
        float resultX = craftingX + craftingGridWidth + 70.0f;
        float resultY = craftingY + (craftingGridHeight - slotSize) * 0.5f;
        return new InventoryLayout(left, bottom, panelWidth, panelHeight,
            slotSize, gap,
            inventoryX, inventoryY, hotbarX, hotbarY,
            craftingX, craftingY, resultX, resultY,
            ammoX, ammoY,
            armorX, armorY, avatarX, avatarY, avatarWidth, avatarHeight);
    }

    private static float inventorySlotY(InventoryLayout layout, int row) {
        // Row 0 is the top inventory row. Rows step downward from there.
        return layout.inventoryY + (2 - row) * (layout.slotSize + layout.gap);
    }

    private static float armorSlotY(InventoryLayout layout, int slot) {
        // Armor slot 0 is the top of the four-slot column.
        return layout.armorY + (3 - slot) * (layout.slotSize + layout.gap);
    }

    private static float craftingSlotY(InventoryLayout layout, int row, int rows) {
        // Crafting row 0 is the top row of a grid with the given number of rows.
        return layout.craftingY + (rows - 1 - row) * (layout.slotSize + layout.gap);
    }

    // Returns the slot index under the point, or -1 when it falls outside the grid or into a gap.
    private static int slotAtGrid(float x, float y, float gridX, float gridY, float slotSize, float gap, int columns, int rows) {
        float localX = x - gridX;
        float localY = y - gridY;
        // This check must come before the int cast. The cast truncates toward zero, so -0.5 would
        // otherwise land in column 0.
        if (localX < 0.0f || localY < 0.0f) {
            return -1;
        }
        float pitch = slotSize + gap;
        int col = (int) (localX / pitch);
        // Rows here count upward from gridY. Callers whose row 0 is the top row must flip the
        // index.
        int row = (int) (localY / pitch);
        if (col < 0 || col >= columns || row < 0 || row >= rows) {
            return -1;
        }
        // With slot 50 and gap 7, localX 105 hits column 1, but localX 110 lies in the gap and
        // returns -1.
        if (localX - col * pitch > slotSize || localY - row * pitch > slotSize) {
            return -1;
        }
        return row * columns + col;
    }

    private static boolean contains(float pointX, float pointY, float x, float y, float width, float height) {
        // All four edges are inclusive.
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }

    @Override
    public void close() {
        // The GL deletes need this thread's context to be current.
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    private static void drawText(FloatList vertices, String text, float x, float baselineY, float scale, float r, float g, float b, float a, int framebufferWidth, int framebufferHeight) {
        float cursorX = x;
        // Glyphs are 7 rows tall, drawn from baselineY - 7*scale up to baselineY. Glyph row 0 is
        // at the top.
        float topY = baselineY - 7.0f * scale;
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toUpperCase(text.charAt(i));
            if (c == ' ') {
                // A space advances 4*scale. Every other character advances 6*scale.
                cursorX += 4.0f * scale;
                continue;
            }
            String[] rows = glyph(c);
            for (int row = 0; row < rows.length; row++) {
                String line = rows[row];
                for (int col = 0; col < line.length(); col++) {
                    if (line.charAt(col) != ' ') {
                        addRect(vertices, cursorX + col * scale, topY + (6 - row) * scale, scale, scale, r, g, b, a, framebufferWidth, framebufferHeight);
                    }
                }
            }
            cursorX += 6.0f * scale;
        }
    }

    private static void drawTextRight(FloatList vertices, String text, float rightX, float baselineY, float scale, float r, float g, float b, float a, int framebufferWidth, int framebufferHeight) {
        drawText(vertices, text, rightX - textWidth(text, scale), baselineY, scale, r, g, b, a, framebufferWidth, framebufferHeight);
    }

    private static void drawTextCentered(FloatList vertices, String text, float centerX, float baselineY, float scale, float r, float g, float b, float a, int framebufferWidth, int framebufferHeight) {
        drawText(vertices, text, centerX - textWidth(text, scale) * 0.5f, baselineY, scale, r, g, b, a, framebufferWidth, framebufferHeight);
    }

    private static void drawStartButton(FloatList vertices, String label, float x, float y, float width, float height, boolean selected, boolean enabled, int framebufferWidth, int framebufferHeight) {
        float alpha = enabled ? 0.72f : 0.32f;
        float borderAlpha = selected ? 0.88f : 0.24f;
        addRect(vertices, x, y, width, height, 0.03f, 0.05f, 0.08f, alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y + height - 3.0f, width, 3.0f, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, 3.0f, height, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x + width - 3.0f, y, 3.0f, height, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, width, 3.0f, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        // Passing center + 3.5*scale as the y vertically centers the 7-row text. At scale 3.1 that
        // offset is 10.85.
        drawTextCentered(vertices, label, x + width * 0.5f, y + height * 0.5f + 3.1f * 3.5f, 3.1f,
            enabled ? 0.90f : 0.55f,
            enabled ? 0.96f : 0.61f,
            enabled ? 1.00f : 0.66f,
            enabled ? 0.95f : 0.65f,
            framebufferWidth, framebufferHeight);
    }

    private static void drawLoginField(FloatList vertices, String value, boolean focused, boolean hovered, boolean editable, float timeSeconds, float x, float y, float width, float height, int framebufferWidth, int framebufferHeight) {
        float borderAlpha = focused ? 0.92f : (hovered ? 0.58f : 0.24f);
        addRect(vertices, x, y, width, height, 0.012f, 0.024f, 0.038f, 0.96f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y + height - 3.0f, width, 3.0f, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, 3.0f, height, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x + width - 3.0f, y, 3.0f, height, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, width, 3.0f, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);

        String shown = value == null ? "" : value;
        // Caret blinks twice per second while the field is focused and editable.
        boolean showCaret = focused && editable && ((int) Math.floor(Math.max(0.0f, timeSeconds) * 2.0f) & 1) == 0;
        if (showCaret) {
            shown += "_";
        }
        drawText(vertices, shown, x + 17.0f, y + height * 0.5f + 7.5f, 2.15f,
            0.90f, 0.96f, 1.00f, editable ? 0.98f : 0.62f,
            framebufferWidth, framebufferHeight);
    }

}
