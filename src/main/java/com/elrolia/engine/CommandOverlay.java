package com.elrolia.engine;
import com.elrolia.world.ElroLia;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class CommandOverlay implements AutoCloseable {
    private static final int PANEL_MARGIN = 32;
    private static final int PANEL_HEIGHT = 96;
    private static final int OPEN_CHAT_LINES = 8;
    private static final int CLOSED_CHAT_LINES = 4;
    private static final float CHAT_LINE_HEIGHT = 22f;
    private static final float CHAT_TEXT_SCALE = 1.85f;
    // Each vertex holds x, y followed by r, g, b, a.
    private static final int FLOATS_PER_VERTEX = 6;
    private static final float HUD_MARGIN = 28f;
    private static final float HUD_WIDTH = 390f;
    private static final float HUD_HEIGHT = 132f;
    private static final int INVENTORY_COLUMNS = 9;
    private static final int INVENTORY_ROWS = 3;
    private static final int CHEST_COLUMNS = 10;
    private static final int CHEST_ROWS = 5;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;

    public enum LoginTarget {
        NONE,
        USERNAME,
        PASSWORD,
        SERVER,
        SUBMIT
    }

    private record ChestLayout(float left, float bottom, float width, float height, float slotSize, float gap,
            float inventoryX, float inventoryY, float hotbarX, float hotbarY, float chestX, float chestY) {}

    private record InventoryLayout(float left, float bottom, float width, float height, float slotSize, float gap,
            float inventoryX, float inventoryY, float hotbarX, float hotbarY, float craftingX, float craftingY,
            float resultX, float resultY, float ammoX, float ammoY, float armorX, float armorY, float avatarX,
            float avatarY, float avatarWidth, float avatarHeight) {}

    private record LoginLayout(float panelLeft, float panelBottom, float panelWidth, float panelHeight, float fieldLeft,
            float fieldWidth, float usernameBottom, float passwordBottom, float serverBottom, float fieldHeight,
            float buttonBottom, float buttonHeight) {}

    /**
     * Room for 140000 floats, about 23333 vertices of 6 floats each. The upload buffer starts out
     * the same size as this array.
     */
    private final FloatList scratchVertices = new FloatList(140000);
    private FloatBuffer uploadBuffer = BufferUtils.createFloatBuffer(scratchVertices.items().length);

    /**
     * The attribute pointers are recorded while the VBO is bound, so the VAO remembers this buffer
     * for both attributes. Unbinding GL_ARRAY_BUFFER afterwards does not undo that, since it is
     * not part of the VAO's state.
     */
    public CommandOverlay() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createOverlay();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The stride is 6 floats, or 24 bytes. Colour starts 8 bytes in, after x and y.
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 2L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    public void render(CommandConsole console, int framebufferWidth, int framebufferHeight) {
        render(console, List.of(), true, framebufferWidth, framebufferHeight);
    }

    public void render(CommandConsole console, List<String> chatLines, boolean adminCommandsVisible,
                       int framebufferWidth, int framebufferHeight) {
        Objects.requireNonNull(console, "console");
        List<String> visibleChat = visibleChatLines(chatLines, console.isOpen());
        // Nothing is drawn and nothing is uploaded when the console is closed and there is no chat
        // to show.
        if (!console.isOpen() && visibleChat.isEmpty()) {
            return;
        }

        FloatList vertices = overlayVertices(8000 * FLOATS_PER_VERTEX);
        float left = PANEL_MARGIN;
        float bottom = PANEL_MARGIN;
        // The panel spans the framebuffer minus both margins but is never narrower than 360 px. A
        // 1280 px window gives 1280 - 64 = 1216.
        float width = Math.max(360f, framebufferWidth - PANEL_MARGIN * 2f);
        if (console.isOpen()) {
            addRect(vertices, left, bottom, width, PANEL_HEIGHT, 0.03f, 0.05f, 0.08f, 0.82f,
                    framebufferWidth, framebufferHeight);
            addRect(vertices, left, bottom + PANEL_HEIGHT - 2f, width, 2f, 0.85f, 0.95f, 1.00f, 0.18f,
                    framebufferWidth, framebufferHeight);
            String prompt = fitTextTail("> " + console.text() + "_", width - 48f, 4f);
            drawText(vertices, prompt, left + 24f, bottom + 58f, 4f, 0.92f, 0.96f, 1.00f, 1f,
                    framebufferWidth, framebufferHeight);
            drawText(vertices, commandFooter(adminCommandsVisible), left + 24f, bottom + 24f, 2f,
                    0.68f, 0.78f, 0.88f, 0.90f, framebufferWidth, framebufferHeight);
        }

        if (!visibleChat.isEmpty()) {
            // Y grows upward from the bottom edge. When the console is open, the chat box sits 8
            // px above the input panel. Otherwise it takes the panel's place.
            float chatBottom = console.isOpen() ? bottom + PANEL_HEIGHT + 8f : bottom;
            // The box is 22 px per line plus 16 px padding, so four lines give 104 px.
            float chatHeight = visibleChat.size() * CHAT_LINE_HEIGHT + 16f;
            float chatAlpha = console.isOpen() ? 0.72f : 0.48f;
            addRect(vertices, left, chatBottom, width, chatHeight, 0.03f, 0.05f, 0.08f, chatAlpha,
                    framebufferWidth, framebufferHeight);
            addRect(vertices, left, chatBottom, width, 2f, 0.72f, 0.88f, 1.00f,
                    console.isOpen() ? 0.22f : 0.14f, framebufferWidth, framebufferHeight);
            float maximumTextWidth = width - 32f;
            for (int index = 0; index < visibleChat.size(); index++) {
                String line = fitTextHead(visibleChat.get(index), maximumTextWidth, CHAT_TEXT_SCALE);
                // Index 0, the oldest line, is drawn at the top, and each later line drops 22 px.
                float lineY = chatBottom + chatHeight - 12f - index * CHAT_LINE_HEIGHT;
                drawText(vertices, line, left + 16f, lineY, CHAT_TEXT_SCALE,
                        0.86f, 0.93f, 1.00f, console.isOpen() ? 0.96f : 0.86f,
                        framebufferWidth, framebufferHeight);
            }
        }

        drawOverlayVertices(vertices);
    }

    /**
     * The admin commands are listed only when adminCommandsVisible is true.
     */
    static String commandFooter(boolean adminCommandsVisible) {
        return adminCommandsVisible
                ? "ENTER SEND/RUN  ESC CLOSE  /FLY  /DAY  /NIGHT  /PERF"
                : "ENTER SEND  ESC CLOSE";
    }

    /**
     * Walks backwards from the newest entry, skips null and blank lines, strips the rest, and
     * stops at the limit. The picks are then reversed so the oldest comes first. For example,
     * ["a", " ", "b", "c", "d", "e"] with the console closed (limit 4) gives [b, c, d, e]. The
     * result cannot be modified, and a null list throws.
     */
    static List<String> visibleChatLines(List<String> chatLines, boolean consoleOpen) {
        Objects.requireNonNull(chatLines, "chatLines");
        int limit = consoleOpen ? OPEN_CHAT_LINES : CLOSED_CHAT_LINES;
        ArrayList<String> selected = new ArrayList<>(limit);
        for (int index = chatLines.size() - 1; index >= 0 && selected.size() < limit; index--) {
            String line = chatLines.get(index);
            if (line != null && !line.isBlank()) {
                selected.add(line.strip());
            }
        }
        Collections.reverse(selected);
        return List.copyOf(selected);
    }

    /**
     * Hunger is hidden while in fly mode.
     */
    static boolean shouldRenderHunger(boolean flyMode) {
        return !flyMode;
    }

    public void renderHud(Camera camera, String biomeName, String gameTime, int fps,
                          int hp, int maxHp, int hunger, int maxHunger, float hungerPulse,
                          int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(38000);
        // The HUD box is anchored to the top-right corner. On a 1920x1080 framebuffer its
        // lower-left corner is at (1502, 920).
        float left = framebufferWidth - HUD_MARGIN - HUD_WIDTH;
        float bottom = framebufferHeight - HUD_MARGIN - HUD_HEIGHT;
        addRect(vertices, left, bottom, HUD_WIDTH, HUD_HEIGHT, 0.03f, 0.05f, 0.08f, 0.54f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, HUD_WIDTH, 2f, 0.85f, 0.95f, 1.00f, 0.15f,
                framebufferWidth, framebufferHeight);

        String compass = "COMPASS " + compassLabel(camera);
        String coords = "X " + ElroLia.worldToBlock(camera.position().x)
                + "  Y " + ElroLia.worldToBlock(camera.position().y)
                + "  Z " + ElroLia.worldToBlock(camera.position().z);
        String biome = "BIOME " + biomeName;
        float compassScale = 2.4f;
        float coordsScale = 2.3f;
        float biomeScale = 2.15f;
        drawTextRight(vertices, compass, left + HUD_WIDTH - 18f, bottom + 98f, compassScale, 0.92f, 0.96f, 1.00f, 0.95f,
                framebufferWidth, framebufferHeight);
        drawTextRight(vertices, coords, left + HUD_WIDTH - 18f, bottom + 62f, coordsScale, 0.72f, 0.86f, 0.96f, 0.95f,
                framebufferWidth, framebufferHeight);
        drawTextRight(vertices, biome, left + HUD_WIDTH - 18f, bottom + 28f, biomeScale, 0.72f, 0.96f, 0.78f, 0.95f,
                framebufferWidth, framebufferHeight);
        drawCompassNeedle(vertices, camera, left + 45f, bottom + 78f, framebufferWidth, framebufferHeight);

        drawTopLeftStatus(vertices, gameTime, fps, hp, maxHp, hunger, maxHunger, hungerPulse,
                camera.isFlyMode(), framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderPerformanceOverlay(String[] lines, int framebufferWidth, int framebufferHeight) {
        if (lines == null || lines.length == 0) {
            return;
        }
        FloatList vertices = overlayVertices(20000);
        float left = 28f;
        float lineHeight = 22f;
        float width = Math.min(640f, framebufferWidth - 56f);
        float height = 32f + lines.length * lineHeight;
        // The panel is placed below a 120 px band under the top margin and is never lower than 24
        // px. Ten lines give a height of 252, so on a 1080 px framebuffer the bottom is 1080 - 28
        // - 120 - 252 - 12 = 668.
        float bottom = Math.max(24f, framebufferHeight - HUD_MARGIN - 120f - height - 12f);
        addRect(vertices, left, bottom, width, height, 0.02f, 0.035f, 0.045f, 0.66f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom + height - 2f, width, 2f, 0.74f, 0.95f, 1.00f, 0.24f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, width, 2f, 0.04f, 0.10f, 0.12f, 0.64f,
                framebufferWidth, framebufferHeight);
        for (int i = 0; i < lines.length; i++) {
            float y = bottom + height - 21f - i * lineHeight;
            drawText(vertices, lines[i], left + 14f, y, 1.55f, 0.82f, 0.94f, 1.00f, 0.92f,
                    framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

    public void renderBossHealthBar(String name, int hp, int maxHp, float entryProgress, boolean locked,
                                    int framebufferWidth, int framebufferHeight) {
        // A non-positive maxHp would make the health ratio divide by zero, so the bar is skipped
        // entirely. It is also skipped for negative hp.
        if (maxHp <= 0 || hp < 0) {
            return;
        }
        // Entry progress is clamped to 0..1 before easing. As it rises, the bar slides up 38 px,
        // from a bottom of 134 to 172, and fades in.
        float progress = smoothstep(Math.max(0f, Math.min(1f, entryProgress)));
        // Clamping means hp above maxHp still shows a full bar and never overflows the frame.
        float health = Math.max(0f, Math.min(1f, hp / (float) maxHp));
        FloatList vertices = overlayVertices(2000 * FLOATS_PER_VERTEX);
        float width = Math.min(840f, framebufferWidth - 180f);
        float height = 34f;
        float left = framebufferWidth * 0.5f - width * 0.5f;
        float bottom = 172f - (1f - progress) * 38f;
        float alpha = 0.92f * progress;
        float fillInset = 6f;
        float fillWidth = (width - fillInset * 2f) * health;
        // This uses the unclamped entryProgress, so the pulse keeps moving after the bar has fully
        // entered.
        float glowPulse = 0.62f + (float) Math.sin(entryProgress * 16f) * 0.18f;

        addRect(vertices, left - 22f, bottom - 15f, width + 44f, height + 34f,
                0.02f, 0.01f, 0.015f, 0.72f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left - 15f, bottom - 8f, width + 30f, height + 20f,
                locked ? 0.32f : 0.42f, locked ? 0.38f : 0.06f, locked ? 0.46f : 0.05f,
                (locked ? 0.38f : 0.32f) * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, width, height,
                locked ? 0.055f : 0.08f, locked ? 0.065f : 0.04f, locked ? 0.075f : 0.04f,
                0.95f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + fillInset, bottom + fillInset, fillWidth, height - fillInset * 2f,
                locked ? 0.44f : 0.80f, locked ? 0.50f : 0.03f, locked ? 0.56f : 0.02f,
                0.98f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + fillInset, bottom + fillInset, fillWidth, (height - fillInset * 2f) * 0.34f,
                locked ? 0.76f : 1.00f, locked ? 0.84f : 0.18f, locked ? 0.92f : 0.10f,
                (locked ? 0.26f + glowPulse * 0.16f : 0.42f) * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom + height - 3f, width, 3f,
                locked ? 0.74f : 1.00f, locked ? 0.86f : 0.78f, locked ? 0.96f : 0.58f,
                0.35f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, width, 2f, 0.10f, 0f, 0f, 0.85f * alpha,
                framebufferWidth, framebufferHeight);
        if (locked) {
            float lockX = left + width * 0.5f - 42f;
            addRect(vertices, lockX + 9f, bottom + 11f, 28f, 13f,
                    0.14f, 0.17f, 0.20f, 0.88f * alpha, framebufferWidth, framebufferHeight);
            addRect(vertices, lockX + 13f, bottom + 22f, 20f, 4f,
                    0.76f, 0.86f, 0.94f, 0.72f * alpha, framebufferWidth, framebufferHeight);
            addRect(vertices, lockX + 17f, bottom + 26f, 12f, 4f,
                    0.76f, 0.86f, 0.94f, 0.72f * alpha, framebufferWidth, framebufferHeight);
            drawTextCentered(vertices, "LOCKED", left + width * 0.5f + 32f, bottom + 25f, 1.8f,
                    0.82f, 0.90f, 0.98f, 0.86f * alpha, framebufferWidth, framebufferHeight);
        }
        drawText(vertices, name, left + 4f, bottom + height + 16f, 2.25f,
                locked ? 0.80f : 1.00f, locked ? 0.90f : 0.78f, locked ? 1.00f : 0.68f,
                alpha, framebufferWidth, framebufferHeight);
        drawTextRight(vertices, hp + "/" + maxHp, left + width - 4f, bottom + height + 16f, 2.00f,
                locked ? 0.82f : 0.94f, locked ? 0.90f : 0.82f, locked ? 0.98f : 0.74f,
                alpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderVictoryMessage(float elapsedSeconds, int framebufferWidth, int framebufferHeight) {
        if (elapsedSeconds < 0f) {
            return;
        }
        // The message eases in over 1.25 s and holds until 9 s. After that it fades out over 3 s,
        // so it is gone by 12 s.
        float entry = smoothstep(elapsedSeconds / 1.25f);
        float holdAlpha = elapsedSeconds > 9.0f ? 1.0f - smoothstep((elapsedSeconds - 9.0f) / 3.0f) : 1.0f;
        float alpha = entry * Math.max(0f, holdAlpha);
        // Frames that would be almost invisible emit no vertices.
        if (alpha <= 0.01f) {
            return;
        }
        FloatList vertices = overlayVertices(22000);
        String message = "VICTORY ACHIEVED";
        // The text scale follows the width but is held within 3.0..6.2. A 1280 px framebuffer
        // gives about 4.92, and 1920 px would give 7.38, which is capped to 6.2.
        float scale = Math.min(6.2f, Math.max(3.0f, framebufferWidth / 260f));
        float textWidth = textWidth(message, scale);
        float centerX = framebufferWidth * 0.5f;
        float centerY = framebufferHeight * 0.55f;
        // The band opens from 28% to the full width as entry rises. It is at least 760 px wide or
        // the text width plus 150 px, and never wider than the framebuffer minus 64 px.
        float bandWidth = Math.min(framebufferWidth - 64f, Math.max(textWidth + 150f, 760f)) * (0.28f + 0.72f * entry);
        float bandHeight = Math.max(76f, scale * 18f);
        float left = centerX - bandWidth * 0.5f;
        float bottom = centerY - bandHeight * 0.5f;
        float lineWidth = Math.min(bandWidth - 34f, textWidth + 110f) * entry;
        float lineLeft = centerX - lineWidth * 0.5f;
        float glowPulse = 0.72f + 0.28f * (float) Math.sin(elapsedSeconds * 4.4f);

        addRect(vertices, left, bottom, bandWidth, bandHeight,
                0.01f, 0.005f, 0.00f, 0.60f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom + bandHeight * 0.24f, bandWidth, bandHeight * 0.52f,
                0.08f, 0.035f, 0.005f, 0.23f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, lineLeft, bottom + bandHeight - 7f, lineWidth, 2f,
                0.95f, 0.66f, 0.24f, 0.62f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, lineLeft, bottom + 5f, lineWidth, 2f,
                0.95f, 0.66f, 0.24f, 0.50f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX - lineWidth * 0.35f, bottom + bandHeight - 4f, lineWidth * 0.70f, 1f,
                1.00f, 0.86f, 0.52f, 0.65f * glowPulse * alpha, framebufferWidth, framebufferHeight);
        // The text is drawn three times, and vertices added later are drawn later. That gives a
        // dark offset shadow first, then the main text, then a pulsing highlight 1 px higher.
        float baseline = centerY + scale * 3.0f;
        drawTextCentered(vertices, message, centerX + 4f, baseline - 4f, scale,
                0.00f, 0.00f, 0.00f, 0.78f * alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baseline, scale,
                0.95f, 0.76f, 0.42f, alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baseline + 1f, scale,
                1.00f, 0.92f, 0.68f, 0.25f * glowPulse * alpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderCartoonyCenterMessage(String message, float elapsedSeconds,
                                            int framebufferWidth, int framebufferHeight) {
        if (elapsedSeconds < 0f || message == null || message.isBlank()) {
            return;
        }
        // The message pops in over 0.34 s and stays until 4.1 s. It then fades out over 0.9 s.
        float entry = smoothstep(elapsedSeconds / 0.34f);
        float exit = elapsedSeconds > 4.1f ? 1f - smoothstep((elapsedSeconds - 4.1f) / 0.90f) : 1f;
        float alpha = clamp01(entry * exit);
        if (alpha <= 0.01f) {
            return;
        }
        FloatList vertices = overlayVertices(32000);
        float centerX = framebufferWidth * 0.5f;
        // The baseline bobs up and down by 3 px.
        float baselineY = framebufferHeight * 0.66f + (float) Math.sin(elapsedSeconds * 6.0f) * 3.0f;
        // The scale is chosen so the message fills the width minus 96 px, held within 2.8..5.4. At
        // the 2.8 floor a long message can still be wider than the framebuffer.
        float scale = Math.min(5.4f, Math.max(2.8f, (framebufferWidth - 96f) / textWidth(message, 1.0f)));
        float textWidth = textWidth(message, scale);
        float burstWidth = Math.min(framebufferWidth - 56f, textWidth + 110f) * (0.82f + 0.18f * entry);
        float burstHeight = 78f + scale * 8f;
        float left = centerX - burstWidth * 0.5f;
        float bottom = baselineY - burstHeight * 0.54f;
        float pulse = (float) Math.sin(elapsedSeconds * 8.0f) * 0.5f + 0.5f;

        addRect(vertices, left + 9f, bottom - 9f, burstWidth, burstHeight,
                0.02f, 0.01f, 0f, 0.34f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, burstWidth, burstHeight,
                1.00f, 0.88f, 0.30f, 0.18f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + 10f, bottom + 10f, burstWidth - 20f, burstHeight - 20f,
                0.12f, 0.04f, 0.10f, 0.34f * alpha, framebufferWidth, framebufferHeight);
        // The order matters. The shadow is offset by (+6, -6), then comes a yellow outline layer,
        // then the pulsing orange face, then a faint highlight on top.
        drawTextCentered(vertices, message, centerX + 6f, baselineY - 6f, scale,
                0.08f, 0.02f, 0.03f, 0.90f * alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX - 2f, baselineY + 2f, scale,
                1.00f, 0.96f, 0.42f, 0.96f * alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baselineY, scale,
                1.00f, 0.38f + pulse * 0.18f, 0.18f, alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baselineY + 3f, scale,
                1.00f, 0.98f, 0.62f, 0.22f * alpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            items = new float[initialCapacity];
        }

        /**
         * Reserves room for the coming frame before resetting size, so the following adds do not
         * reallocate part-way through. Old floats are left in place and are only overwritten as
         * new ones are added.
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
         * Capacity only grows, by doubling from the current length until it covers minCapacity, so
         * 140000 asked to hold 300000 becomes 560000. Only the first size floats are copied
         * across. The loop relies on a non-zero starting length, because doubling zero never
         * reaches minCapacity.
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

        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }
}
