/*
 * Builds the game's 2D overlays as coloured triangles: console and chat, HUD, boss bar and
 * banners, splash, login and start screens, hotbar, inventory, chest and campfire panels,
 * crosshair and full-screen tints. Each public render method that draws first clears one shared
 * scratch float list. It then appends six-float vertices through addRect, addLineRect, addIconQuad
 * or addCircle, which convert framebuffer pixels (origin bottom-left, y up) to normalized device
 * coordinates. It ends in drawOverlayVertices, which uploads the list to the single VBO and issues
 * one blended glDrawArrays call. Text uses a built-in 5x7 bitmap font and item icons use string
 * pixel maps or hand-placed quads. Static layout functions serve both drawing and the public hit
 * tests, so a pointer position resolves to the slot drawn under it.
 */
package com.elrolia.engine;

import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.CraftingGrid;
import com.elrolia.inventory.Hotbar;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.BlockColors;
import com.elrolia.world.ElroLia;
import com.elrolia.world.FlowerGeometry;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

// Draws the overlay screens: splash, login screen, dialogue and hotbar.
public final class CommandOverlay implements AutoCloseable {
    /**
     * Distance in pixels from the left and bottom framebuffer edges to the console panel and chat
     * box; the panel width also subtracts it once on each side.
     */
    private static final int PANEL_MARGIN = 32;
    /**
     * Height of the open console panel; when the console is open the chat box starts 8 pixels
     * above this height.
     */
    private static final int PANEL_HEIGHT = 96;
    /**
     * Most chat lines shown while the console is open; visibleChatLines picks between this and the
     * closed limit below.
     */
    private static final int OPEN_CHAT_LINES = 8;
    /**
     * Most chat lines shown while the console is closed, so a closed console shows only the last
     * four non-blank messages.
     */
    private static final int CLOSED_CHAT_LINES = 4;
    /**
     * Vertical step between chat lines; the chat box height is lines times this plus 16, e.g. four
     * lines give 4 * 22 + 16 = 104 pixels.
     */
    private static final float CHAT_LINE_HEIGHT = 22f;
    /**
     * Font scale for chat text; each glyph advances 6 * 1.85 = 11.1 pixels and each space 7.4,
     * which is what fitTextHead measures against.
     */
    private static final float CHAT_TEXT_SCALE = 1.85f;
    // Each vertex holds x, y followed by r, g, b, a.
    private static final int FLOATS_PER_VERTEX = 6;
    /**
     * Gap between the top-right HUD box and the right and top framebuffer edges; the top-left
     * status box uses the same gap from the left and top.
     */
    private static final float HUD_MARGIN = 28f;
    /**
     * Width of the top-right HUD box; its three text lines are right-aligned 18 pixels inside its
     * right edge.
     */
    private static final float HUD_WIDTH = 390f;
    /**
     * Height of the top-right HUD box, measured downward from 28 pixels under the framebuffer top.
     */
    private static final float HUD_HEIGHT = 132f;
    /**
     * The player inventory grid is 9 wide in the inventory, chest and campfire screens; slot index
     * is row * 9 + column with row 0 at the top.
     */
    private static final int INVENTORY_COLUMNS = 9;
    /**
     * Three inventory rows, so slot indices run 0 to 26.
     */
    private static final int INVENTORY_ROWS = 3;
    /**
     * The chest grid is one column wider than the inventory grid, so chestLayout centers it on its
     * own x.
     */
    private static final int CHEST_COLUMNS = 10;
    /**
     * Five chest rows give 50 chest slots; slot index is row * 10 + column with row 0 drawn at the
     * top.
     */
    private static final int CHEST_ROWS = 5;

    /**
     * GL name of the one vertex array object, which holds the attribute layout set in the
     * constructor.
     */
    private final int vao;
    /**
     * GL name of the one vertex buffer; its contents are replaced on every draw by
     * drawOverlayVertices.
     */
    private final int vbo;
    /**
     * Overlay shader bound around every draw; it is released in close.
     */
    private final ShaderProgram shader;

    /**
     * Login screen region under the pointer as returned by loginTargetAt; NONE means no field or
     * button, and renderLoginScreen treats a null hover value as NONE.
     */
    public enum LoginTarget {
        NONE,
        USERNAME,
        PASSWORD,
        SERVER,
        SUBMIT
    }

    /**
     * Geometry from chestLayout in framebuffer pixels with y up; the first four values are the
     * panel rectangle, and each X/Y pair is the lower-left corner of the chest, inventory or
     * hotbar grid.
     */
    private record ChestLayout(float left, float bottom, float width, float height, float slotSize, float gap,
            float inventoryX, float inventoryY, float hotbarX, float hotbarY, float chestX, float chestY) {}

    /**
     * Panel geometry for the inventory screen, in framebuffer pixels. Every X/Y pair is the
     * lower-left corner of an element, with y growing upward, as the slot Y helpers below show.
     */
    private record InventoryLayout(float left, float bottom, float width, float height, float slotSize, float gap,
            float inventoryX, float inventoryY, float hotbarX, float hotbarY, float craftingX, float craftingY,
            float resultX, float resultY, float ammoX, float ammoY, float armorX, float armorY, float avatarX,
            float avatarY, float avatarWidth, float avatarHeight) {}

    /**
     * Geometry from loginLayout; each *Bottom value is the lower edge of a field or the button,
     * and all three fields and the button share fieldLeft and fieldWidth.
     */
    private record LoginLayout(float panelLeft, float panelBottom, float panelWidth, float panelHeight, float fieldLeft,
            float fieldWidth, float usernameBottom, float passwordBottom, float serverBottom, float fieldHeight,
            float buttonBottom, float buttonHeight) {}

    /**
     * One reusable vertex list for every overlay; overlayVertices resets it at the start of each
     * render call, so render calls must not be nested and each batch is drawn before the next
     * begins. 140000 floats hold 23333 vertices before it has to grow.
     */
    private final FloatList scratchVertices = new FloatList(140000);
    /**
     * Direct buffer that carries the vertex floats to OpenGL; it starts as large as the scratch
     * list's initial capacity and ensureUploadCapacity replaces it when a batch needs more.
     */
    private FloatBuffer uploadBuffer = BufferUtils.createFloatBuffer(scratchVertices.items().length);

    /**
     * Creates GL objects, so it needs a current OpenGL context on the calling thread. The vertex
     * layout is recorded in the VAO once here, so each later draw only rebinds the VAO and refills
     * the buffer.
     */
    public CommandOverlay() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createOverlay();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        // Location 0 reads x, y from byte 0 of each 24-byte vertex and location 1 reads r, g, b, a
        // from byte 8; a shader used with this VAO has to read its inputs at those locations.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 2L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        // Unbinding the array buffer leaves the attribute pointers intact, because each pointer
        // captured vbo when it was set while the VAO was bound.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    public void render(CommandConsole console, int framebufferWidth, int framebufferHeight) {
        // Console-only form: passes an empty chat list with admin commands listed, so with the
        // console closed this draws nothing.
        render(console, List.of(), true, framebufferWidth, framebufferHeight);
    }

    public void render(CommandConsole console, List<String> chatLines, boolean adminCommandsVisible,
                       int framebufferWidth, int framebufferHeight) {
        // A null console throws at once; a null chat list throws inside visibleChatLines.
        Objects.requireNonNull(console, "console");
        List<String> visibleChat = visibleChatLines(chatLines, console.isOpen());
        // Returns before touching the scratch list or any GL state when there is neither an open
        // console nor a non-blank chat line.
        if (!console.isOpen() && visibleChat.isEmpty()) {
            return;
        }

        // Pre-sizes the scratch list for 8000 vertices (48000 floats); if more are emitted the
        // list grows on its own.
        FloatList vertices = overlayVertices(8000 * FLOATS_PER_VERTEX);
        float left = PANEL_MARGIN;
        float bottom = PANEL_MARGIN;
        // The panel spans the framebuffer less both margins but is never narrower than 360 pixels,
        // so on a window under 424 pixels wide it runs past the right edge.
        float width = Math.max(360f, framebufferWidth - PANEL_MARGIN * 2f);
        if (console.isOpen()) {
            // Dark translucent console panel, 96 pixels high, sitting on the bottom margin.
            addRect(vertices, left, bottom, width, PANEL_HEIGHT, 0.03f, 0.05f, 0.08f, 0.82f,
                    framebufferWidth, framebufferHeight);
            // Two-pixel light strip along the panel's top edge.
            addRect(vertices, left, bottom + PANEL_HEIGHT - 2f, width, 2f, 0.85f, 0.95f, 1.00f, 0.18f,
                    framebufferWidth, framebufferHeight);
            // Keeps the end of the input and the caret visible: at scale 4 each character is 24
            // pixels wide (16 for a space), so text wider than the panel less 48 loses characters
            // from its start.
            String prompt = fitTextTail("> " + console.text() + "_", width - 48f, 4f);
            // drawText takes y as the top edge of the glyphs, so the prompt spans 30 to 58 pixels
            // above the panel bottom at scale 4.
            drawText(vertices, prompt, left + 24f, bottom + 58f, 4f, 0.92f, 0.96f, 1.00f, 1f,
                    framebufferWidth, framebufferHeight);
            // The footer hint's glyphs span 10 to 24 pixels above the panel bottom at scale 2.
            drawText(vertices, commandFooter(adminCommandsVisible), left + 24f, bottom + 24f, 2f,
                    0.68f, 0.78f, 0.88f, 0.90f, framebufferWidth, framebufferHeight);
        }

        if (!visibleChat.isEmpty()) {
            // The chat box sits 8 pixels above the open panel, or takes its place on the bottom
            // margin when the console is closed.
            float chatBottom = console.isOpen() ? bottom + PANEL_HEIGHT + 8f : bottom;
            float chatHeight = visibleChat.size() * CHAT_LINE_HEIGHT + 16f;
            // Chat is more opaque while the console is open (0.72 against 0.48), and its text
            // alpha drops from 0.96 to 0.86 when closed.
            float chatAlpha = console.isOpen() ? 0.72f : 0.48f;
            addRect(vertices, left, chatBottom, width, chatHeight, 0.03f, 0.05f, 0.08f, chatAlpha,
                    framebufferWidth, framebufferHeight);
            // The accent line runs along the chat box's bottom edge and is fainter while the
            // console is closed.
            addRect(vertices, left, chatBottom, width, 2f, 0.72f, 0.88f, 1.00f,
                    console.isOpen() ? 0.22f : 0.14f, framebufferWidth, framebufferHeight);
            // Leaves 16 pixels of padding on each side of the text.
            float maximumTextWidth = width - 32f;
            for (int index = 0; index < visibleChat.size(); index++) {
                // fitTextHead cuts the end of long messages and appends "...", so the start of
                // each message stays readable.
                String line = fitTextHead(visibleChat.get(index), maximumTextWidth, CHAT_TEXT_SCALE);
                float lineY = chatBottom + chatHeight - 12f - index * CHAT_LINE_HEIGHT;
                drawText(vertices, line, left + 16f, lineY, CHAT_TEXT_SCALE,
                        0.86f, 0.93f, 1.00f, console.isOpen() ? 0.96f : 0.86f,
                        framebufferWidth, framebufferHeight);
            }
        }

        drawOverlayVertices(vertices);
    }

    /**
     * Chooses the hint shown under the prompt; the slash commands are listed only when
     * adminCommandsVisible is true.
     */
    static String commandFooter(boolean adminCommandsVisible) {
        return adminCommandsVisible
                ? "ENTER SEND/RUN  ESC CLOSE  /FLY  /DAY  /NIGHT  /PERF"
                : "ENTER SEND  ESC CLOSE";
    }

    /**
     * Walks the list from its newest (last) entry backwards, skipping null and blank entries and
     * stripping the rest, until the limit is reached. The picks are then reversed so they read
     * oldest to newest. Example: [a, "", b, c, d, e] with the console closed gives [b, c, d, e];
     * with it open all five non-blank lines fit. The result is unmodifiable, and a null list
     * throws.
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
     * Hunger is hidden in fly mode; drawTopLeftStatus then shows a FLYING MODE line in the same
     * corner instead.
     */
    static boolean shouldRenderHunger(boolean flyMode) {
        return !flyMode;
    }

    /**
     * Draws the top-right box with a heading label, block coordinates and biome name right-aligned
     * 18 pixels inside its right edge, a compass needle near its left edge, and then the top-left
     * status box. Everything goes into one batch and one draw call.
     */
    public void renderHud(Camera camera, String biomeName, String gameTime, int fps,
                          int hp, int maxHp, int hunger, int maxHunger, float hungerPulse,
                          int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(38000);
        float left = framebufferWidth - HUD_MARGIN - HUD_WIDTH;
        float bottom = framebufferHeight - HUD_MARGIN - HUD_HEIGHT;
        addRect(vertices, left, bottom, HUD_WIDTH, HUD_HEIGHT, 0.03f, 0.05f, 0.08f, 0.54f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, HUD_WIDTH, 2f, 0.85f, 0.95f, 1.00f, 0.15f,
                framebufferWidth, framebufferHeight);

        String compass = "COMPASS " + compassLabel(camera);
        // Coordinates are the camera's world position converted to block indices by worldToBlock
        // before printing.
        String coords = "X " + ElroLia.worldToBlock(camera.position().x)
                + "  Y " + ElroLia.worldToBlock(camera.position().y)
                + "  Z " + ElroLia.worldToBlock(camera.position().z);
        String biome = "BIOME " + biomeName;
        float compassScale = 2.4f;
        float coordsScale = 2.3f;
        float biomeScale = 2.15f;
        // The three lines have their top edges at 98, 62 and 28 pixels above the box bottom, each
        // at a slightly smaller scale than the one above.
        drawTextRight(vertices, compass, left + HUD_WIDTH - 18f, bottom + 98f, compassScale, 0.92f, 0.96f, 1.00f, 0.95f,
                framebufferWidth, framebufferHeight);
        drawTextRight(vertices, coords, left + HUD_WIDTH - 18f, bottom + 62f, coordsScale, 0.72f, 0.86f, 0.96f, 0.95f,
                framebufferWidth, framebufferHeight);
        drawTextRight(vertices, biome, left + HUD_WIDTH - 18f, bottom + 28f, biomeScale, 0.72f, 0.96f, 0.78f, 0.95f,
                framebufferWidth, framebufferHeight);
        // The needle's center sits 45 pixels in from the box's left edge and 78 above its bottom,
        // clear of the right-aligned text.
        drawCompassNeedle(vertices, camera, left + 45f, bottom + 78f, framebufferWidth, framebufferHeight);

        drawTopLeftStatus(vertices, gameTime, fps, hp, maxHp, hunger, maxHunger, hungerPulse,
                camera.isFlyMode(), framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Draws the given lines in a box at the top left, placed under the status box; null or empty
     * input draws nothing.
     */
    public void renderPerformanceOverlay(String[] lines, int framebufferWidth, int framebufferHeight) {
        if (lines == null || lines.length == 0) {
            return;
        }
        FloatList vertices = overlayVertices(20000);
        float left = HUD_MARGIN;
        float lineHeight = 22f;
        // The box is at most 640 pixels wide and otherwise 56 pixels narrower than the
        // framebuffer.
        float width = Math.min(640f, framebufferWidth - 56f);
        float height = 32f + lines.length * lineHeight;
        // The box top lands at framebufferHeight - 160, just under the 128-pixel status box. The
        // bottom is clamped to 24, so a long list is cut off at that floor instead of running off
        // the screen bottom. Example: at 1080 high, 5 lines give height 142 and bottom 1080 - 28 -
        // 120 - 142 - 12 = 778.
        float bottom = Math.max(24f, framebufferHeight - HUD_MARGIN - 120f - height - 12f);
        // Dark body, then a light strip on the top edge and a darker strip on the bottom edge.
        addRect(vertices, left, bottom, width, height, 0.02f, 0.035f, 0.045f, 0.66f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom + height - 2f, width, 2f, 0.74f, 0.95f, 1.00f, 0.24f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, width, 2f, 0.04f, 0.10f, 0.12f, 0.64f,
                framebufferWidth, framebufferHeight);
        for (int i = 0; i < lines.length; i++) {
            // Text top edges start 21 pixels below the box top and step 22 pixels per line.
            float y = bottom + height - 21f - i * lineHeight;
            drawText(vertices, lines[i], left + 14f, y, 1.55f, 0.82f, 0.94f, 1.00f, 0.92f,
                    framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

    /**
     * Draws a centered boss health bar that slides up and fades in with entryProgress (0 to 1).
     * Locked uses a grey-blue palette and adds a padlock and label, otherwise the palette is red.
     * Nothing is drawn when maxHp is zero or negative or hp is negative.
     */
    public void renderBossHealthBar(String name, int hp, int maxHp, float entryProgress, boolean locked,
                                    int framebufferWidth, int framebufferHeight) {
        if (maxHp <= 0 || hp < 0) {
            return;
        }
        // entryProgress is clamped and then eased with smoothstep; at 0 the bar is 38 pixels lower
        // and fully transparent, and at 1 its bottom rests 172 pixels above the framebuffer
        // bottom.
        float progress = smoothstep(Math.max(0f, Math.min(1f, entryProgress)));
        // The health fraction is clamped, so hp above maxHp still fills only the inner track.
        // Example: 30 of 120 with an 840-wide bar fills (840 - 12) * 0.25 = 207 pixels.
        float health = Math.max(0f, Math.min(1f, hp / (float) maxHp));
        FloatList vertices = overlayVertices(2000 * FLOATS_PER_VERTEX);
        // The bar is at most 840 pixels wide and keeps 90 pixels free on each side on smaller
        // screens.
        float width = Math.min(840f, framebufferWidth - 180f);
        float height = 34f;
        float left = framebufferWidth * 0.5f - width * 0.5f;
        float bottom = 172f - (1f - progress) * 38f;
        float alpha = 0.92f * progress;
        float fillInset = 6f;
        float fillWidth = (width - fillInset * 2f) * health;
        // Uses the unclamped entryProgress, so it keeps oscillating between 0.44 and 0.80 as long
        // as the caller keeps raising the value; only the locked highlight strip reads it.
        float glowPulse = 0.62f + (float) Math.sin(entryProgress * 16f) * 0.18f;

        // Layers go back to front: dark outer shadow, tinted frame, track, health fill, a
        // highlight over the lower third of the fill, a top rim and a dark base line.
        addRect(vertices, left - 22f, bottom - 15f, width + 44f, height + 34f,
                0.02f, 0.01f, 0.015f, 0.72f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left - 15f, bottom - 8f, width + 30f, height + 20f,
                locked ? 0.32f : 0.42f, locked ? 0.38f : 0.06f, locked ? 0.46f : 0.05f,
                (locked ? 0.38f : 0.32f) * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, width, height,
                locked ? 0.055f : 0.08f, locked ? 0.065f : 0.04f, locked ? 0.075f : 0.04f,
                0.95f * alpha, framebufferWidth, framebufferHeight);
        // The fill starts 6 pixels inside the track; at zero health its width is zero but its six
        // vertices are still emitted.
        addRect(vertices, left + fillInset, bottom + fillInset, fillWidth, height - fillInset * 2f,
                locked ? 0.44f : 0.80f, locked ? 0.50f : 0.03f, locked ? 0.56f : 0.02f,
                0.98f * alpha, framebufferWidth, framebufferHeight);
        // The highlight covers the lower 34% of the fill height.
        addRect(vertices, left + fillInset, bottom + fillInset, fillWidth, (height - fillInset * 2f) * 0.34f,
                locked ? 0.76f : 1.00f, locked ? 0.84f : 0.18f, locked ? 0.92f : 0.10f,
                (locked ? 0.26f + glowPulse * 0.16f : 0.42f) * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom + height - 3f, width, 3f,
                locked ? 0.74f : 1.00f, locked ? 0.86f : 0.78f, locked ? 0.96f : 0.58f,
                0.35f * alpha, framebufferWidth, framebufferHeight);
        // Thin dark line along the bar's bottom edge.
        addRect(vertices, left, bottom, width, 2f, 0.10f, 0f, 0f, 0.85f * alpha,
                framebufferWidth, framebufferHeight);
        if (locked) {
            // Padlock body and two shackle strips, placed 42 pixels left of the bar's middle, with
            // the LOCKED label to their right.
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
        // Name on the left and hp/maxHp on the right share a top edge 16 pixels above the bar.
        drawText(vertices, name, left + 4f, bottom + height + 16f, 2.25f,
                locked ? 0.80f : 1.00f, locked ? 0.90f : 0.78f, locked ? 1.00f : 0.68f,
                alpha, framebufferWidth, framebufferHeight);
        drawTextRight(vertices, hp + "/" + maxHp, left + width - 4f, bottom + height + 16f, 2.00f,
                locked ? 0.82f : 0.94f, locked ? 0.90f : 0.82f, locked ? 0.98f : 0.74f,
                alpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Shows a centered banner with a fixed message: it eases in over 1.25 seconds, holds until 9
     * seconds, then fades over 3 seconds. Negative time draws nothing, and once alpha falls to
     * 0.01 or less the call returns before touching the scratch list.
     */
    public void renderVictoryMessage(float elapsedSeconds, int framebufferWidth, int framebufferHeight) {
        if (elapsedSeconds < 0f) {
            return;
        }
        float entry = smoothstep(elapsedSeconds / 1.25f);
        // Example: at 10.5 s holdAlpha = 1 - smoothstep(0.5) = 0.5; from 12 s on it is 0 and
        // nothing is drawn.
        float holdAlpha = elapsedSeconds > 9.0f ? 1.0f - smoothstep((elapsedSeconds - 9.0f) / 3.0f) : 1.0f;
        float alpha = entry * Math.max(0f, holdAlpha);
        if (alpha <= 0.01f) {
            return;
        }
        FloatList vertices = overlayVertices(22000);
        String message = "VICTORY ACHIEVED";
        // Text scale follows the framebuffer width (width / 260) and is kept between 3.0 and 6.2;
        // a 1040-pixel-wide window gives 4.0.
        float scale = Math.min(6.2f, Math.max(3.0f, framebufferWidth / 260f));
        float textWidth = textWidth(message, scale);
        float centerX = framebufferWidth * 0.5f;
        float centerY = framebufferHeight * 0.55f;
        // The band grows from 28% to full width as entry goes from 0 to 1. Full width is the
        // larger of 760 pixels and the text plus 150, capped at 64 pixels under the framebuffer
        // width.
        float bandWidth = Math.min(framebufferWidth - 64f, Math.max(textWidth + 150f, 760f)) * (0.28f + 0.72f * entry);
        float bandHeight = Math.max(76f, scale * 18f);
        float left = centerX - bandWidth * 0.5f;
        float bottom = centerY - bandHeight * 0.5f;
        // The gold rules grow with entry up to the text width plus 110, but stay 34 pixels shorter
        // than the band.
        float lineWidth = Math.min(bandWidth - 34f, textWidth + 110f) * entry;
        float lineLeft = centerX - lineWidth * 0.5f;
        float glowPulse = 0.72f + 0.28f * (float) Math.sin(elapsedSeconds * 4.4f);

        // Dark band, then a lighter inner stripe across its middle 52%.
        addRect(vertices, left, bottom, bandWidth, bandHeight,
                0.01f, 0.005f, 0.00f, 0.60f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom + bandHeight * 0.24f, bandWidth, bandHeight * 0.52f,
                0.08f, 0.035f, 0.005f, 0.23f * alpha, framebufferWidth, framebufferHeight);
        // Gold rules 7 pixels under the band top and 5 above its bottom, both centered on the
        // screen.
        addRect(vertices, lineLeft, bottom + bandHeight - 7f, lineWidth, 2f,
                0.95f, 0.66f, 0.24f, 0.62f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, lineLeft, bottom + 5f, lineWidth, 2f,
                0.95f, 0.66f, 0.24f, 0.50f * alpha, framebufferWidth, framebufferHeight);
        // Short glint on the top rule, 70% of its length, whose alpha follows glowPulse.
        addRect(vertices, centerX - lineWidth * 0.35f, bottom + bandHeight - 4f, lineWidth * 0.70f, 1f,
                1.00f, 0.86f, 0.52f, 0.65f * glowPulse * alpha, framebufferWidth, framebufferHeight);
        float baseline = centerY + scale * 3.0f;
        drawTextCentered(vertices, message, centerX + 4f, baseline - 4f, scale,
                0.00f, 0.00f, 0.00f, 0.78f * alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baseline, scale,
                0.95f, 0.76f, 0.42f, alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baseline + 1f, scale,
                1.00f, 0.92f, 0.68f, 0.25f * glowPulse * alpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Pops a bobbing message in the upper middle of the screen: eases in over 0.34 s, holds until
     * 4.1 s and fades over 0.9 s. A null or blank message, or negative time, draws nothing.
     */
    public void renderCartoonyCenterMessage(String message, float elapsedSeconds,
                                            int framebufferWidth, int framebufferHeight) {
        if (elapsedSeconds < 0f || message == null || message.isBlank()) {
            return;
        }
        float entry = smoothstep(elapsedSeconds / 0.34f);
        float exit = elapsedSeconds > 4.1f ? 1f - smoothstep((elapsedSeconds - 4.1f) / 0.90f) : 1f;
        float alpha = clamp01(entry * exit);
        if (alpha <= 0.01f) {
            return;
        }
        FloatList vertices = overlayVertices(32000);
        float centerX = framebufferWidth * 0.5f;
        // The line sits at 66% of the framebuffer height and bobs 3 pixels up and down.
        float baselineY = framebufferHeight * 0.66f + (float) Math.sin(elapsedSeconds * 6.0f) * 3.0f;
        // Scale fits the message into the width less 96 pixels, kept within 2.8 and 5.4. Example:
        // 10 letters measure 60 units at scale 1; on a 1280 window (1280 - 96) / 60 = 19.7, which
        // is clamped to 5.4.
        float scale = Math.min(5.4f, Math.max(2.8f, (framebufferWidth - 96f) / textWidth(message, 1.0f)));
        float textWidth = textWidth(message, scale);
        // The backing box widens from 82% to full width with entry and is capped 56 pixels under
        // the framebuffer width.
        float burstWidth = Math.min(framebufferWidth - 56f, textWidth + 110f) * (0.82f + 0.18f * entry);
        float burstHeight = 78f + scale * 8f;
        float left = centerX - burstWidth * 0.5f;
        // The box bottom sits 54% of its height below the text line.
        float bottom = baselineY - burstHeight * 0.54f;
        float pulse = (float) Math.sin(elapsedSeconds * 8.0f) * 0.5f + 0.5f;

        // A dark copy 9 pixels right and down is the box shadow, then a faint yellow box and a
        // darker inner box inset 10 pixels.
        addRect(vertices, left + 9f, bottom - 9f, burstWidth, burstHeight,
                0.02f, 0.01f, 0f, 0.34f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, burstWidth, burstHeight,
                1.00f, 0.88f, 0.30f, 0.18f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + 10f, bottom + 10f, burstWidth - 20f, burstHeight - 20f,
                0.12f, 0.04f, 0.10f, 0.34f * alpha, framebufferWidth, framebufferHeight);
        // Four text passes, back to front: dark drop shadow, yellow offset copy, orange body whose
        // green channel pulses, and a faint highlight 3 pixels higher.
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

    /**
     * Growable float array without boxing, reused across frames. clear keeps the backing array and
     * only resets size, so the capacity only ever grows.
     */
    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            items = new float[initialCapacity];
        }

        /**
         * Grows the backing array to at least minCapacity before setting size to zero; growing
         * while size is still the old value copies the stale floats, which are then ignored.
         */
        private void clear(int minCapacity) {
            ensureCapacity(minCapacity);
            size = 0;
        }

        /**
         * Checks capacity for every value, so a batch larger than the clear hint still fits.
         */
        private void add(float value) {
            ensureCapacity(size + 1);
            items[size++] = value;
        }

        /**
         * Doubles the current length until it covers minCapacity, e.g. a request for 300000 from
         * 140000 gives 560000; the first size values are copied into the new array.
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
         * Returns the live backing array, not a copy; only indices below size hold current data.
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }

    /**
     * Draws a dialogue panel 96 pixels above the bottom with the speaker's name in an accent
     * colour (blue when blueSpeaker, red otherwise) and one or two lines. Null lines count as
     * empty. A blank second line shrinks the panel from 148 to 116 pixels and moves the first
     * line's top edge from 76 to 52 above the panel bottom. Negative time draws nothing.
     */
    public void renderWizardIntroDialogue(String speaker, String lineOne, String lineTwo,
                                          boolean blueSpeaker, float elapsedSeconds,
                                          int framebufferWidth, int framebufferHeight) {
        if (elapsedSeconds < 0.0f) {
            return;
        }
        // Fades in over a quarter second.
        float entry = smoothstep(elapsedSeconds / 0.25f);
        // Pulse swings between 0 and 1 and only drives the accent strip's alpha.
        float pulse = (float) Math.sin(elapsedSeconds * 5.6f) * 0.5f + 0.5f;
        float alpha = 0.96f * entry;
        String firstLine = lineOne == null ? "" : lineOne;
        String secondLine = lineTwo == null ? "" : lineTwo;
        FloatList vertices = overlayVertices(38_000);

        // The panel is at most 900 pixels wide and keeps 42 pixels free on each side on smaller
        // screens.
        float panelWidth = Math.min(framebufferWidth - 84.0f, 900.0f);
        float panelHeight = secondLine.isBlank() ? 116.0f : 148.0f;
        float left = framebufferWidth * 0.5f - panelWidth * 0.5f;
        float bottom = 96.0f;

        // Accent colour shared by the top strip and the speaker name.
        float accentR = blueSpeaker ? 0.18f : 0.95f;
        float accentG = blueSpeaker ? 0.58f : 0.18f;
        float accentB = blueSpeaker ? 1.0f : 0.12f;

        // Shadow panel offset 10 pixels right and down, then the main panel.
        addRect(vertices, left + 10.0f, bottom - 10.0f, panelWidth, panelHeight,
                0.01f, 0.01f, 0.025f, 0.45f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, panelWidth, panelHeight,
                0.035f, 0.045f, 0.07f, 0.82f * alpha, framebufferWidth, framebufferHeight);
        // Accent strip along the top edge whose alpha pulses between 0.72 and 0.90 of the panel
        // alpha.
        addRect(vertices, left, bottom + panelHeight - 6.0f, panelWidth, 6.0f,
                accentR, accentG, accentB, (0.72f + pulse * 0.18f) * alpha,
                framebufferWidth, framebufferHeight);
        // Darker inner panel inset 14 pixels behind the text.
        addRect(vertices, left + 14.0f, bottom + 14.0f, panelWidth - 28.0f, panelHeight - 28.0f,
                0.02f, 0.02f, 0.03f, 0.38f * alpha, framebufferWidth, framebufferHeight);

        // The speaker name's top edge is 24 pixels under the panel top.
        drawText(vertices, speaker, left + 30.0f, bottom + panelHeight - 24.0f, 2.05f,
                accentR, accentG, accentB, alpha, framebufferWidth, framebufferHeight);
        // Both lines share one scale sized so the longer one fits the panel less 68 pixels, kept
        // within 1.55 and 2.65. Example: a 50-letter line measures 300 at scale 1, and an
        // 832-pixel text area gives 2.77, clamped to 2.65. When both lines are empty the division
        // gives infinity and the clamp returns 2.65.
        float lineScale = Math.min(2.65f,
                Math.max(1.55f, (panelWidth - 68.0f) / Math.max(textWidth(firstLine, 1.0f),
                        textWidth(secondLine, 1.0f))));
        float firstLineY = secondLine.isBlank() ? bottom + 52.0f : bottom + 76.0f;
        drawText(vertices, firstLine, left + 30.0f, firstLineY, lineScale,
                0.92f, 0.96f, 1.0f, alpha, framebufferWidth, framebufferHeight);
        if (!secondLine.isBlank()) {
            drawText(vertices, secondLine, left + 30.0f, bottom + 42.0f, lineScale,
                    0.92f, 0.96f, 1.0f, alpha, framebufferWidth, framebufferHeight);
        }

        drawOverlayVertices(vertices);
    }

    /**
     * Fills the framebuffer with an opaque backdrop: translucent colour bands over the upper part,
     * a dark ground strip at least 72 pixels tall (14.5% of the height), and a thin glowing line
     * on the horizon that pulses with the frame time. A null frame draws nothing.
     */
    public void renderSplashBackdrop(SplashTimeline.Frame frame, int framebufferWidth, int framebufferHeight) {
        if (frame == null) {
            return;
        }
        FloatList vertices = overlayVertices(12_000);
        // Pulse cycles at 1.7 radians per second of frame time and only varies band and horizon
        // alpha.
        float pulse = (float) Math.sin(frame.elapsedSeconds() * 1.7) * 0.5f + 0.5f;
        float horizon = Math.max(72.0f, framebufferHeight * 0.145f);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight,
                0.018f, 0.032f, 0.060f, 1.0f, framebufferWidth, framebufferHeight);
        // Lighter translucent bands over the upper 56% and the upper 38% of the screen; the upper
        // one brightens slightly with the pulse.
        addRect(vertices, 0.0f, framebufferHeight * 0.44f, framebufferWidth, framebufferHeight * 0.56f,
                0.045f, 0.110f, 0.180f, 0.72f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, framebufferHeight * 0.62f, framebufferWidth, framebufferHeight * 0.38f,
                0.100f, 0.250f, 0.360f, 0.15f + pulse * 0.035f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, horizon,
                0.015f, 0.024f, 0.028f, 1.0f, framebufferWidth, framebufferHeight);
        // Five-pixel glow line along the top of the ground strip.
        addRect(vertices, 0.0f, horizon - 5.0f, framebufferWidth, 5.0f,
                0.45f, 0.82f, 0.70f, 0.26f + pulse * 0.06f, framebufferWidth, framebufferHeight);
        // Faint dark strip 13 pixels above the horizon, across the middle 74% of the width, whose
        // alpha follows the frame's scene alpha.
        addRect(vertices, framebufferWidth * 0.13f, horizon + 13.0f, framebufferWidth * 0.74f, 4.0f,
                0.0f, 0.0f, 0.0f, 0.18f * frame.sceneAlpha(), framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Draws the centered title, a subtitle 68 pixels lower and a pulsing skip hint near the
     * bottom, all faded by the frame's scene alpha. A null frame or a scene alpha of zero or less
     * draws nothing. Nothing here covers the background, so whatever was drawn before stays
     * visible.
     */
    public void renderSplashForeground(SplashTimeline.Frame frame, int framebufferWidth, int framebufferHeight) {
        if (frame == null || frame.sceneAlpha() <= 0.0f) {
            return;
        }
        FloatList vertices = overlayVertices(34_000);
        float alpha = frame.sceneAlpha();
        float centerX = framebufferWidth * 0.5f;
        // Title scale is width / 178 kept within 4 and 7.2 (1280 wide gives about 7.19); subtitle
        // scale is width / 440 kept within 1.65 and 2.55.
        float titleScale = Math.min(7.2f, Math.max(4.0f, framebufferWidth / 178.0f));
        float subtitleScale = Math.min(2.55f, Math.max(1.65f, framebufferWidth / 440.0f));
        float titleY = framebufferHeight * 0.73f;
        float pulse = (float) Math.sin(frame.elapsedSeconds() * 2.8) * 0.5f + 0.5f;

        // A dark copy 5 pixels right and down sits under the title as its shadow.
        drawTextCentered(vertices, "ELROLIA", centerX + 5.0f, titleY - 5.0f, titleScale,
                0.0f, 0.0f, 0.0f, 0.52f * alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "ELROLIA", centerX, titleY, titleScale,
                0.88f, 0.97f, 1.0f, alpha, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "PUBLISHED BY PUBLISHER.EXAMPLE", centerX, titleY - 68.0f, subtitleScale,
                0.58f, 0.84f, 0.92f, 0.90f * alpha, framebufferWidth, framebufferHeight);
        // The hint's alpha pulses between 0.52 and 0.80 of the scene alpha.
        float hintAlpha = (0.52f + pulse * 0.28f) * alpha;
        // The hint's top edge is at 5.5% of the height but never below 34 pixels.
        drawTextCentered(vertices, "ENTER TO SKIP", centerX, Math.max(34.0f, framebufferHeight * 0.055f), 1.75f,
                0.72f, 0.84f, 0.90f, hintAlpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Draws the full-screen login form from loginLayout: title, three labelled fields (username,
     * masked password, server address), a submit button and a status line. Focus, editability,
     * submit state and error text come from the controller, and hover comes from the caller.
     * loginTargetAt uses the same layout, so a hover value computed with it matches what is drawn.
     * A null controller draws nothing.
     */
    public void renderLoginScreen(LoginScreenController controller, LoginTarget hoveredTarget,
                                  float timeSeconds, int framebufferWidth, int framebufferHeight) {
        if (controller == null) {
            return;
        }
        LoginTarget hovered = hoveredTarget == null ? LoginTarget.NONE : hoveredTarget;
        LoginLayout layout = loginLayout(framebufferWidth, framebufferHeight);
        FloatList vertices = overlayVertices(54_000);
        float centerX = framebufferWidth * 0.5f;

        // Opaque background, so nothing behind the login screen shows through.
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight,
                0.018f, 0.035f, 0.065f, 1.0f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, framebufferHeight * 0.56f, framebufferWidth, framebufferHeight * 0.44f,
                0.070f, 0.180f, 0.270f, 0.42f, framebufferWidth, framebufferHeight);

        // Shadow offset 10 pixels right and down, then the panel and its accent strip on the top
        // edge.
        addRect(vertices, layout.panelLeft() + 10.0f, layout.panelBottom() - 10.0f,
                layout.panelWidth(), layout.panelHeight(), 0.0f, 0.0f, 0.0f, 0.34f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, layout.panelLeft(), layout.panelBottom(), layout.panelWidth(), layout.panelHeight(),
                0.025f, 0.050f, 0.078f, 0.96f, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.panelLeft(), layout.panelBottom() + layout.panelHeight() - 5.0f,
                layout.panelWidth(), 5.0f, 0.42f, 0.84f, 0.86f, 0.78f,
                framebufferWidth, framebufferHeight);

        // Title scale is the panel width / 150 kept within 2.55 and 3.75; a 610-wide panel gives
        // about 4.07, capped at 3.75.
        float titleScale = Math.min(3.75f, Math.max(2.55f, layout.panelWidth() / 150.0f));
        drawTextCentered(vertices, "WELCOME TO ELROLIA", centerX,
                layout.panelBottom() + layout.panelHeight() - 53.0f, titleScale,
                0.90f, 0.98f, 1.0f, 0.98f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "SIGN IN TO PLAY", centerX,
                layout.panelBottom() + layout.panelHeight() - 93.0f, 1.85f,
                0.58f, 0.78f, 0.88f, 0.92f, framebufferWidth, framebufferHeight);

        // Labels have their top edge 24 pixels above each field's top edge.
        drawText(vertices, "USERNAME", layout.fieldLeft(),
                layout.usernameBottom() + layout.fieldHeight() + 24.0f, 1.55f,
                0.64f, 0.82f, 0.90f, 0.94f, framebufferWidth, framebufferHeight);
        // Each value is trimmed from its start to fit 34 pixels inside the field at scale 2.15, so
        // the most recent characters stay visible. Fields are editable, and can show a caret, only
        // in the EDITING state.
        drawLoginField(vertices, fitTextTail(controller.username(), layout.fieldWidth() - 34.0f, 2.15f),
                controller.focusedField() == LoginScreenController.Field.USERNAME,
                hovered == LoginTarget.USERNAME,
                controller.state() == LoginScreenController.State.EDITING,
                timeSeconds, layout.fieldLeft(), layout.usernameBottom(), layout.fieldWidth(),
                layout.fieldHeight(), framebufferWidth, framebufferHeight);

        drawText(vertices, "PASSWORD", layout.fieldLeft(),
                layout.passwordBottom() + layout.fieldHeight() + 24.0f, 1.55f,
                0.64f, 0.82f, 0.90f, 0.94f, framebufferWidth, framebufferHeight);
        // Only controller.maskedPassword() reaches the screen here.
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

        // While submitting, the button reads CONNECTING and the status line shows a neutral
        // message; otherwise the status line shows the controller's error message in red when it
        // is not blank.
        boolean submitting = controller.state() == LoginScreenController.State.SUBMITTING;
        // canSubmit is passed as the enabled flag, so the button dims when the form cannot be
        // submitted.
        drawStartButton(vertices, submitting ? "CONNECTING" : "SIGN IN",
                layout.fieldLeft(), layout.buttonBottom(), layout.fieldWidth(), layout.buttonHeight(),
                hovered == LoginTarget.SUBMIT, controller.canSubmit(), framebufferWidth, framebufferHeight);

        String status = submitting ? "CONTACTING SERVER" : controller.errorMessage();
        if (!status.isBlank()) {
            boolean error = !submitting;
            // The status text is trimmed from its start to fit 28 pixels inside each side of the
            // panel.
            String fittedStatus = fitTextTail(status, layout.panelWidth() - 56.0f, 1.45f);
            drawTextCentered(vertices, fittedStatus,
                    centerX, layout.panelBottom() + 32.0f, 1.45f,
                    error ? 1.0f : 0.62f, error ? 0.40f : 0.82f, error ? 0.34f : 0.92f, 0.96f,
                    framebufferWidth, framebufferHeight);
        }

        drawOverlayVertices(vertices);
    }

    /**
     * Hit test against the same loginLayout that renderLoginScreen draws, checking username,
     * password, server and then the button; edges count as inside. The point must be in
     * framebuffer pixels with y growing upward, like the drawing code.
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
     * Centers a panel of up to 610 by 640 pixels that stays 24 pixels clear of each edge and is
     * never under 1 pixel. Rows sit at fixed fractions of the panel height, and the field inset is
     * 8.5% of the width but at least 18. Example on 1280x720: panel 610 by 640 at (335, 40),
     * fields at x 386.85, width 506.3, height 57.6, username bottom 449.6.
     */
    private static LoginLayout loginLayout(int framebufferWidth, int framebufferHeight) {
        float panelWidth = Math.min(610.0f, Math.max(1.0f, framebufferWidth - 48.0f));
        float panelHeight = Math.min(640.0f, Math.max(1.0f, framebufferHeight - 48.0f));
        float panelLeft = framebufferWidth * 0.5f - panelWidth * 0.5f;
        float panelBottom = framebufferHeight * 0.5f - panelHeight * 0.5f;
        float fieldLeft = panelLeft + Math.max(18.0f, panelWidth * 0.085f);
        float fieldWidth = panelWidth - (fieldLeft - panelLeft) * 2.0f;
        // Field height is 9% of the panel height kept within 36 and 58.
        float fieldHeight = Math.min(58.0f, Math.max(36.0f, panelHeight * 0.090f));
        // Field bottoms sit at 64%, 46.5% and 29% of the panel height, top to bottom.
        float usernameBottom = panelBottom + panelHeight * 0.640f;
        float passwordBottom = panelBottom + panelHeight * 0.465f;
        float serverBottom = panelBottom + panelHeight * 0.290f;
        // The button is 4 pixels taller than the fields, kept within 42 and 66, and its bottom
        // sits at 9.5% of the panel height.
        float buttonHeight = Math.min(66.0f, Math.max(42.0f, fieldHeight + 4.0f));
        float buttonBottom = panelBottom + panelHeight * 0.095f;
        return new LoginLayout(panelLeft, panelBottom, panelWidth, panelHeight, fieldLeft, fieldWidth,
                usernameBottom, passwordBottom, serverBottom, fieldHeight, buttonBottom, buttonHeight);
    }

    /**
     * Draws the hotbar centered at the bottom with 1-based slot numbers, the selected slot
     * outlined in gold, and the selected stack's name and count centered above it. Slot size is
     * 6.25% of the framebuffer height kept within 54 and 76. It is then reduced so all slots fit
     * 64 pixels inside the width, but never below 32.
     */
    public void renderHotbar(Inventory inventory, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(60_000);
        Hotbar hotbar = inventory.hotbar();
        int slots = hotbar.size();
        float gap = 8.0f;
        float slotSize = Math.min(76.0f, Math.max(54.0f, framebufferHeight * 0.0625f));
        // Example with 9 slots on 1280x720: the preferred size is 54 (45 raised to the minimum);
        // the width allows (1280 - 64 - 64) / 9 = 128, so 54 stays, the total width is 550 and the
        // left edge 365.
        float availableSlotSize = (framebufferWidth - 64.0f - gap * (slots - 1)) / slots;
        slotSize = Math.max(32.0f, Math.min(slotSize, availableSlotSize));
        float totalWidth = slotSize * slots + gap * (slots - 1);
        float left = framebufferWidth * 0.5f - totalWidth * 0.5f;
        float bottom = 24.0f;

        // The tray extends 12 pixels around the slots and has a shadow 3 pixels lower, a light top
        // edge and a dark bottom edge.
        float trayX = left - 12.0f;
        float trayY = bottom - 12.0f;
        float trayW = totalWidth + 24.0f;
        float trayH = slotSize + 24.0f;
        addRect(vertices, trayX, trayY - 3.0f, trayW, trayH, 0.0f, 0.0f, 0.0f, 0.28f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, trayX, trayY, trayW, trayH, 0.05f, 0.07f, 0.10f, 0.62f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, trayX, trayY + trayH - 2.5f, trayW, 2.5f, 0.80f, 0.90f, 1.0f, 0.30f,
                framebufferWidth, framebufferHeight);
        addRect(vertices, trayX, trayY, trayW, 2.5f, 0.0f, 0.0f, 0.0f, 0.40f,
                framebufferWidth, framebufferHeight);

        for (int slot = 0; slot < slots; slot++) {
            // Slots are placed left to right one pitch (slot plus 8-pixel gap) apart.
            float x = left + slot * (slotSize + gap);
            boolean selected = slot == hotbar.selectedSlot();
            ItemStack stack = inventory.stackForHotbarSlot(slot);
            // Labels are 1-based: slot index 0 shows 1.
            drawHotbarSlot(vertices, stack, slot + 1, x, bottom, slotSize, selected,
                    framebufferWidth, framebufferHeight);
        }
        ItemStack selected = inventory.stackForHotbarSlot(hotbar.selectedSlot());
        // A null stack here would throw; an empty one skips the label.
        if (!selected.isEmpty()) {
            String label = stackDisplayLabel(selected);
            float labelBottom = bottom + slotSize + 15.0f;
            // A copy 1.5 pixels right and down is the label's shadow; the label's top edge is 32
            // pixels above the slot tops.
            drawTextCentered(vertices, label, framebufferWidth * 0.5f + 1.5f, labelBottom + 15.5f, 1.55f,
                    0.0f, 0.0f, 0.0f, 0.35f, framebufferWidth, framebufferHeight);
            drawTextCentered(vertices, label, framebufferWidth * 0.5f, labelBottom + 17.0f, 1.55f,
                    0.88f, 0.94f, 1.0f, 0.92f, framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

    /**
     * Draws the inventory screen from inventoryLayout: dimmed backdrop and panel, the 27-slot grid
     * and the hotbar, the crafting grid with its arrow and result slot, the armor column with
     * faint shapes in empty slots, the player avatar and the ammo slot. It then draws the carried
     * stack at the cursor or, with nothing carried, a tooltip for the slot inventoryHitAt finds
     * under the cursor.
     */
    public void renderInventory(Inventory inventory,
                                CraftingGrid craftingGrid,
                                ItemStack carriedStack,
                                float cursorX,
                                float cursorY,
                                int framebufferWidth,
                                int framebufferHeight) {
        FloatList vertices = overlayVertices(140_000);
        // The layout depends on the crafting grid's size, so the same grid has to reach
        // inventoryHitAt and inventoryPanelContains for hits to line up with what is drawn.
        InventoryLayout layout = inventoryLayout(framebufferWidth, framebufferHeight, craftingGrid.columns(), craftingGrid.rows());
        Hotbar hotbar = inventory.hotbar();

        // Dims the whole view behind the panel with 32% black.
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.0F, 0.0F, 0.0F, 0.32F, framebufferWidth, framebufferHeight);
        // Panel body, a light strip on its top edge and a dark one on its bottom edge.
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), layout.height(), 0.050F, 0.070F, 0.090F, 0.94F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom() + layout.height() - 3.0F, layout.width(), 3.0F, 0.78F, 0.92F, 1.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), 3.0F, 0.010F, 0.020F, 0.030F, 0.60F, framebufferWidth, framebufferHeight);

        // The title's top edge is 31 pixels above the inventory grid's top, which is inventoryY
        // plus three slots and two gaps.
        drawText(vertices, "INVENTORY", layout.inventoryX(), layout.inventoryY() + layout.slotSize() * 3.0F + layout.gap() * 2.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);
        String craftingTitle = craftingGrid.isWorkbenchSized() ? "WORKBENCH" : "CRAFTING";
        // The crafting title is placed from the grid's row count, so a taller grid raises it.
        drawText(vertices, craftingTitle, layout.craftingX(), layout.craftingY() + layout.slotSize() * craftingGrid.rows() + layout.gap() * (craftingGrid.rows() - 1) + 31.0F, 2.10F, 0.86F, 0.93F, 1.0F, 0.88F, framebufferWidth, framebufferHeight);
        drawText(vertices, "AMMO", layout.ammoX(), layout.ammoY() + layout.slotSize() + 24.0F, 1.85F, 0.86F, 0.93F, 1.0F, 0.82F, framebufferWidth, framebufferHeight);

        for (int row = 0; row < INVENTORY_ROWS; row++) {
            for (int col = 0; col < INVENTORY_COLUMNS; col++) {
                // Slot index counts rows from the top, and inventorySlotY flips the row so row 0
                // is drawn highest.
                int slot = row * INVENTORY_COLUMNS + col;
                float x = layout.inventoryX() + col * (layout.slotSize() + layout.gap());
                float y = inventorySlotY(layout, row);
                drawInventorySlot(vertices, inventory.stackForInventorySlot(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
            }
        }

        // Hotbar cells use the same style as the HUD hotbar, numbers and selection included.
        for (int slot = 0; slot < hotbar.size(); slot++) {
            float x = layout.hotbarX() + slot * (layout.slotSize() + layout.gap());
            drawHotbarSlot(vertices, inventory.stackForHotbarSlot(slot), slot + 1, x, layout.hotbarY(), layout.slotSize(), slot == hotbar.selectedSlot(), framebufferWidth, framebufferHeight);
        }

        // Crafting slots are indexed row by row from the top-left, the same index inventoryHitAt
        // returns for CRAFTING.
        for (int slot = 0; slot < craftingGrid.size(); slot++) {
            int col = slot % craftingGrid.columns();
            int row = slot / craftingGrid.columns();
            float x = layout.craftingX() + col * (layout.slotSize() + layout.gap());
            float y = craftingSlotY(layout, row, craftingGrid.rows());
            drawInventorySlot(vertices, craftingGrid.stackAt(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
        }
        // Arrow between the crafting grid and the result slot.
        drawCraftingArrow(vertices, layout, craftingGrid.columns(), framebufferWidth, framebufferHeight);
        // result = true gives the result slot a denser shell and a brighter border.
        drawInventorySlot(vertices, craftingGrid.result(), layout.resultX(), layout.resultY(), layout.slotSize(), true, framebufferWidth, framebufferHeight);

        for (int slot = 0; slot < Inventory.ARMOR_SLOTS; slot++) {
            float y = armorSlotY(layout, slot);
            ItemStack stack = inventory.armorStack(slot);
            drawInventorySlot(vertices, stack, layout.armorX(), y, layout.slotSize(), false,
                    framebufferWidth, framebufferHeight);
            if (stack.isEmpty()) {
                // Empty armor slots show a faint shape chosen by slot index; armorSlotY puts slot
                // 0 at the top.
                drawPixelSilhouette(vertices, ARMOR_SILHOUETTES[slot], layout.armorX(), y, layout.slotSize(),
                        framebufferWidth, framebufferHeight);
            }
        }
        // Avatar frame between the armor column and the ammo slot.
        drawPlayerAvatar(vertices, layout.avatarX(), layout.avatarY(), layout.avatarWidth(),
                layout.avatarHeight(), framebufferWidth, framebufferHeight);
        drawInventorySlot(vertices, inventory.ammoStack(), layout.ammoX(), layout.ammoY(), layout.slotSize(), false, framebufferWidth, framebufferHeight);
        // An empty ammo slot shows its faint shape over the placeholder square.
        if (inventory.ammoStack().isEmpty()) {
            drawPixelSilhouette(vertices, AMMO_SILHOUETTE, layout.ammoX(), layout.ammoY(), layout.slotSize(), framebufferWidth, framebufferHeight);
        }

        // A carried stack follows the cursor, centered on it at 84% of the slot size, and no
        // tooltip is drawn.
        if (carriedStack != null && !carriedStack.isEmpty()) {
            float size = layout.slotSize() * 0.84F;
            drawLooseStack(vertices, carriedStack, cursorX - size * 0.5F, cursorY - size * 0.5F, size, framebufferWidth, framebufferHeight);
        } else {
            InventorySlotRef hit = inventoryHitAt(cursorX, cursorY, framebufferWidth, framebufferHeight, craftingGrid);
            // Maps the hit area to the stack it names; any other area, including none, gives an
            // empty stack, which draws no tooltip.
            ItemStack hovered = switch (hit.area()) {
                case INVENTORY -> inventory.stackForInventorySlot(hit.slot());
                case HOTBAR -> inventory.stackForHotbarSlot(hit.slot());
                case CRAFTING -> craftingGrid.stackAt(hit.slot());
                case CRAFTING_RESULT -> craftingGrid.result();
                case AMMO -> inventory.ammoStack();
                case ARMOR -> inventory.armorStack(hit.slot());
                default -> ItemStack.empty();
            };
            drawHoverTooltip(vertices, hovered, cursorX, cursorY, framebufferWidth, framebufferHeight);
        }

        drawOverlayVertices(vertices);
    }


    /**
     * Same structure as renderInventory, built on chestLayout. It draws a 10x5 chest grid whose
     * stacks come from the controller, plus the 27-slot inventory and the hotbar. It then draws
     * the controller's carried stack at the cursor or a tooltip for the slot chestHitAt finds.
     */
    public void renderChestScreen(Inventory inventory,
                                  InventoryScreenController controller,
                                  float cursorX,
                                  float cursorY,
                                  int framebufferWidth,
                                  int framebufferHeight) {
        FloatList vertices = overlayVertices(140_000);
        ChestLayout layout = chestLayout(framebufferWidth, framebufferHeight);
        Hotbar hotbar = inventory.hotbar();

        // Same dimmed backdrop and panel style as the inventory screen.
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.0F, 0.0F, 0.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), layout.height(), 0.050F, 0.070F, 0.090F, 0.94F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom() + layout.height() - 3.0F, layout.width(), 3.0F, 0.78F, 0.92F, 1.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), 3.0F, 0.010F, 0.020F, 0.030F, 0.60F, framebufferWidth, framebufferHeight);

        // The title's top edge is 31 pixels above the chest grid's top: chestY plus five slots and
        // four gaps.
        drawText(vertices, "CHEST", layout.chestX(), layout.chestY() + layout.slotSize() * 5.0F + layout.gap() * 4.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);
        drawText(vertices, "INVENTORY", layout.inventoryX(), layout.inventoryY() + layout.slotSize() * 3.0F + layout.gap() * 2.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);

        // Chest rows are drawn upward so row 0 is the top row of the 10 x 5 container.
        for (int row = 0; row < CHEST_ROWS; row++) {
            for (int col = 0; col < CHEST_COLUMNS; col++) {
                int slot = row * CHEST_COLUMNS + col;
                float x = layout.chestX() + col * (layout.slotSize() + layout.gap());
                // 4 - row puts row 0 four pitches above chestY, so slot 0 is the top-left cell.
                float y = layout.chestY() + (4 - row) * (layout.slotSize() + layout.gap());
                drawInventorySlot(vertices, controller.chestStack(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
            }
        }

        for (int row = 0; row < INVENTORY_ROWS; row++) {
            for (int col = 0; col < INVENTORY_COLUMNS; col++) {
                int slot = row * INVENTORY_COLUMNS + col;
                float x = layout.inventoryX() + col * (layout.slotSize() + layout.gap());
                // Inventory row 0 is drawn two pitches above inventoryY, at the top of the grid.
                float y = layout.inventoryY() + (2 - row) * (layout.slotSize() + layout.gap());
                drawInventorySlot(vertices, inventory.stackForInventorySlot(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
            }
        }

        for (int slot = 0; slot < hotbar.size(); slot++) {
            float x = layout.hotbarX() + slot * (layout.slotSize() + layout.gap());
            drawHotbarSlot(vertices, inventory.stackForHotbarSlot(slot), slot + 1, x, layout.hotbarY(), layout.slotSize(), slot == hotbar.selectedSlot(), framebufferWidth, framebufferHeight);
        }

        // Unlike renderInventory, the carried stack comes from the controller rather than an
        // argument.
        ItemStack carriedStack = controller.carriedStack();
        if (carriedStack != null && !carriedStack.isEmpty()) {
            float size = layout.slotSize() * 0.84F;
            drawLooseStack(vertices, carriedStack, cursorX - size * 0.5F, cursorY - size * 0.5F, size, framebufferWidth, framebufferHeight);
        } else {
            // Hit test on the same chestLayout used above, so the tooltip belongs to the drawn
            // cell under the cursor.
            InventorySlotRef hit = chestHitAt(cursorX, cursorY, framebufferWidth, framebufferHeight);
            ItemStack hovered = switch (hit.area()) {
                case INVENTORY -> inventory.stackForInventorySlot(hit.slot());
                case HOTBAR -> inventory.stackForHotbarSlot(hit.slot());
                case CHEST -> controller.chestStack(hit.slot());
                default -> ItemStack.empty();
            };
            drawHoverTooltip(vertices, hovered, cursorX, cursorY, framebufferWidth, framebufferHeight);
        }

        drawOverlayVertices(vertices);
    }

    /**
     * Draws the item's display name in a bordered box 22 pixels right of and 20 above the cursor.
     * The box is pulled back to stay 8 pixels inside every framebuffer edge when it fits, and the
     * left and bottom limits win when it does not. A null or empty stack draws nothing.
     */
    private static void drawHoverTooltip(FloatList vertices,
                                         ItemStack stack,
                                         float cursorX,
                                         float cursorY,
                                         int framebufferWidth,
                                         int framebufferHeight) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The tooltip shows only the display name, not the count.
        String name = stack.item().displayName();
        float scale = 1.80F;
        float paddingX = 12.0F;
        float paddingY = 9.0F;
        // Width uses the same font metrics drawText uses, plus 12 pixels of padding on each side.
        float width = textWidth(name, scale) + paddingX * 2.0F;
        // Height is one glyph (7 font pixels) plus the vertical padding above and below.
        float height = 7.0F * scale + paddingY * 2.0F;
        // Example: a 200-wide tooltip with the cursor at x 1200 on a 1280 screen moves to x 1072
        // instead of 1222.
        float x = Math.max(8.0F, Math.min(cursorX + 22.0F, framebufferWidth - width - 8.0F));
        float y = Math.max(8.0F, Math.min(cursorY + 20.0F, framebufferHeight - height - 8.0F));
        // Purple border 2 pixels wider on each side, then the dark body.
        addRect(vertices, x - 2.0F, y - 2.0F, width + 4.0F, height + 4.0F, 0.36F, 0.22F, 0.62F, 0.85F, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, width, height, 0.050F, 0.030F, 0.100F, 0.94F, framebufferWidth, framebufferHeight);
        // The glyphs span y + 9 to y + 21.6, leaving 9 pixels of padding above and below in the
        // 30.6-pixel box.
        drawText(vertices, name, x + paddingX, y + paddingY + 7.0F * scale, scale, 0.95F, 0.96F, 1.0F, 0.98F, framebufferWidth, framebufferHeight);
    }

    /**
     * Resolves a framebuffer point on the chest screen to the chest, inventory or hotbar slot
     * drawn there, or to none. slotAtGrid counts rows from the grid bottom, so rows are flipped to
     * the top-first indices the drawing uses. Example: the lower-left chest cell is grid slot 0
     * with row from bottom 0, so it maps to row 4, index 40.
     */
    public static InventorySlotRef chestHitAt(float x,
                                              float y,
                                              int framebufferWidth,
                                              int framebufferHeight) {
        ChestLayout layout = chestLayout(framebufferWidth, framebufferHeight);
        int chestSlot = slotAtGrid(x, y, layout.chestX(), layout.chestY(), layout.slotSize(), layout.gap(), CHEST_COLUMNS, CHEST_ROWS);
        if (chestSlot >= 0) {
            int col = chestSlot % CHEST_COLUMNS;
            int rowFromBottom = chestSlot / CHEST_COLUMNS;
            int row = 4 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.CHEST, row * CHEST_COLUMNS + col);
        }
        int inventorySlot = slotAtGrid(x, y, layout.inventoryX(), layout.inventoryY(), layout.slotSize(), layout.gap(), INVENTORY_COLUMNS, INVENTORY_ROWS);
        if (inventorySlot >= 0) {
            int col = inventorySlot % INVENTORY_COLUMNS;
            int rowFromBottom = inventorySlot / INVENTORY_COLUMNS;
            int row = 2 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.INVENTORY, row * INVENTORY_COLUMNS + col);
        }
        int hotbarSlot = slotAtGrid(x, y, layout.hotbarX(), layout.hotbarY(), layout.slotSize(), layout.gap(), 9, 1);
        if (hotbarSlot >= 0) {
            return new InventorySlotRef(InventorySlotRef.Area.HOTBAR, hotbarSlot);
        }
        return InventorySlotRef.none();
    }

    /**
     * Slot size is 5.8% of the framebuffer height kept within 38 and 52, and the gap 14% of it but
     * at least 6. Example on 1280x720: slot 41.76, gap 6, panel 569.84 high.
     */
    private static ChestLayout chestLayout(int framebufferWidth, int framebufferHeight) {
        float slotSize = Math.min(52.0F, Math.max(38.0F, framebufferHeight * 0.058F));
        float gap = Math.max(6.0F, slotSize * 0.14F);
        float fixedHeight = 158.0F;
        // The panel holds nine slot rows (hotbar, three inventory and five chest rows), six gaps
        // (two inside the inventory grid, four inside the chest grid) and 158 pixels of titles and
        // spacing. It is capped 72 pixels under the framebuffer height, but the cap never drops
        // below 410.
        float panelHeight = Math.min(slotSize * 9.0F + gap * 6.0F + fixedHeight, Math.max(410.0F, framebufferHeight - 72.0F));
        float maxSlotSize = (panelHeight - fixedHeight - gap * 6.0F) / 9.0F;
        if (slotSize > maxSlotSize) {
            // When the height cap wins, the slot shrinks so the rows fill the capped panel
            // exactly, but not below 28 pixels, and the gap is recomputed from the new size.
            slotSize = Math.max(28.0F, maxSlotSize);
            gap = Math.max(6.0F, slotSize * 0.14F);
        }
        float inventoryGridWidth = slotSize * 9.0F + gap * 8.0F;
        float chestGridWidth = slotSize * 10.0F + gap * 9.0F;
        // The panel width is the larger of 760 and the chest grid plus 104, but no wider than the
        // framebuffer less 64 (and never under 360).
        float panelWidth = Math.min(Math.max(760.0F, chestGridWidth + 104.0F), Math.max(360.0F, framebufferWidth - 64.0F));
        float left = framebufferWidth * 0.5F - panelWidth * 0.5F;
        float bottom = framebufferHeight * 0.5F - panelHeight * 0.5F;

        // The hotbar and inventory share one x so their columns line up; the chest grid, one
        // column wider, is centered separately.
        float hotbarX = framebufferWidth * 0.5F - inventoryGridWidth * 0.5F;
        // Stacked from the panel bottom: hotbar 38 pixels up, inventory 28 above the hotbar's top.
        float hotbarY = bottom + 38.0F;
        float inventoryX = hotbarX;
        float inventoryY = hotbarY + slotSize + 28.0F;
        float chestX = framebufferWidth * 0.5F - chestGridWidth * 0.5F;
        // The chest grid starts 46 pixels above the inventory's top row, leaving room for the
        // INVENTORY title.
        float chestY = inventoryY + slotSize * 3.0F + gap * 2.0F + 46.0F;
        return new ChestLayout(left, bottom, panelWidth, panelHeight, slotSize, gap, inventoryX, inventoryY, hotbarX, hotbarY, chestX, chestY);
    }

    /**
     * The rgb array is reused across all cells of one icon by drawPixelArtIcon, so an
     * implementation must write all three channels every time it returns true.
     */
    @FunctionalInterface
    private interface PixelArtColors {
        boolean color(char pixel, float[] rgb);
    }

    /**
     * Slot and gap sizing match chestLayout, and the player's hotbar and inventory are stacked the
     * same way. Above them sits a cooking column of fuel slot, flame and input slot, with the
     * output slot to its right.
     */
    private static CampfireLayout campfireLayout(int framebufferWidth, int framebufferHeight) {
        float slotSize = Math.min(52.0F, Math.max(38.0F, framebufferHeight * 0.058F));
        float gap = Math.max(6.0F, slotSize * 0.14F);
        float inventoryGridWidth = slotSize * 9.0F + gap * 8.0F;
        // The panel width is the larger of 700 and the inventory grid plus 104, capped at the
        // framebuffer less 64 (never under 360).
        float panelWidth = Math.min(Math.max(700.0F, inventoryGridWidth + 104.0F), Math.max(360.0F, framebufferWidth - 64.0F));
        float flameSize = slotSize * 0.86F;
        float cookingHeight = slotSize * 2.0F + flameSize + 20.0F;
        // Sum from the bottom: 38 to the hotbar, one slot, 28, three inventory rows and two gaps,
        // 46, the cooking column (two slots, the flame and 20 pixels of spacing) and 86 for the
        // title.
        float panelHeight = 38.0F + slotSize + 28.0F + slotSize * 3.0F + gap * 2.0F + 46.0F + cookingHeight + 86.0F;
        // The cap is 48 pixels under the framebuffer height but never below 410. It changes the
        // panel rectangle and, through its bottom, where everything sits; the slot size is not
        // reduced here.
        panelHeight = Math.min(panelHeight, Math.max(410.0F, framebufferHeight - 48.0F));
        float left = framebufferWidth * 0.5F - panelWidth * 0.5F;
        float bottom = framebufferHeight * 0.5F - panelHeight * 0.5F;

        float hotbarX = framebufferWidth * 0.5F - inventoryGridWidth * 0.5F;
        float hotbarY = bottom + 38.0F;
        float inventoryX = hotbarX;
        float inventoryY = hotbarY + slotSize + 28.0F;
        // Fuel, flame and input are stacked in one column; the output sits to the right, centred on that column.
        float cookingBottom = inventoryY + slotSize * 3.0F + gap * 2.0F + 46.0F;
        // The column starts 2.9 slots left of center and the output 1.9 slots right of it, leaving
        // room for the progress arrow between flame and output.
        float columnX = framebufferWidth * 0.5F - slotSize * 2.9F;
        float fuelY = cookingBottom;
        float flameY = fuelY + slotSize + 10.0F;
        // The flame sits 10 pixels above the fuel slot and the input slot 10 pixels above the
        // flame.
        float inputY = flameY + flameSize + 10.0F;
        // The flame square is centered horizontally on the slot column.
        float flameX = columnX + (slotSize - flameSize) * 0.5F;
        float outputX = framebufferWidth * 0.5F + slotSize * 1.9F;
        // Centers the output slot on the column's span from the fuel bottom to the input top.
        // Example with slot 40 and flame 34.4: the input starts at fuelY + 94.4, the span is
        // 134.4, and the output sits at fuelY + 47.2.
        float outputY = fuelY + (inputY + slotSize - fuelY) * 0.5F - slotSize * 0.5F;
        return new CampfireLayout(left, bottom, panelWidth, panelHeight, slotSize, gap, inventoryX, inventoryY, hotbarX, hotbarY,
                columnX, fuelY, columnX, inputY, outputX, outputY, flameX, flameY, flameSize);
    }

    /**
     * 8x8 map drawn faintly by drawPixelSilhouette in the empty ammo slot; any non-space character
     * is a filled cell.
     */
    private static final String[] AMMO_SILHOUETTE = {
            "     XXX",
            "      XX",
            "     X X",
            "    X   ",
            "   X    ",
            "X X     ",
            "XX      ",
            "XXX     "
    };

    /**
     * Geometry from campfireLayout in framebuffer pixels with y up; fuelX and inputX are the same
     * column, and the flame square lies between those two slots.
     */
    private record CampfireLayout(float left,
                                  float bottom,
                                  float width,
                                  float height,
                                  float slotSize,
                                  float gap,
                                  float inventoryX,
                                  float inventoryY,
                                  float hotbarX,
                                  float hotbarY,
                                  float fuelX,
                                  float fuelY,
                                  float inputX,
                                  float inputY,
                                  float outputX,
                                  float outputY,
                                  float flameX,
                                  float flameY,
                                  float flameSize) {
    }

    /**
     * Draws the campfire cooking screen: the fuel, raw and ready slots, the player inventory and
     * hotbar, and either the carried item or the hover tooltip. The burn/cook fractions animate
     * the flame and progress arrow.
     */
    public void renderCampfireScreen(
            Inventory inventory,
            InventoryScreenController controller,
            float cursorX,
            float cursorY,
            float timeSeconds,
            int framebufferWidth,
            int framebufferHeight
    ) {
        // campfireHitAt and campfirePanelContains use the same campfireLayout, so pointer handling
        // matches what is drawn here.
        FloatList vertices = overlayVertices(140000);
        CampfireLayout layout = campfireLayout(framebufferWidth, framebufferHeight);
        Hotbar hotbar = inventory.hotbar();
        CampfireCookery.Station station = controller.campfireStation();
        // With no station (null), both fractions are zero and the fire counts as unlit, so the
        // flame is drawn fully dim and the arrow empty.
        float burnFraction = station == null ? 0.0F : station.burnFraction();
        float cookFraction = station == null ? 0.0F : station.cookFraction();
        boolean burning = station != null && station.isBurning();

        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.0F, 0.0F, 0.0F, 0.32F, framebufferWidth, framebufferHeight);
        // Dark panel with an orange strip on the top edge and a dark one on the bottom edge.
        addRect(vertices, layout.left, layout.bottom, layout.width, layout.height, 0.060F, 0.050F, 0.050F, 0.94F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left, layout.bottom + layout.height - 3.0F, layout.width, 3.0F, 1.0F, 0.62F, 0.24F, 0.42F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left, layout.bottom, layout.width, 3.0F, 0.030F, 0.010F, 0.010F, 0.60F, framebufferWidth, framebufferHeight);

        // The title's top edge is 44 pixels above the input slot's top; the RAW and FUEL labels
        // start 12 pixels right of their slots.
        float titleY = layout.inputY + layout.slotSize + 44.0F;
        drawText(vertices, "CAMPFIRE COOKING", layout.fuelX, titleY, 2.25F, 1.0F, 0.86F, 0.62F, 0.95F, framebufferWidth, framebufferHeight);
        drawText(vertices, "INVENTORY", layout.inventoryX, layout.inventoryY + layout.slotSize * 3.0F + layout.gap * 2.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);
        drawText(vertices, "RAW", layout.inputX + layout.slotSize + 12.0F, layout.inputY + layout.slotSize * 0.5F + 6.0F, 1.7F, 0.95F, 0.72F, 0.66F, 0.85F, framebufferWidth, framebufferHeight);
        drawText(vertices, "FUEL", layout.fuelX + layout.slotSize + 12.0F, layout.fuelY + layout.slotSize * 0.5F + 6.0F, 1.7F, 0.85F, 0.74F, 0.55F, 0.85F, framebufferWidth, framebufferHeight);
        // The READY label's top edge sits 22 pixels above the output slot.
        drawText(vertices, "READY", layout.outputX, layout.outputY + layout.slotSize + 22.0F, 1.7F, 1.0F, 0.83F, 0.52F, 0.9F, framebufferWidth, framebufferHeight);

        // Highlight the output while cooking, and also whenever a stack is waiting there.
        float glow = Math.max(cookFraction * 0.5F, controller.campfireStack(CampfireCookery.OUTPUT_SLOT).isEmpty() ? 0.0F : 0.34F);
        // Example: cookFraction 0.4 gives glow 0.2, but a waiting output stack lifts it to 0.34;
        // the halo alpha is half of that times a pulse between 0.85 and 1.0.
        if (glow > 0.0F) {
            float pulse = 0.85F + 0.15F * (float) Math.sin(timeSeconds * 3.4);
            // The halo extends 7 pixels past the output slot on each side and is drawn before the
            // slots, so the slot shell lies on top of it.
            addRect(vertices, layout.outputX - 7.0F, layout.outputY - 7.0F, layout.slotSize + 14.0F, layout.slotSize + 14.0F, 1.0F, 0.60F, 0.18F, glow * 0.5F * pulse, framebufferWidth, framebufferHeight);
        }
        drawInventorySlot(vertices, controller.campfireStack(CampfireCookery.INPUT_SLOT), layout.inputX, layout.inputY, layout.slotSize, false, framebufferWidth, framebufferHeight);
        drawInventorySlot(vertices, controller.campfireStack(CampfireCookery.FUEL_SLOT), layout.fuelX, layout.fuelY, layout.slotSize, false, framebufferWidth, framebufferHeight);
        drawInventorySlot(vertices, controller.campfireStack(CampfireCookery.OUTPUT_SLOT), layout.outputX, layout.outputY, layout.slotSize, false, framebufferWidth, framebufferHeight);

        // Animated pixel-art flame that fills bottom-up with the remaining burn time.
        drawCookingFlame(vertices, layout.flameX, layout.flameY, layout.flameSize, burnFraction, timeSeconds, framebufferWidth, framebufferHeight);
        // Progress arrow that fills as the food cooks, pulsing only while the fire burns.
        drawCookingArrow(vertices, layout, cookFraction, burning, timeSeconds, framebufferWidth, framebufferHeight);

        for (int row = 0; row < INVENTORY_ROWS; row++) {
            for (int col = 0; col < INVENTORY_COLUMNS; col++) {
                int slot = row * INVENTORY_COLUMNS + col;
                float x = layout.inventoryX + col * (layout.slotSize + layout.gap);
                // Same row flip as the chest screen: row 0 is the top row.
                float y = layout.inventoryY + (2 - row) * (layout.slotSize + layout.gap);
                drawInventorySlot(vertices, inventory.stackForInventorySlot(slot), x, y, layout.slotSize, false, framebufferWidth, framebufferHeight);
            }
        }
        for (int slot = 0; slot < hotbar.size(); slot++) {
            float x = layout.hotbarX + slot * (layout.slotSize + layout.gap);
            drawHotbarSlot(vertices, inventory.stackForHotbarSlot(slot), slot + 1, x, layout.hotbarY, layout.slotSize, slot == hotbar.selectedSlot(), framebufferWidth, framebufferHeight);
        }

        ItemStack carriedStack = controller.carriedStack();
        if (carriedStack != null && !carriedStack.isEmpty()) {
            float size = layout.slotSize * 0.84F;
            drawLooseStack(vertices, carriedStack, cursorX - size * 0.5F, cursorY - size * 0.5F, size, framebufferWidth, framebufferHeight);
        } else {
            InventorySlotRef hit = campfireHitAt(cursorX, cursorY, framebufferWidth, framebufferHeight);
            // Cooking areas map to fixed station slots; the slot number inside the hit is not read
            // for them.
            ItemStack hovered = switch (hit.area()) {
                case INVENTORY -> inventory.stackForInventorySlot(hit.slot());
                case HOTBAR -> inventory.stackForHotbarSlot(hit.slot());
                case COOKING_FUEL -> controller.campfireStack(CampfireCookery.FUEL_SLOT);
                case COOKING_INPUT -> controller.campfireStack(CampfireCookery.INPUT_SLOT);
                case COOKING_OUTPUT -> controller.campfireStack(CampfireCookery.OUTPUT_SLOT);
                default -> ItemStack.empty();
            };
            drawHoverTooltip(vertices, hovered, cursorX, cursorY, framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

    // 10-wide, 10-tall pixel-art flame: 'Y' hot core, 'O' mid flame, 'R' base. The animation
    // keeps the same silhouette and only changes the colour of the rows, so the flame visibly
    // shrinks/grows as it burns down; unlit rows are drawn in a dim grey.
    private static final String[] COOKING_FLAME = {
            "    Y     ",
            "   YYY    ",
            "   OYY    ",
            "  OOYYO   ",
            "  OYYYO   ",
            " ROOYOOR  ",
            " ROOOOOR  ",
            " RROOORR  ",
            "  RRRRR   ",
            "  RRRRR   "
    };

    /**
     * Draws the pixel-art flame collapsing toward the ground as {@code burnFraction} (remaining
     * fuel) drops. The bottom rows up to {@code burnFraction * rows} (with a slight flicker) are
     * lit; the rest are drawn in a dim grey, so the flame shrinks from the top.
     */
    private static void drawCookingFlame(FloatList vertices, float x, float y, float size, float burnFraction, float timeSeconds, int framebufferWidth, int framebufferHeight) {
        // Square cells sized by the larger art dimension keep the art inside size in both
        // directions; the flame art is 10x10, so it fills the box exactly.
        int rows = COOKING_FLAME.length;
        int cols = COOKING_FLAME[0].length();
        float pixel = size / Math.max(rows, cols);
        float artLeft = x + (size - cols * pixel) * 0.5F;
        float artBottom = y + (size - rows * pixel) * 0.5F;
        // Flicker swings about 0.1 either way and is added only while burnFraction is above zero,
        // so a spent fire stays fully dim.
        float flicker = 0.06F * (float) Math.sin(timeSeconds * 9.0) + 0.04F * (float) Math.sin(timeSeconds * 23.0);
        // Example: burnFraction 0.55 with flicker +0.03 gives 5.8 lit rows, so rows 0 to 5 from
        // the bottom are lit and the four above them grey.
        float litRows = Math.max(0.0F, Math.min(1.0F, burnFraction + (burnFraction > 0.0F ? flicker : 0.0F))) * rows;
        for (int row = 0; row < rows; row++) {
            String line = COOKING_FLAME[row];
            // Art row 0 is the top, so it gets the highest rowFromBottom.
            int rowFromBottom = rows - 1 - row;
            boolean lit = rowFromBottom < litRows;
            float pixelY = artBottom + rowFromBottom * pixel;
            for (int col = 0; col < cols; col++) {
                char c = line.charAt(col);
                if (c == ' ') {
                    continue;
                }
                float r;
                float g;
                float b;
                float alpha = 0.98F;
                if (lit) {
                    // 'R' and any other letter fall to the base colour.
                    switch (c) {
                        case 'Y' -> {
                            r = 1.0F;
                            g = 0.90F;
                            b = 0.38F;
                        }
                        case 'O' -> {
                            r = 1.0F;
                            g = 0.58F;
                            b = 0.14F;
                        }
                        default -> {
                            r = 0.88F;
                            g = 0.26F;
                            b = 0.07F;
                        }
                    }
                } else {
                    // Unlit cells keep the flame outline in dim grey at 0.85 alpha.
                    r = 0.19F;
                    g = 0.15F;
                    b = 0.13F;
                    alpha = 0.85F;
                }
                addRect(vertices, artLeft + col * pixel, pixelY, pixel, pixel, r, g, b, alpha, framebufferWidth, framebufferHeight);
            }
        }
    }

    /** The cooking progress arrow: dark track, fill proportional to {@code cookFraction}, pulsing while burning. */
    private static void drawCookingArrow(FloatList vertices, CampfireLayout layout, float cookFraction, boolean burning, float timeSeconds, int framebufferWidth, int framebufferHeight) {
        // The arrow runs from 26 pixels right of the flame to 26 pixels left of the output, at the
        // output slot's vertical center; the last 20 pixels are reserved for the head.
        float startX = layout.flameX + layout.flameSize + 26.0F;
        float endX = layout.outputX - 26.0F;
        float centerY = layout.outputY + layout.slotSize * 0.5F;
        float thickness = 12.0F;
        float headSize = 20.0F;
        float trackWidth = endX - startX - headSize;
        // With 8 pixels or less left for the shaft the arrow is skipped entirely.
        if (trackWidth <= 8.0F) {
            return;
        }
        // Dark track and head are drawn even when cookFraction is zero; the head is a full-height
        // 6-pixel bar followed by a half-height one, forming a stepped point.
        addRect(vertices, startX, centerY - thickness * 0.5F, trackWidth, thickness, 0.16F, 0.12F, 0.10F, 0.95F, framebufferWidth, framebufferHeight);
        addRect(vertices, startX + trackWidth, centerY - headSize * 0.5F, 6.0F, headSize, 0.16F, 0.12F, 0.10F, 0.95F, framebufferWidth, framebufferHeight);
        addRect(vertices, startX + trackWidth + 6.0F, centerY - headSize * 0.25F, 6.0F, headSize * 0.5F, 0.16F, 0.12F, 0.10F, 0.95F, framebufferWidth, framebufferHeight);
        if (cookFraction > 0.0F) {
            float pulse = burning ? 0.90F + 0.10F * (float) Math.sin(timeSeconds * 7.0) : 0.80F;
            // The fill is inset 2 pixels. Its green channel moves between 0.596 and 0.72 while
            // burning and stays at 0.596 when not. Example: a 100-pixel shaft at cookFraction 0.5
            // fills 48 pixels.
            addRect(vertices, startX + 2.0F, centerY - thickness * 0.5F + 2.0F, (trackWidth - 4.0F) * cookFraction, thickness - 4.0F, 1.0F, 0.62F * pulse + 0.10F, 0.16F, 0.98F, framebufferWidth, framebufferHeight);
        }
    }

    /** Small centred prompt inviting the player to cook at a campfire. */
    public void renderCampfirePrompt(float timeSeconds, int framebufferWidth, int framebufferHeight) {
        // Centers a flame icon and the message as one row at 30% of the height; the flame is drawn
        // fully lit, and the box alpha and text colour pulse together.
        FloatList vertices = overlayVertices(9000);
        float pulse = 0.82F + 0.18F * (float) Math.sin(timeSeconds * 4.2);
        float centerX = framebufferWidth * 0.5F;
        float baselineY = framebufferHeight * 0.30F;
        String message = "RIGHT CLICK TO COOK";
        float scale = 2.0F;
        float textWidth = textWidth(message, scale);
        float flameSize = 26.0F;
        // Row width is the 26-pixel flame, a 10-pixel gap and the text. At scale 2 the message has
        // 16 letters and 3 spaces, measuring 16 * 12 + 3 * 8 = 216 and giving 252.
        float totalWidth = flameSize + 10.0F + textWidth;
        float left = centerX - totalWidth * 0.5F;
        // Backing box 12 pixels around the row, from 12 below baselineY to 24 above it, with
        // pulsing alpha.
        addRect(vertices, left - 12.0F, baselineY - 12.0F, totalWidth + 24.0F, 7.0F * scale + 22.0F, 0.05F, 0.03F, 0.02F, 0.62F * pulse, framebufferWidth, framebufferHeight);
        drawCookingFlame(vertices, left, baselineY - 6.0F, flameSize, 1.0F, timeSeconds, framebufferWidth, framebufferHeight);
        // The text's top edge is 10 pixels above baselineY, so its glyphs span from 4 below to 10
        // above, beside the flame.
        drawText(vertices, message, left + flameSize + 10.0F, baselineY + 7.0F * scale - 4.0F, scale, 1.0F, 0.85F * pulse + 0.10F, 0.45F, 0.95F, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /** True when the point lies on the campfire cooking panel. */
    public static boolean campfirePanelContains(float x, float y, int framebufferWidth, int framebufferHeight) {
        // Uses the same campfireLayout as drawing, so the rectangle is the drawn panel; edges
        // count as inside.
        CampfireLayout layout = campfireLayout(framebufferWidth, framebufferHeight);
        return contains(x, y, layout.left, layout.bottom, layout.width, layout.height);
    }

    /** Resolves a pointer position on the campfire screen to a slot, covering cooking slots and the player's own. */
    public static InventorySlotRef campfireHitAt(float x, float y, int framebufferWidth, int framebufferHeight) {
        CampfireLayout layout = campfireLayout(framebufferWidth, framebufferHeight);
        // Fuel, input and output are single-slot rectangles tested before the grids, each reported
        // with slot 0.
        if (contains(x, y, layout.fuelX, layout.fuelY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.COOKING_FUEL, 0);
        }
        if (contains(x, y, layout.inputX, layout.inputY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.COOKING_INPUT, 0);
        }
        if (contains(x, y, layout.outputX, layout.outputY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.COOKING_OUTPUT, 0);
        }
        // Then the player's grids, with rows flipped to top-first indices as in chestHitAt.
        int inventorySlot = slotAtGrid(x, y, layout.inventoryX, layout.inventoryY, layout.slotSize, layout.gap, INVENTORY_COLUMNS, INVENTORY_ROWS);
        if (inventorySlot >= 0) {
            int col = inventorySlot % INVENTORY_COLUMNS;
            int rowFromBottom = inventorySlot / INVENTORY_COLUMNS;
            int row = 2 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.INVENTORY, row * INVENTORY_COLUMNS + col);
        }
        int hotbarSlot = slotAtGrid(x, y, layout.hotbarX, layout.hotbarY, layout.slotSize, layout.gap, 9, 1);
        if (hotbarSlot >= 0) {
            return new InventorySlotRef(InventorySlotRef.Area.HOTBAR, hotbarSlot);
        }
        return InventorySlotRef.none();
    }

    /**
     * The panel rectangle comes from inventoryLayout for this crafting grid's size, the same size
     * renderInventory uses; edges count as inside.
     */
    public static boolean inventoryPanelContains(float x, float y, int framebufferWidth, int framebufferHeight, CraftingGrid craftingGrid) {
        InventoryLayout layout = inventoryLayout(framebufferWidth, framebufferHeight, craftingGrid.columns(), craftingGrid.rows());
        return contains(x, y, layout.left, layout.bottom, layout.width, layout.height);
    }

    /**
     * Panel rectangle from the same chestLayout renderChestScreen draws; edges count as inside.
     */
    public static boolean chestPanelContains(float x, float y, int framebufferWidth, int framebufferHeight) {
        ChestLayout layout = chestLayout(framebufferWidth, framebufferHeight);
        return contains(x, y, layout.left, layout.bottom, layout.width, layout.height);
    }

    /**
     * Tests the crafting grid, the result and ammo slots, the armor column, the inventory grid and
     * the hotbar in that order and returns the first hit, or none. Grid hits are turned from
     * bottom-up rows into the top-first indices the drawing uses.
     */
    public static InventorySlotRef inventoryHitAt(float x, float y, int framebufferWidth, int framebufferHeight, CraftingGrid craftingGrid) {
        int craftingColumns = craftingGrid.columns();
        int craftingRows = craftingGrid.rows();
        InventoryLayout layout = inventoryLayout(framebufferWidth, framebufferHeight, craftingColumns, craftingRows);
        int craftingSlot = slotAtGrid(x, y, layout.craftingX, layout.craftingY, layout.slotSize, layout.gap, craftingColumns, craftingRows);
        if (craftingSlot >= 0) {
            int col = craftingSlot % craftingColumns;
            int rowFromBottom = craftingSlot / craftingColumns;
            // Example for a 3x3 grid: the bottom-left cell is grid slot 0 with row from bottom 0,
            // so row 2 and index 6.
            int row = craftingRows - 1 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.CRAFTING, row * craftingColumns + col);
        }
        if (contains(x, y, layout.resultX, layout.resultY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.CRAFTING_RESULT, 0);
        }
        if (contains(x, y, layout.ammoX, layout.ammoY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.AMMO, 0);
        }
        int armorSlot = slotAtGrid(x, y, layout.armorX, layout.armorY, layout.slotSize, layout.gap, 1, Inventory.ARMOR_SLOTS);
        if (armorSlot >= 0) {
            // The armor column is one cell wide, counted from the bottom by slotAtGrid; 3 -
            // armorSlot turns that into the index armorSlotY draws there, so the top cell reports
            // slot 0.
            return new InventorySlotRef(InventorySlotRef.Area.ARMOR, 3 - armorSlot);
        }
        int inventorySlot = slotAtGrid(x, y, layout.inventoryX, layout.inventoryY, layout.slotSize, layout.gap, INVENTORY_COLUMNS, INVENTORY_ROWS);
        if (inventorySlot >= 0) {
            int col = inventorySlot % INVENTORY_COLUMNS;
            int rowFromBottom = inventorySlot / INVENTORY_COLUMNS;
            int row = 2 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.INVENTORY, row * INVENTORY_COLUMNS + col);
        }
        int hotbarSlot = slotAtGrid(x, y, layout.hotbarX, layout.hotbarY, layout.slotSize, layout.gap, 9, 1);
        if (hotbarSlot >= 0) {
            return new InventorySlotRef(InventorySlotRef.Area.HOTBAR, hotbarSlot);
        }
        return InventorySlotRef.none();
    }

    /**
     * Four bars around a center dot. Targeting a block makes the bars longer, thicker, closer to
     * the center and yellow instead of pale blue.
     */
    public void renderCrosshair(boolean targetingBlock, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(128);
        float centerX = framebufferWidth * 0.5F;
        float centerY = framebufferHeight * 0.5F;
        float gap = targetingBlock ? 5.0F : 6.0F;
        float length = targetingBlock ? 13.0F : 11.0F;
        float thickness = targetingBlock ? 2.6F : 2.0F;
        float r = targetingBlock ? 1.0F : 0.88F;
        float g = targetingBlock ? 0.92F : 0.96F;
        float b = targetingBlock ? 0.30F : 1.0F;
        float a = targetingBlock ? 0.94F : 0.72F;

        // Left, right, top and bottom bars each start gap pixels from the center.
        addRect(vertices, centerX - gap - length, centerY - thickness * 0.5F, length, thickness, r, g, b, a, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX + gap, centerY - thickness * 0.5F, length, thickness, r, g, b, a, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX - thickness * 0.5F, centerY + gap, thickness, length, r, g, b, a, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX - thickness * 0.5F, centerY - gap - length, thickness, length, r, g, b, a, framebufferWidth, framebufferHeight);
        // Center dot 2.5 pixels square at 85% of the bar alpha.
        addRect(vertices, centerX - 1.25F, centerY - 1.25F, 2.5F, 2.5F, r, g, b, a * 0.85F, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Blue tint over the whole screen, darker bands over the bottom and top 18%, and nine faint
     * streaks that sway sideways with time. Each streak is 140 pixels wider than the screen, so a
     * sway of up to 38 pixels never uncovers either edge.
     */
    public void renderUnderwaterFilter(float time, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(18000);
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.020F, 0.220F, 0.340F, 0.24F, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight * 0.18F, 0.0F, 0.08F, 0.13F, 0.17F, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0F, framebufferHeight * 0.82F, framebufferWidth, framebufferHeight * 0.18F, 0.0F, 0.10F, 0.16F, 0.12F, framebufferWidth, framebufferHeight);
        for (int i = 0; i < 9; i++) {
            // Streaks run from 16% to about 86% of the height, 8.7% apart; a phase step of 0.91
            // per streak keeps them out of step.
            float y = framebufferHeight * (0.16F + i * 0.087F);
            float wave = (float) Math.sin(time * 0.78F + i * 0.91F);
            float xOffset = wave * 38.0F;
            // Streak alpha rises from 0.020 to 0.046 as its wave goes from -1 to 1.
            float alpha = 0.020F + (wave * 0.5F + 0.5F) * 0.026F;
            addRect(vertices, -70.0F + xOffset, y, framebufferWidth + 140.0F, 4.0F, 0.55F, 0.86F, 1.0F, alpha, framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

    /**
     * Draws an AIR panel whose bottom is 128 pixels above the framebuffer bottom, with ten
     * bubbles. At 25% air or less the filled bubbles turn red-orange and a LOW AIR line appears.
     */
    public void renderAirBubbles(float airFraction, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(18000);
        float clampedAir = clamp01(airFraction);
        float centerX = framebufferWidth * 0.5F;
        float bottom = 128.0F;
        float panelWidth = 372.0F;
        float panelHeight = 70.0F;
        float left = centerX - panelWidth * 0.5F;
        addRect(vertices, left, bottom, panelWidth, panelHeight, 0.02F, 0.05F, 0.08F, 0.42F, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "AIR", centerX, bottom + 57.0F, 1.9F, 0.82F, 0.94F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);

        // Rounds up, so any air left shows at least one bubble: 0.31 gives ceil(3.1) = 4 filled
        // bubbles, and 0 gives none.
        int filledBubbles = (int) Math.ceil(clampedAir * 10.0F);
        boolean lowAir = clampedAir <= 0.25F;
        // Ten bubbles 31 pixels apart span 279 pixels between the first and last centers, so
        // starting 139.5 left of center centers the row.
        float startX = centerX - 139.5F;
        for (int i = 0; i < 10; i++) {
            float bubbleX = startX + i * 31.0F;
            float bubbleY = bottom + 24.0F;
            boolean filled = i < filledBubbles;
            float alpha = filled ? 0.82F : 0.22F;
            float r = lowAir && filled ? 1.0F : 0.70F;
            float g = lowAir && filled ? 0.44F : 0.91F;
            float b = lowAir && filled ? 0.34F : 1.0F;
            // Each bubble is an 18-segment circle of radius 10.5 with a small highlight up and to
            // the left; empty bubbles are drawn faint rather than skipped.
            addCircle(vertices, bubbleX, bubbleY, 10.5F, 18, r, g, b, alpha, framebufferWidth, framebufferHeight);
            addCircle(vertices, bubbleX - 3.4F, bubbleY + 3.6F, 2.8F, 10, 0.96F, 1.0F, 1.0F, filled ? 0.80F : 0.30F, framebufferWidth, framebufferHeight);
        }
        if (lowAir) {
            drawTextCentered(vertices, "LOW AIR", centerX, bottom + 14.0F, 1.55F, 1.0F, 0.58F, 0.44F, 0.95F, framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

    /**
     * Covers the whole screen with black at the given opacity, clamped to 0..1; unlike the flashes
     * it draws even at zero alpha.
     */
    public void renderBlackFade(float alpha, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(64);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 0.0f, 0.0f, 0.0f, clamp01(alpha), framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Red full-screen tint at 18% of the clamped alpha plus stronger red bands along all four
     * edges. The bottom and top bands are at least 60 pixels or 8% of the height, and the side
     * bands at least 80 pixels or 7% of the width. Alpha of 0.01 or less draws nothing.
     */
    public void renderDamageFlash(float alpha, int framebufferWidth, int framebufferHeight) {
        float clampedAlpha = clamp01(alpha);
        if (clampedAlpha <= 0.01f) {
            return;
        }

        FloatList vertices = overlayVertices(256);
        float edgeWidth = Math.max(80.0f, framebufferWidth * 0.07f);
        float edgeHeight = Math.max(60.0f, framebufferHeight * 0.08f);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 0.72f, 0.02f, 0.01f, clampedAlpha * 0.18f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, edgeHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.32f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, framebufferHeight - edgeHeight, framebufferWidth, edgeHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.30f, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0f, 0.0f, edgeWidth, framebufferHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.26f, framebufferWidth, framebufferHeight);
        addRect(vertices, framebufferWidth - edgeWidth, 0.0f, edgeWidth, framebufferHeight, 0.88f, 0.02f, 0.01f, clampedAlpha * 0.26f, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Orange full-screen tint whose alpha goes from 0.045 to 0.115 as the clamped pulse goes from
     * 0 to 1; a pulse of 0.01 or less draws nothing.
     */
    public void renderBurningFlash(float pulse, int framebufferWidth, int framebufferHeight) {
        float clampedPulse = clamp01(pulse);
        if (clampedPulse <= 0.01f) {
            return;
        }

        FloatList vertices = overlayVertices(320);
        float bodyAlpha = 0.045f + clampedPulse * 0.07f;
        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 1.0f, 0.18f, 0.02f, bodyAlpha, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Large warning text near the top of the screen that bobs with the pulse; four passes give a
     * dark shadow, a yellow rim, an orange body and a highlight. A pulse of 0.01 or less draws
     * nothing.
     */
    public void renderBurningWarning(float pulse, int framebufferWidth, int framebufferHeight) {
        float clampedPulse = clamp01(pulse);
        if (clampedPulse <= 0.01f) {
            return;
        }

        FloatList vertices = overlayVertices(18_000);
        String message = "YOU'RE ON FIRE!";
        float centerX = framebufferWidth * 0.5f;
        // The text's top edge is 76 pixels under the framebuffer top and drops up to 5 more with
        // the pulse.
        float baselineY = framebufferHeight - 76.0f - clampedPulse * 5.0f;
        // Scale fits the text into the width less 110 pixels, kept within 5.1 and 8.4.
        float scale = Math.min(8.4f, Math.max(5.1f, (framebufferWidth - 110.0f) / textWidth(message, 1.0f)));
        // wobble is sin(pulse * pi) * 2, so it peaks at 2 pixels at pulse 0.5 and is zero at 0 and
        // 1.
        float wobble = (float) Math.sin(clampedPulse * Math.PI) * 2.0f;

        drawTextCentered(vertices, message, centerX + 6.0f, baselineY - 6.0f, scale, 0.10f, 0.00f, 0.00f, 0.88f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX - 2.0f, baselineY + wobble + 2.0f, scale, 1.00f, 0.92f, 0.12f, 0.96f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX, baselineY + wobble, scale, 1.00f, 0.34f + clampedPulse * 0.22f, 0.04f, 1.00f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, message, centerX - 1.0f, baselineY + wobble + 3.0f, scale, 1.00f, 0.98f, 0.52f, 0.24f + clampedPulse * 0.18f, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Draws a speech bubble with a fixed line above the given screen point when both coordinates
     * are finite, otherwise in the upper middle of the screen. The bubble stays 28 pixels inside
     * the sides, with its bottom no lower than 43% of the height and its top 34 pixels under the
     * framebuffer top. A stepped tail hangs below it. Negative time draws nothing.
     */
    public void renderBossSpeechBubble(float elapsedSeconds, float anchorX, float anchorY, int framebufferWidth, int framebufferHeight) {
        if (elapsedSeconds < 0.0f) {
            return;
        }

        FloatList vertices = overlayVertices(32_000);
        String message = "STOP HIDING FROM ME!";
        // Fades in over 0.28 seconds.
        float entry = smoothstep(elapsedSeconds / 0.28f);
        float pulse = (float) Math.sin(elapsedSeconds * 9.5f) * 0.5f + 0.5f;
        float alpha = 0.94f * entry;
        // Scale fits the text into the width less 210 pixels, kept within 3.25 and 5.0.
        float scale = Math.min(5.0f, Math.max(3.25f, (framebufferWidth - 210.0f) / textWidth(message, 1.0f)));
        // The bubble is the text plus 112 pixels wide, capped at 120 pixels under the framebuffer
        // width.
        float bubbleWidth = Math.min(framebufferWidth - 120.0f, textWidth(message, scale) + 112.0f);
        float bubbleHeight = 92.0f;
        // NaN or infinity in either coordinate selects the unanchored placement.
        boolean anchored = Float.isFinite(anchorX) && Float.isFinite(anchorY);
        float preferredCenterX = anchored ? anchorX : framebufferWidth * 0.5f;
        // Anchored bubbles sit 34 pixels above the anchor and bob up to 4 pixels; unanchored ones
        // use 63% of the height.
        float preferredBottom = anchored ? anchorY + 34.0f + pulse * 4.0f : framebufferHeight * 0.63f + pulse * 4.0f;
        // Example: a 600-pixel bubble anchored at x 1250 on a 1280 screen gets left = clamp(950,
        // 28, 652) = 652.
        float left = clamp(preferredCenterX - bubbleWidth * 0.5f, 28.0f, Math.max(28.0f, framebufferWidth - bubbleWidth - 28.0f));
        // On very short screens the lower limit exceeds the upper one and the lower limit wins, as
        // clamp applies max last.
        float bottom = clamp(preferredBottom, framebufferHeight * 0.43f, Math.max(40.0f, framebufferHeight - bubbleHeight - 34.0f));
        float right = left + bubbleWidth;
        float top = bottom + bubbleHeight;
        float border = 7.0f;

        // Shadow offset 12 pixels, dark border body, light inner fill inset 7 pixels, then a pale
        // highlight near the top.
        addRect(vertices, left + 12.0f, bottom - 12.0f, bubbleWidth, bubbleHeight, 0.02f, 0.01f, 0.03f, 0.46f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, bubbleWidth, bubbleHeight, 0.12f, 0.05f, 0.19f, 0.96f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + border, bottom + border, bubbleWidth - border * 2.0f, bubbleHeight - border * 2.0f, 0.94f, 0.88f, 1.00f, 0.94f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, left + border, top - border * 1.7f, bubbleWidth - border * 2.0f, border * 0.7f, 1.00f, 0.98f, 1.00f, 0.46f * alpha, framebufferWidth, framebufferHeight);
        // The tail stays at least 48 pixels inside both bubble ends; unanchored it sits at 64% of
        // the bubble width.
        float tailCenterX = anchored ? clamp(anchorX, left + 48.0f, right - 48.0f) : left + bubbleWidth * 0.64f;
        // The tail is two dark blocks stepping down and to the right, each with a lighter fill,
        // reaching 36 pixels under the bubble.
        addRect(vertices, tailCenterX - 21.0f, bottom - 18.0f, 42.0f, 20.0f, 0.12f, 0.05f, 0.19f, 0.96f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, tailCenterX - 6.0f, bottom - 36.0f, 30.0f, 20.0f, 0.12f, 0.05f, 0.19f, 0.96f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, tailCenterX - 14.0f, bottom - 13.0f, 28.0f, 12.0f, 0.94f, 0.88f, 1.00f, 0.94f * alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, tailCenterX + 2.0f, bottom - 29.0f, 18.0f, 12.0f, 0.94f, 0.88f, 1.00f, 0.94f * alpha, framebufferWidth, framebufferHeight);

        // Text follows the bubble, which may be shifted toward the anchor.
        float textCenterX = left + bubbleWidth * 0.5f;
        // Raises the text by about half the glyph height so it sits near the bubble's vertical
        // center; it drifts up to 0.75 pixels with the pulse.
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

    /**
     * Status box 196 by 128 pixels in the top-left corner with time, FPS and HP lines whose top
     * edges step 28 pixels down from the box top. Below them comes either the hunger row or a
     * FLYING MODE line, never both.
     */
    private static void drawTopLeftStatus(FloatList vertices, String gameTime, int fps, int hp, int maxHp, int hunger, int maxHunger, float hungerPulse, boolean flyMode, int framebufferWidth, int framebufferHeight) {
        float left = HUD_MARGIN;
        float height = 128.0f;
        float bottom = framebufferHeight - HUD_MARGIN - height;
        float top = bottom + height;
        float width = 196.0f;
        // Translucent body with a light strip on its bottom edge.
        addRect(vertices, left, bottom, width, height, 0.03f, 0.05f, 0.08f, 0.50f, framebufferWidth, framebufferHeight);
        addRect(vertices, left, bottom, width, 2.0f, 0.78f, 0.92f, 1.0f, 0.22f, framebufferWidth, framebufferHeight);
        drawText(vertices, gameTime, left + 16.0f, top - 17.0f, 2.1f, 0.86f, 0.92f, 1.0f, 0.95f, framebufferWidth, framebufferHeight);
        drawText(vertices, "FPS " + fps, left + 16.0f, top - 45.0f, 2.1f, 0.92f, 0.96f, 1.0f, 0.95f, framebufferWidth, framebufferHeight);
        drawText(vertices, "HP " + hp + "/" + maxHp, left + 16.0f, top - 73.0f, 2.1f, 1.0f, 0.70f, 0.64f, 0.95f, framebufferWidth, framebufferHeight);
        if (shouldRenderHunger(flyMode)) {
            // The hunger row starts 116 pixels under the box top and 15 in from its left edge.
            drawHungerDrumsticks(vertices, left + 15.0f, top - 116.0f, hunger, maxHunger, hungerPulse, framebufferWidth, framebufferHeight);
        }
        if (flyMode) {
            drawText(vertices, "FLYING MODE", left + 16.0f, bottom + 16.0f, 2.1f, 0.72f, 0.96f, 0.78f, 0.95f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * Shows one drumstick per two hunger points (at least one icon), each full, half or empty,
     * with hunger clamped to 0..maxHunger. Example: maxHunger 20 and hunger 7 give ten icons:
     * three full, the fourth half, six empty.
     */
    private static void drawHungerDrumsticks(FloatList vertices, float rowLeft, float rowBottom, int hunger, int maxHunger, float pulse, int framebufferWidth, int framebufferHeight) {
        int drumsticks = Math.max(1, maxHunger / 2);
        float baseSize = 14.0f;
        float step = 17.0f;
        int clamped = Math.max(0, Math.min(maxHunger, hunger));
        float pop = clamp01(pulse);
        for (int i = 0; i < drumsticks; i++) {
            int unitsHere = clamped - i * 2;
            // unitsHere is what is left after earlier icons took two each: 2 or more fills the
            // icon, exactly 1 half fills it.
            float fill = unitsHere >= 2 ? 1.0f : (unitsHere == 1 ? 0.5f : 0.0f);
            // The pop ripples left to right: ripple is pulse * 1.5 - 0.12 * i, clamped, so at
            // pulse 0.5 icon 0 gets 0.75 and icon 7 gets nothing.
            float ripple = clamp01(pop * 1.5f - i * 0.12f);
            float grow = baseSize * ripple * 0.22f;
            float lift = ripple * 4.0f;
            // An icon grows by up to 22% of its 14-pixel size around its own center and lifts up
            // to 4 pixels.
            drawDrumstick(vertices, rowLeft + i * step - grow * 0.5f, rowBottom + lift - grow * 0.5f, baseSize + grow, fill, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * Light tint, a title and subtitle, and one START GAME button that is highlighted when
     * selectedOption is 0.
     */
    public void renderStartScreen(boolean loadAvailable, int selectedOption, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(80_000);
        float centerX = framebufferWidth * 0.5f;
        float titleY = framebufferHeight * 0.70f;
        float buttonWidth = Math.min(420.0f, framebufferWidth - 96.0f);
        float buttonHeight = 70.0f;
        float buttonLeft = centerX - buttonWidth * 0.5f;
        float startGameY = framebufferHeight * 0.430f;

        addRect(vertices, 0.0f, 0.0f, framebufferWidth, framebufferHeight, 0.06f, 0.12f, 0.18f, 0.20f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "ELROLIA", centerX, titleY, 7.0f, 0.92f, 0.98f, 1.00f, 0.96f, framebufferWidth, framebufferHeight);
        drawTextCentered(vertices, "INFINITE PLAINS", centerX, titleY - 58.0f, 2.6f, 0.66f, 0.82f, 0.92f, 0.90f, framebufferWidth, framebufferHeight);
        // The button is always enabled and sits at 43% of the framebuffer height.
        drawStartButton(vertices, "START GAME", buttonLeft, startGameY, buttonWidth, buttonHeight, selectedOption == 0, true, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /**
     * Computes the inventory screen geometry for a crafting grid of the given size. Example on
     * 1280x720 with a 2x2 grid: slot 50.4, gap 7.056, panel 596.48 high.
     */
    private static InventoryLayout inventoryLayout(int framebufferWidth, int framebufferHeight, int craftingColumns, int craftingRows) {
        boolean workbenchLayout = craftingColumns == 3 && craftingRows == 3;
        // A 3x3 grid selects the smaller slot size (5.8% of height within 40..50) instead of 7%
        // within 44..58.
        float slotSize = workbenchLayout
            ? Math.min(50.0f, Math.max(40.0f, framebufferHeight * 0.058f))
            : Math.min(58.0f, Math.max(44.0f, framebufferHeight * 0.070f));
        float gap = Math.max(6.0f, slotSize * 0.14f);
        float fixedHeight = 158.0f;
        // The panel holds eight slot rows (hotbar, three inventory rows and the four-cell armor
        // column above them), five gaps and 158 fixed pixels. It is capped 72 pixels under the
        // framebuffer height, and the cap is never below 410.
        float panelHeight = Math.min(8.0f * slotSize + 5.0f * gap + fixedHeight, Math.max(410.0f, framebufferHeight - 72.0f));
        float maxSlotSize = (panelHeight - fixedHeight - 5.0f * gap) / 8.0f;
        // When the height cap wins, the slot shrinks so the rows fit exactly, down to 30 pixels,
        // and the gap is recomputed.
        if (slotSize > maxSlotSize) {
            slotSize = Math.max(30.0f, maxSlotSize);
            gap = Math.max(6.0f, slotSize * 0.14f);
        }

        float gridWidth = slotSize * 9.0f + gap * 8.0f;
        // The panel width is the larger of 760 and the grid plus 176, capped at the framebuffer
        // less 64 (never under 360).
        float panelWidth = Math.min(Math.max(760.0f, gridWidth + 176.0f), Math.max(360.0f, framebufferWidth - 64.0f));
        float left = framebufferWidth * 0.5f - panelWidth * 0.5f;
        float bottom = framebufferHeight * 0.5f - panelHeight * 0.5f;
        float hotbarX = framebufferWidth * 0.5f - gridWidth * 0.5f;
        float hotbarY = bottom + 38.0f;
        float inventoryX = hotbarX;
        // A 3x3 grid leaves 24 pixels between hotbar and inventory instead of 28.
        float inventoryY = hotbarY + slotSize + (workbenchLayout ? 24.0f : 28.0f);
        // The top section starts 46 pixels above the inventory's top row. The armor column, the
        // avatar and the ammo slot all have their bottom edge there, and armorSlotY stacks the
        // armor cells upward from it.
        float topSectionY = inventoryY + slotSize * 3.0f + gap * 2.0f + 46.0f;
        float armorX = left + 24.0f;
        float armorY = topSectionY;
        // The avatar frame starts 1.5 gaps right of the armor column, is 1.9 slots wide and as
        // tall as four slots with three gaps; the ammo slot follows 1.5 gaps after it.
        float avatarX = armorX + slotSize + gap * 1.5f;
        float avatarY = topSectionY;
        float avatarWidth = slotSize * 1.9f;
        float avatarHeight = slotSize * 4.0f + gap * 3.0f;
        float ammoX = avatarX + avatarWidth + gap * 1.5f;
        float ammoY = topSectionY;
        float craftingGridWidth = slotSize * craftingColumns + gap * (craftingColumns - 1);
        float craftingGridHeight = slotSize * craftingRows + gap * (craftingRows - 1);
        // The crafting block is the grid, a 70-pixel arrow gap and the result slot.
        float craftingWidth = craftingGridWidth + 70.0f + slotSize;
        // The block is right-aligned 52 pixels inside the panel, with its grid's top 76 pixels
        // under the panel top.
        float craftingX = left + panelWidth - craftingWidth - 52.0f;
        float craftingY = bottom + panelHeight - craftingGridHeight - 76.0f;
        float resultX = craftingX + craftingGridWidth + 70.0f;
        // The result slot is centered vertically on the crafting grid.
        float resultY = craftingY + (craftingGridHeight - slotSize) * 0.5f;
        return new InventoryLayout(left, bottom, panelWidth, panelHeight,
            slotSize, gap,
            inventoryX, inventoryY, hotbarX, hotbarY,
            craftingX, craftingY, resultX, resultY,
            ammoX, ammoY,
            armorX, armorY, avatarX, avatarY, avatarWidth, avatarHeight);
    }

    /**
     * Row 0 (slot indices 0 to 8) is the top row, two pitches above inventoryY; row 2 sits at
     * inventoryY.
     */
    private static float inventorySlotY(InventoryLayout layout, int row) {
        return layout.inventoryY + (2 - row) * (layout.slotSize + layout.gap);
    }

    /**
     * Slot 0 is drawn highest, three pitches above armorY, and slot 3 at armorY.
     */
    private static float armorSlotY(InventoryLayout layout, int slot) {
        return layout.armorY + (3 - slot) * (layout.slotSize + layout.gap);
    }

    /**
     * Row 0 is the top row, rows - 1 pitches above craftingY.
     */
    private static float craftingSlotY(InventoryLayout layout, int row, int rows) {
        return layout.craftingY + (rows - 1 - row) * (layout.slotSize + layout.gap);
    }

    // Returns the slot index under the point, or -1 when it falls outside the grid or into a gap.
    private static int slotAtGrid(float x, float y, float gridX, float gridY, float slotSize, float gap, int columns, int rows) {
        // The index counts columns left to right and rows bottom to top, so callers flip rows to
        // get top-first slot numbers.
        float localX = x - gridX;
        float localY = y - gridY;
        // Points left of or below the grid are rejected before the int cast, which would truncate
        // small negatives to column 0.
        if (localX < 0.0f || localY < 0.0f) {
            return -1;
        }
        // pitch is the distance between slot origins; dividing gives the cell, and any offset past
        // slotSize lies in the gap after it.
        float pitch = slotSize + gap;
        int col = (int) (localX / pitch);
        int row = (int) (localY / pitch);
        if (col < 0 || col >= columns || row < 0 || row >= rows) {
            return -1;
        }
        // Example: slot 50, gap 7 and localX 110 give col 1 with offset 53, which falls in the
        // gap, so -1 is returned.
        if (localX - col * pitch > slotSize || localY - row * pitch > slotSize) {
            return -1;
        }
        return row * columns + col;
    }

    /**
     * Inclusive on all four edges, so a point on a shared border matches whichever rectangle is
     * tested first.
     */
    private static boolean contains(float pointX, float pointY, float x, float y, float width, float height) {
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }

    /**
     * Releases the shader, the buffer and the vertex array; it needs the same GL context as
     * construction, and no render method may run afterwards.
     */
    @Override
    public void close() {
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * Renders text with the 5x7 font from glyph: each filled cell is a scale-sized square, letters
     * advance 6 font pixels and spaces 4, matching textWidth. There is no wrapping or clipping,
     * and a newline draws the fallback glyph.
     */
    private static void drawText(FloatList vertices, String text, float x, float baselineY, float scale, float r, float g, float b, float a, int framebufferWidth, int framebufferHeight) {
        float cursorX = x;
        // baselineY is the top edge of the glyphs: the seven rows fill from baselineY - 7 * scale
        // up to baselineY.
        float bottomY = baselineY - 7.0f * scale;
        for (int i = 0; i < text.length(); i++) {
            // Uppercasing first means lowercase input uses the capital glyphs.
            char c = Character.toUpperCase(text.charAt(i));
            // Spaces only move the cursor and emit no vertices.
            if (c == ' ') {
                cursorX += 4.0f * scale;
                continue;
            }
            String[] rows = glyph(c);
            for (int row = 0; row < rows.length; row++) {
                String line = rows[row];
                for (int col = 0; col < line.length(); col++) {
                    if (line.charAt(col) != ' ') {
                        // Glyph row 0 is the top row, placed six font pixels above bottomY.
                        addRect(vertices, cursorX + col * scale, bottomY + (6 - row) * scale, scale, scale, r, g, b, a, framebufferWidth, framebufferHeight);
                    }
                }
            }
            // Five glyph columns plus one pixel of spacing.
            cursorX += 6.0f * scale;
        }
    }

    /**
     * Right-aligns by starting textWidth(text, scale) to the left of rightX.
     */
    private static void drawTextRight(FloatList vertices, String text, float rightX, float baselineY, float scale, float r, float g, float b, float a, int framebufferWidth, int framebufferHeight) {
        drawText(vertices, text, rightX - textWidth(text, scale), baselineY, scale, r, g, b, a, framebufferWidth, framebufferHeight);
    }

    /**
     * Centers by starting half of textWidth to the left of centerX.
     */
    private static void drawTextCentered(FloatList vertices, String text, float centerX, float baselineY, float scale, float r, float g, float b, float a, int framebufferWidth, int framebufferHeight) {
        drawText(vertices, text, centerX - textWidth(text, scale) * 0.5f, baselineY, scale, r, g, b, a, framebufferWidth, framebufferHeight);
    }

    /**
     * Button with a translucent fill that dims when disabled and a four-sided border that
     * brightens when selected.
     */
    private static void drawStartButton(FloatList vertices, String label, float x, float y, float width, float height, boolean selected, boolean enabled, int framebufferWidth, int framebufferHeight) {
        float alpha = enabled ? 0.72f : 0.32f;
        float borderAlpha = selected ? 0.88f : 0.24f;
        addRect(vertices, x, y, width, height, 0.03f, 0.05f, 0.08f, alpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y + height - 3.0f, width, 3.0f, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, 3.0f, height, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x + width - 3.0f, y, 3.0f, height, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, width, 3.0f, 0.78f, 0.92f, 1.0f, borderAlpha, framebufferWidth, framebufferHeight);
        // Because drawText's y is the glyph top, adding half the 7-pixel height (3.5 * scale)
        // centers the label vertically in the button.
        drawTextCentered(vertices, label, x + width * 0.5f, y + height * 0.5f + 3.1f * 3.5f, 3.1f,
            enabled ? 0.90f : 0.55f,
            enabled ? 0.96f : 0.61f,
            enabled ? 1.00f : 0.66f,
            enabled ? 0.95f : 0.65f,
            framebufferWidth, framebufferHeight);
    }

    private static void drawLoginField(FloatList vertices, String value, boolean focused, boolean hovered, boolean editable, float timeSeconds, float x, float y, float width, float height, int framebufferWidth, int framebufferHeight) {
        // Border alpha ranks focus over hover over idle: 0.92, 0.58, 0.24.
        float borderAlpha = focused ? 0.92f : (hovered ? 0.58f : 0.24f);
        addRect(vertices, x, y, width, height, 0.012f, 0.024f, 0.038f, 0.96f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y + height - 3.0f, width, 3.0f, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, 3.0f, height, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x + width - 3.0f, y, 3.0f, height, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, width, 3.0f, 0.42f, 0.84f, 0.86f, borderAlpha, framebufferWidth, framebufferHeight);

        // A null value shows as an empty field.
        String shown = value == null ? "" : value;
        // Caret blinks twice per second while the field is focused and editable.
        boolean showCaret = focused && editable && ((int) Math.floor(Math.max(0.0f, timeSeconds) * 2.0f) & 1) == 0;
        // Example: at 1.3 s floor(2.6) = 2 is even, so the caret shows; at 1.6 s floor(3.2) = 3
        // hides it.
        if (showCaret) {
            shown += "_";
        }
        // Text starts 17 pixels in and is roughly centered vertically; it dims when the field is
        // not editable.
        drawText(vertices, shown, x + 17.0f, y + height * 0.5f + 7.5f, 2.15f,
            0.90f, 0.96f, 1.00f, editable ? 0.98f : 0.62f,
            framebufferWidth, framebufferHeight);
    }




    /**
     * Draws one slot: dark shell and lighter inner square (both stronger when selected), a bevel
     * of light top and left edges and dark bottom and right edges, a gold outline when selected,
     * the 1-based number and the item icon with its count. stack must not be null here, unlike in
     * drawInventorySlot.
     */
    private static void drawHotbarSlot(FloatList vertices, ItemStack stack, int slot, float x, float y, float size,
                                       boolean selected, int framebufferWidth, int framebufferHeight) {
        // Frame thickness is 5% of the slot size but at least 2 pixels.
        float frameThickness = Math.max(2f, size * 0.05f);
        float innerInset = frameThickness;

        addRect(vertices, x, y, size, size, 0.05f, 0.06f, 0.09f, selected ? 0.66f : 0.50f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + innerInset, y + innerInset, size - innerInset * 2f, size - innerInset * 2f, 0.13f, 0.16f, 0.21f, selected ? 0.52f : 0.32f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y + size - frameThickness, size, frameThickness, 0.82f, 0.90f, 1f, 0.24f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, frameThickness, size, 0.72f, 0.80f, 0.94f, 0.16f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, size, frameThickness, 0f, 0f, 0f, 0.36f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size - frameThickness, y, frameThickness, size, 0f, 0f, 0f, 0.30f, framebufferWidth, framebufferHeight);

        if (selected) {
            float selectionThickness = Math.max(2.5f, size * 0.055f);
            // The gold outline reaches one pixel past the slot on every side.
            addRect(vertices, x - 1f, y + size - selectionThickness, size + 2f, selectionThickness + 1f, 1f, 0.82f, 0.36f, 0.96f, framebufferWidth, framebufferHeight);
            addRect(vertices, x - 1f, y - 1f, size + 2f, selectionThickness + 1f, 1f, 0.74f, 0.28f, 0.96f, framebufferWidth, framebufferHeight);
            addRect(vertices, x - 1f, y, selectionThickness + 1f, size, 1f, 0.80f, 0.34f, 0.96f, framebufferWidth, framebufferHeight);
            addRect(vertices, x + size - selectionThickness, y, selectionThickness + 1f, size, 1f, 0.78f, 0.32f, 0.96f, framebufferWidth, framebufferHeight);
        }

        // The number's top edge is 7 pixels under the slot top, 6 pixels in from the left.
        drawText(vertices, Integer.toString(slot), x + 6f, y + size - 7f, 1.25f, 0.86f, 0.90f, 0.98f, selected ? 0.85f : 0.60f, framebufferWidth, framebufferHeight);
        if (stack.isEmpty()) {
            // An empty slot shows a faint center square instead of an icon and no count.
            addRect(vertices, x + size * 0.34f, y + size * 0.34f, size * 0.32f, size * 0.32f, 0.35f, 0.42f, 0.50f, 0.16f, framebufferWidth, framebufferHeight);
            return;
        }

        // The icon fills 84% of the slot, slightly offset up.
        drawItemIcon(vertices, stack.item(), x + size * 0.08f, y + size * 0.09f, size * 0.84f, framebufferWidth, framebufferHeight);

        if (stack.count() > 1) {
            // Counts above one are right-aligned 5 pixels from the slot's right edge, near its
            // bottom.
            drawTextRight(vertices, Integer.toString(stack.count()), x + size - 5f, y + 13f, 1.45f, 0.96f, 0.98f, 1f, 0.96f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * A count above one appends " X " and the count to the display name; otherwise only the name
     * is shown.
     */
    private static String stackDisplayLabel(ItemStack stack) {
        return stack.count() > 1 ? stack.item().displayName() + " X " + stack.count() : stack.item().displayName();
    }

    /**
     * Like drawHotbarSlot without number or selection; result slots get a denser shell and
     * brighter border, and a null or empty stack shows a faint placeholder square.
     */
    private static void drawInventorySlot(FloatList vertices, ItemStack stack, float x, float y, float size, boolean result, int framebufferWidth, int framebufferHeight) {
        float shellAlpha = result ? 0.54f : 0.46f;
        float borderAlpha = result ? 0.45f : 0.24f;
        addRect(vertices, x, y, size, size, 0.025f, 0.035f, 0.045f, shellAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y + size - 2f, size, 2f, 0.72f, 0.84f, 0.94f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, 2f, size, 0.72f, 0.84f, 0.94f, borderAlpha, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size - 2f, y, 2f, size, 0.00f, 0.00f, 0.00f, 0.30f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, size, 2f, 0.00f, 0.00f, 0.00f, 0.30f, framebufferWidth, framebufferHeight);

        if (stack != null && !stack.isEmpty()) {
            // The icon fills 87% of the slot.
            drawItemIcon(vertices, stack.item(), x + size * 0.075f, y + size * 0.065f, size * 0.87f, framebufferWidth, framebufferHeight);
            if (stack.count() > 1) {
                drawTextRight(vertices, Integer.toString(stack.count()), x + size - 5f, y + 13f, 1.35f, 0.96f, 0.98f, 1f, 0.95f, framebufferWidth, framebufferHeight);
            }
        } else {
            addRect(vertices, x + size * 0.36f, y + size * 0.36f, size * 0.28f, size * 0.28f, 0.38f, 0.45f, 0.53f, 0.13f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * Draws a carried stack at the given lower-left corner on a dark backing 5 pixels larger on
     * each side, with its count just right of the icon.
     */
    private static void drawLooseStack(FloatList vertices, ItemStack stack, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        addRect(vertices, x - 5f, y - 5f, size + 10f, size + 10f, 0.01f, 0.015f, 0.02f, 0.52f, framebufferWidth, framebufferHeight);
        drawItemIcon(vertices, stack.item(), x, y, size, framebufferWidth, framebufferHeight);
        if (stack.count() > 1) {
            drawTextRight(vertices, Integer.toString(stack.count()), x + size + 8f, y + 11f, 1.4f, 0.96f, 0.98f, 1f, 0.96f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * Picks a drawing by testing type predicates and identities in order and returns after the
     * first match. An item that matches an earlier test never reaches isBlockItem, which draws a
     * generic cube, and anything matching none gets a flat colour swatch. Null and empty items
     * draw nothing.
     */
    private static void drawItemIcon(FloatList vertices, ItemType item, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        if (item == null || item.isEmpty()) {
            return;
        }
        if (item.isPickTool()) {
            drawPickIcon(vertices, item, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isSwordTool()) {
            drawSwordIcon(vertices, item, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isBow()) {
            drawBowIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isArrow()) {
            drawArrowIcon(vertices, item, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isFeather()) {
            drawFeatherIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isLadder()) {
            drawLadderIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isFlower()) {
            drawFlowerIcon(vertices, item, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.CHEST) {
            drawChestIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isMagicDust()) {
            drawMagicDustIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        // Empty and water buckets share one map; only the interior colours differ.
        if (item.isBucket()) {
            drawBucketIcon(vertices, item.isWaterBucket(), x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isIronIngot()) {
            drawIronIngotIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        // Coal and raw iron share one dispatcher that picks between them.
        if (item.isCoal() || item.isRawIron()) {
            drawResourceChunkIcon(vertices, item, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        // Raw and cooked meat share one map with different palettes.
        if (item.isRawMeat() || item.isCookedMeat()) {
            drawMeatIcon(vertices, item.isCookedMeat(), x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isCampfire()) {
            drawCampfireIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.WORKBENCH) {
            drawWorkbenchIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.COCONUT) {
            drawCoconutIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.GLASS) {
            drawGlassIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.WINDOW) {
            drawWindowIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.STICK) {
            drawStickIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.WOOD) {
            drawWoodIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.STONE) {
            drawStoneIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item == ItemType.IRON_ORE) {
            drawIronOreIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isBlockItem()) {
            drawBlockCubeIcon(vertices, item.block(), x, y, size, framebufferWidth, framebufferHeight);
            return;
        }

        // Fallback: flat swatch in the item's icon color with a darker band and a light highlight.
        addRect(vertices, x, y, size, size, item.iconRed(), item.iconGreen(), item.iconBlue(), 0.95f, framebufferWidth, framebufferHeight);
        // Darker band along the bottom 22% at 55% of the base colour.
        addRect(vertices, x, y, size, size * 0.22f, item.iconRed() * 0.55f, item.iconGreen() * 0.55f, item.iconBlue() * 0.55f, 0.42f, framebufferWidth, framebufferHeight);
        // Faint white highlight along the top 22%.
        addRect(vertices, x, y + size * 0.78f, size, size * 0.22f, 1f, 1f, 1f, 0.12f, framebufferWidth, framebufferHeight);
    }

    /**
     * 12x12 map for drawStickIcon: 'D', 'M' and 'L' select dark, mid and light wood tones, and
     * spaces stay empty.
     */
    private static final String[] STICK_ICON = {
            "          D ",
            "        DDLD",
            "       DMLD ",
            "      DMLD  ",
            "     DMLD   ",
            "    DMLD    ",
            "   DMLD     ",
            "  DMLD      ",
            " DMLD       ",
            "DMLD        ",
            "DMD         ",
            " D          "
    };

    /**
     * Any character without a colour case returns false and leaves its cell empty.
     */
    private static void drawStickIcon(FloatList vertices, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        drawPixelArtIcon(vertices, STICK_ICON, x, y, size, (token, color) -> switch (token) {
            case 'L' -> { setIconColor(color, 0.78f, 0.49f, 0.21f); yield true; }
            case 'M' -> { setIconColor(color, 0.50f, 0.28f, 0.11f); yield true; }
            case 'D' -> { setIconColor(color, 0.24f, 0.12f, 0.045f); yield true; }
            default -> false;
        }, framebufferWidth, framebufferHeight);
    }

    /**
     * The 14 columns set the cell size (size / 14), so the 12 rows are centered with one cell of
     * space above and below.
     */
    private static final String[] WOOD_ICON = {
            "              ",
            "  DDDDDDDDDD  ",
            " DHHHHHHDEEED ",
            "DLLHLLLLDERRED",
            "DLLDHHLLDRCCRD",
            "DLLDLLLLDRCCRD",
            "DLLDHHLLDERRED",
            "DLLLLLLLDEEEED",
            " DMMMMMMDEEED ",
            "  DDDDDDDDDD  ",
            "              ",
            "              "
    };

    /**
     * Seven brown tones, from the darkest 'D' to the lightest 'E'.
     */
    private static void drawWoodIcon(FloatList vertices, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        drawPixelArtIcon(vertices, WOOD_ICON, x, y, size, (token, color) -> switch (token) {
            case 'H' -> { setIconColor(color, 0.47f, 0.31f, 0.155f); yield true; }
            case 'L' -> { setIconColor(color, 0.38f, 0.24f, 0.11f); yield true; }
            case 'M' -> { setIconColor(color, 0.28f, 0.16f, 0.065f); yield true; }
            case 'R' -> { setIconColor(color, 0.44f, 0.29f, 0.13f); yield true; }
            case 'C' -> { setIconColor(color, 0.33f, 0.20f, 0.085f); yield true; }
            case 'E' -> { setIconColor(color, 0.60f, 0.435f, 0.235f); yield true; }
            case 'D' -> { setIconColor(color, 0.225f, 0.13f, 0.05f); yield true; }
            default -> false;
        }, framebufferWidth, framebufferHeight);
    }

    /**
     * Six grey tones; 'O' is the darkest and 'H' the brightest.
     */
    private static final String[] STONE_ICON = {
            "            ",
            "      OO    ",
            "   OOLLOO   ",
            "  OLLMMMDO  ",
            " OLLMMMMDDO ",
            " OMMHMMVDDO ",
            " OMMMMVVDDO ",
            "  OMMMDDDO  ",
            "   ODDDDO   ",
            "    OOOO    ",
            "            ",
            "            "
    };

    private static void drawStoneIcon(FloatList vertices, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        drawPixelArtIcon(vertices, STONE_ICON, x, y, size, (token, color) -> switch (token) {
            case 'L' -> { setIconColor(color, 0.529f, 0.549f, 0.518f); yield true; }
            case 'M' -> { setIconColor(color, 0.392f, 0.412f, 0.388f); yield true; }
            case 'H' -> { setIconColor(color, 0.651f, 0.659f, 0.620f); yield true; }
            case 'D' -> { setIconColor(color, 0.282f, 0.298f, 0.290f); yield true; }
            case 'V' -> { setIconColor(color, 0.239f, 0.259f, 0.259f); yield true; }
            case 'O' -> { setIconColor(color, 0.180f, 0.192f, 0.192f); yield true; }
            default -> false;
        }, framebufferWidth, framebufferHeight);
    }

    /**
     * Draws an isometric cube from three quads, using BlockColors with the same constant arguments
     * every time, so all icons of one block look alike. The top face uses the lookup with the
     * final flag true and the sides the one with false.
     */
    private static void drawBlockCubeIcon(FloatList vertices, ElroLia.Block block, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        float[] top = new float[3];
        float[] side = new float[3];
        BlockColors.colorFor(block, 5, 12, 9, true, top);
        BlockColors.colorFor(block, 5, 12, 9, false, side);
        // Outline points: apex at 95% of the size, outer corners at 72% and 28%, front center at
        // 50% where the top meets the sides and at 6% at the bottom.
        float cx = x + size * 0.50f;
        float topY = y + size * 0.95f;
        float midTopY = y + size * 0.72f;
        float midBottomY = y + size * 0.50f;
        float bottomY = y + size * 0.28f;
        float lowY = y + size * 0.06f;
        float leftX = x + size * 0.09f;
        float rightX = x + size * 0.91f;

        // Isometric cube: top face, then the lighter right face and the darker left face.
        addIconQuad(vertices, cx, topY, rightX, midTopY, cx, midBottomY, leftX, midTopY, top[0], top[1], top[2], 0.99f, framebufferWidth, framebufferHeight);
        // The right face uses the side colour times 0.82 and the left face the side colour times
        // 0.60.
        addIconQuad(vertices, cx, midBottomY, rightX, midTopY, rightX, bottomY, cx, lowY, side[0] * 0.82f, side[1] * 0.82f, side[2] * 0.82f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, leftX, midTopY, cx, midBottomY, cx, lowY, leftX, bottomY, side[0] * 0.60f, side[1] * 0.60f, side[2] * 0.60f, 0.99f, framebufferWidth, framebufferHeight);
    }

    /**
     * Draws the iron ore block cube, then six small four-cornered flecks in the native iron
     * highlight, light and rust tones over its faces.
     */
    private static void drawIronOreIcon(FloatList vertices, float x, float y, float size,
            int framebufferWidth, int framebufferHeight) {
        drawBlockCubeIcon(vertices, ElroLia.Block.IRON_ORE, x, y, size, framebufferWidth, framebufferHeight);

        addIconQuad(vertices, x + size * 0.37f, y + size * 0.83f, x + size * 0.44f, y + size * 0.79f,
                x + size * 0.37f, y + size * 0.75f, x + size * 0.30f, y + size * 0.79f,
                IRON_NATIVE_LIGHT[0], IRON_NATIVE_LIGHT[1], IRON_NATIVE_LIGHT[2], 0.99f,
                framebufferWidth, framebufferHeight);
        addIconQuad(vertices, x + size * 0.56f, y + size * 0.89f, x + size * 0.61f, y + size * 0.86f,
                x + size * 0.56f, y + size * 0.83f, x + size * 0.51f, y + size * 0.86f,
                IRON_NATIVE_HIGHLIGHT[0], IRON_NATIVE_HIGHLIGHT[1], IRON_NATIVE_HIGHLIGHT[2], 0.99f,
                framebufferWidth, framebufferHeight);

        addIconQuad(vertices, x + size * 0.59f, y + size * 0.75f, x + size * 0.67f, y + size * 0.71f,
                x + size * 0.59f, y + size * 0.66f, x + size * 0.51f, y + size * 0.70f,
                IRON_NATIVE_RUST[0], IRON_NATIVE_RUST[1], IRON_NATIVE_RUST[2], 0.99f,
                framebufferWidth, framebufferHeight);

        addIconQuad(vertices, x + size * 0.64f, y + size * 0.53f, x + size * 0.73f, y + size * 0.58f,
                x + size * 0.73f, y + size * 0.47f, x + size * 0.64f, y + size * 0.42f,
                IRON_NATIVE_LIGHT[0], IRON_NATIVE_LIGHT[1], IRON_NATIVE_LIGHT[2], 0.99f,
                framebufferWidth, framebufferHeight);
        addIconQuad(vertices, x + size * 0.78f, y + size * 0.42f, x + size * 0.87f, y + size * 0.47f,
                x + size * 0.87f, y + size * 0.36f, x + size * 0.78f, y + size * 0.31f,
                IRON_NATIVE_RUST[0], IRON_NATIVE_RUST[1], IRON_NATIVE_RUST[2], 0.99f,
                framebufferWidth, framebufferHeight);
        addIconQuad(vertices, x + size * 0.20f, y + size * 0.48f, x + size * 0.29f, y + size * 0.43f,
                x + size * 0.29f, y + size * 0.32f, x + size * 0.20f, y + size * 0.37f,
                IRON_NATIVE_LIGHT[0], IRON_NATIVE_LIGHT[1], IRON_NATIVE_LIGHT[2], 0.99f,
                framebufferWidth, framebufferHeight);
    }

    // Emits the quad a-b-c-d as the two triangles (a, b, c) and (a, c, d).
    private static void addIconQuad(FloatList vertices, float ax, float ay, float bx, float by, float cx, float cy,
                                    float dx, float dy, float r, float g, float b, float a,
                                    int framebufferWidth, int framebufferHeight) {
        // Corners are converted to normalized device coordinates first; a, b, c and d must follow
        // the outline in order, in either direction, or the two triangles overlap instead of
        // covering the quad.
        float a0x = toNdcX(ax, framebufferWidth);
        float a0y = toNdcY(ay, framebufferHeight);
        float b0x = toNdcX(bx, framebufferWidth);
        float b0y = toNdcY(by, framebufferHeight);
        float c0x = toNdcX(cx, framebufferWidth);
        float c0y = toNdcY(cy, framebufferHeight);
        float d0x = toNdcX(dx, framebufferWidth);
        float d0y = toNdcY(dy, framebufferHeight);

        addVertex(vertices, a0x, a0y, r, g, b, a);
        addVertex(vertices, b0x, b0y, r, g, b, a);
        addVertex(vertices, c0x, c0y, r, g, b, a);

        addVertex(vertices, a0x, a0y, r, g, b, a);
        addVertex(vertices, c0x, c0y, r, g, b, a);
        addVertex(vertices, d0x, d0y, r, g, b, a);
    }

    /**
     * Shared palettes: the NATIVE tones serve raw iron and the ore flecks, and the STEEL tones
     * serve ingots, buckets, the iron pick and the iron sword.
     */
    private static final float[] IRON_NATIVE_HIGHLIGHT = {0.940f, 0.730f, 0.510f};
    private static final float[] IRON_NATIVE_LIGHT = {0.820f, 0.580f, 0.380f};
    private static final float[] IRON_NATIVE_RUST = {0.620f, 0.380f, 0.240f};
    private static final float[] IRON_NATIVE_SHADOW = {0.460f, 0.270f, 0.160f};
    private static final float[] IRON_NATIVE_OUTLINE = {0.270f, 0.170f, 0.110f};
    private static final float[] IRON_NATIVE_FISSURE = {0.340f, 0.200f, 0.120f};
    private static final float[] IRON_STEEL_GLINT = {0.970f, 0.990f, 1.000f};
    private static final float[] IRON_STEEL_LIGHT = {0.800f, 0.850f, 0.920f};
    private static final float[] IRON_STEEL_MID = {0.620f, 0.680f, 0.760f};
    private static final float[] IRON_STEEL_SHADOW = {0.430f, 0.480f, 0.570f};
    private static final float[] IRON_STEEL_OUTLINE = {0.250f, 0.290f, 0.360f};
    private static final float[] IRON_STEEL_RECESS = {0.340f, 0.390f, 0.470f};

    /**
     * 'W' and 'B' are the interior cells that drawBucketIcon colours blue for water or grey when
     * empty; the other letters take steel tones.
     */
    private static final String[] BUCKET_ICON = {
            "   OOOOOO   ",
            "  OS    SO  ",
            " OS      SO ",
            " OS      SO ",
            "  OLLLLLDO  ",
            "  OWWWWWDO  ",
            "  OBBBBBDO  ",
            "   OBBBDO   ",
            "   OMMDDO   ",
            "    ODDO    ",
            "     OO     ",
            "            "
    };

    private static void drawBucketIcon(FloatList vertices, boolean water, float x, float y, float size,
            int framebufferWidth, int framebufferHeight) {
        drawPixelArtIcon(vertices, BUCKET_ICON, x, y, size, (token, color) -> switch (token) {
            case 'O' -> { setIconColor(color, IRON_STEEL_OUTLINE); yield true; }
            case 'S' -> { setIconColor(color, IRON_STEEL_GLINT); yield true; }
            case 'L' -> { setIconColor(color, IRON_STEEL_LIGHT); yield true; }
            case 'M' -> { setIconColor(color, IRON_STEEL_MID); yield true; }
            case 'D' -> { setIconColor(color, IRON_STEEL_SHADOW); yield true; }
            case 'W' -> {
                // Only 'W' and 'B' depend on the water flag.
                if (water) {
                    setIconColor(color, 0.28f, 0.68f, 0.96f);
                } else {
                    setIconColor(color, IRON_STEEL_RECESS);
                }
                yield true;
            }
            case 'B' -> {
                if (water) {
                    setIconColor(color, 0.10f, 0.43f, 0.82f);
                } else {
                    setIconColor(color, 0.27f, 0.31f, 0.38f);
                }
                yield true;
            }
            default -> false;
        }, framebufferWidth, framebufferHeight);
    }

    /**
     * 'H', 'L' and 'h' are cells tinted from the item's icon colour (steel for the iron pick); 'S'
     * and 's' use fixed brown tones.
     */
    private static final String[] PICK_ICON = {
        "  LLLLLL    ",
        " LHHHHHHLh  ",
        " Hh    hHHh ",
        " h   S  hHH ",
        "    SS   hHh",
        "   SS     hh",
        "   SS       ",
        "  SS        ",
        "  SS        ",
        " SS         ",
        " Ss         ",
        "s           "
    };

    /**
     * Map for drawIronIngotIcon in steel tones; three blank rows at top and bottom keep the shape
     * in the middle of the square.
     */
    private static final String[] IRON_INGOT_ICON = {
        "            ",
        "            ",
        "            ",
        "     OOOOO  ",
        "   OHHHLLMO ",
        " OHHLLMMMMO ",
        " OLLMSSDDDO ",
        "  OMMDDDDO  ",
        "   OOOOOO   ",
        "            ",
        "            ",
        "            "
    };

    /**
     * Map for drawRawIronIcon in native iron tones; 'V' cells take the fissure colour.
     */
    private static final String[] RAW_IRON_ICON = {
        "            ",
        "     OOO    ",
        "   OOHLOO   ",
        "  OHHLLMOO  ",
        " OLLLMMMDDO ",
        " OLLMVMMDDO ",
        " OMMVVMMDDO ",
        "  OMMMDDDO  ",
        "   ODDDDO   ",
        "    OOO     ",
        "            ",
        "            "
    };

    /**
     * Coal draws as overlapping circles; every other item routed here gets the raw iron map.
     */
    private static void drawResourceChunkIcon(FloatList vertices, ItemType item, float x, float y, float size,
                                              int framebufferWidth, int framebufferHeight) {
        if (item.isCoal()) {
            drawRawCoalIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        drawRawIronIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
    }

    // The color callbacks fill rgb for a pixel-art character and return false for empty cells.
    private static void drawRawIronIcon(FloatList vertices, float x, float y, float size,
                                        int framebufferWidth, int framebufferHeight) {
        // Only the default branch returns false, so every listed letter breaks out of the switch
        // to the final return true.
        drawPixelArtIcon(vertices, RAW_IRON_ICON, x, y, size, (pixel, rgb) -> {
            switch (pixel) {
                case 'D':
                    setIconColor(rgb, IRON_NATIVE_SHADOW);
                    break;
                case 'H':
                    setIconColor(rgb, IRON_NATIVE_HIGHLIGHT);
                    break;
                case 'L':
                    setIconColor(rgb, IRON_NATIVE_LIGHT);
                    break;
                case 'M':
                    setIconColor(rgb, IRON_NATIVE_RUST);
                    break;
                case 'O':
                    setIconColor(rgb, IRON_NATIVE_OUTLINE);
                    break;
                case 'V':
                    setIconColor(rgb, IRON_NATIVE_FISSURE);
                    break;
                default:
                    return false;
            }
            return true;
        }, framebufferWidth, framebufferHeight);
    }

    private static void drawIronIngotIcon(FloatList vertices, float x, float y, float size,
                                          int framebufferWidth, int framebufferHeight) {
        // Same letter scheme as raw iron but in steel tones, with 'S' taking the recess colour.
        drawPixelArtIcon(vertices, IRON_INGOT_ICON, x, y, size, (pixel, rgb) -> {
            switch (pixel) {
                case 'D':
                    setIconColor(rgb, IRON_STEEL_SHADOW);
                    break;
                case 'H':
                    setIconColor(rgb, IRON_STEEL_GLINT);
                    break;
                case 'L':
                    setIconColor(rgb, IRON_STEEL_LIGHT);
                    break;
                case 'M':
                    setIconColor(rgb, IRON_STEEL_MID);
                    break;
                case 'O':
                    setIconColor(rgb, IRON_STEEL_OUTLINE);
                    break;
                case 'S':
                    setIconColor(rgb, IRON_STEEL_RECESS);
                    break;
                default:
                    return false;
            }
            return true;
        }, framebufferWidth, framebufferHeight);
    }

    /**
     * Five filled circles, later ones over earlier ones: a large body, two darker lobes, then two
     * lighter spots.
     */
    private static void drawRawCoalIcon(FloatList vertices, float x, float y, float size,
                                        int framebufferWidth, int framebufferHeight) {
        addCircle(vertices, x + size * 0.50f, y + size * 0.50f, size * 0.325f, 24,
            0.31f, 0.295f, 0.26f, 0.98f, framebufferWidth, framebufferHeight);
        addCircle(vertices, x + size * 0.34f, y + size * 0.55f, size * 0.175f, 18,
            0.215f, 0.205f, 0.18f, 0.92f, framebufferWidth, framebufferHeight);
        addCircle(vertices, x + size * 0.62f, y + size * 0.41f, size * 0.165f, 18,
            0.235f, 0.225f, 0.198f, 0.90f, framebufferWidth, framebufferHeight);
        addCircle(vertices, x + size * 0.57f, y + size * 0.63f, size * 0.105f, 16,
            0.52f, 0.485f, 0.385f, 0.72f, framebufferWidth, framebufferHeight);
        addCircle(vertices, x + size * 0.43f, y + size * 0.41f, size * 0.06f, 14,
            0.44f, 0.41f, 0.33f, 0.58f, framebufferWidth, framebufferHeight);
    }

    /**
     * Head tones scale the item's icon colour: 'H' and 'L' by 1.18, with setIconColor capping each
     * channel at 1, and 'h' by 0.72. Only the iron pick swaps these for steel palette colours.
     */
    private static void drawPickIcon(FloatList vertices, ItemType item, float x, float y, float size,
                                     int framebufferWidth, int framebufferHeight) {
        float headR = item.iconRed();
        float headG = item.iconGreen();
        float headB = item.iconBlue();
        boolean iron = item == ItemType.IRON_PICK;
        drawPixelArtIcon(vertices, PICK_ICON, x, y, size, (pixel, rgb) -> {
            switch (pixel) {
                case 'H':
                    if (iron) {
                        setIconColor(rgb, IRON_STEEL_LIGHT);
                        break;
                    }
                    setIconColor(rgb, headR * 1.18f, headG * 1.18f, headB * 1.18f);
                    break;
                case 'L':
                    if (iron) {
                        setIconColor(rgb, IRON_STEEL_GLINT);
                        break;
                    }
                    setIconColor(rgb, headR * 1.18f, headG * 1.18f, headB * 1.18f);
                    break;
                case 'S':
                    setIconColor(rgb, 0.48f, 0.29f, 0.12f);
                    break;
                case 'h':
                    if (iron) {
                        setIconColor(rgb, IRON_STEEL_SHADOW);
                        break;
                    }
                    setIconColor(rgb, headR * 0.72f, headG * 0.72f, headB * 0.72f);
                    break;
                case 's':
                    setIconColor(rgb, 0.33f, 0.2f, 0.08f);
                    break;
                default:
                    return false;
            }
            return true;
        }, framebufferWidth, framebufferHeight);
    }

    private static void drawSwordIcon(FloatList vertices, ItemType item, float x, float y, float size,
                                      int framebufferWidth, int framebufferHeight) {
        // The iron sword gets steel colours and dark outlines; the wood sword gets browns; any
        // other sword falls back to grey.
        boolean ironSword = item == ItemType.IRON_SWORD;
        float bladeR;
        float bladeG;
        float bladeB;
        float edgeR;
        float edgeG;
        float edgeB;
        if (item == ItemType.WOOD_SWORD) {
            bladeR = 0.66f;
            bladeG = 0.44f;
            bladeB = 0.19f;
            edgeR = 0.82f;
            edgeG = 0.60f;
            edgeB = 0.30f;
        } else if (ironSword) {
            bladeR = IRON_STEEL_MID[0];
            bladeG = IRON_STEEL_MID[1];
            bladeB = IRON_STEEL_MID[2];
            edgeR = IRON_STEEL_GLINT[0];
            edgeG = IRON_STEEL_GLINT[1];
            edgeB = IRON_STEEL_GLINT[2];
        } else {
            bladeR = 0.64f;
            bladeG = 0.64f;
            bladeB = 0.60f;
            edgeR = 0.88f;
            edgeG = 0.88f;
            edgeB = 0.84f;
        }

        // Outlines are drawn first and wider, so the blade drawn over them keeps a dark rim.
        if (ironSword) {
            addLineRect(vertices,
                x + size * 0.42f, y + size * 0.42f,
                x + size * 0.86f, y + size * 0.86f,
                size * 0.155f, IRON_STEEL_OUTLINE[0], IRON_STEEL_OUTLINE[1], IRON_STEEL_OUTLINE[2], 0.99f,
                framebufferWidth, framebufferHeight);
            addLineRect(vertices,
                x + size * 0.43f, y + size * 0.43f,
                x + size * 0.85f, y + size * 0.85f,
                size * 0.105f, bladeR, bladeG, bladeB, 0.99f, framebufferWidth, framebufferHeight);
            addLineRect(vertices,
                x + size * 0.47f, y + size * 0.49f,
                x + size * 0.87f, y + size * 0.89f,
                size * 0.035f, edgeR, edgeG, edgeB, 0.98f, framebufferWidth, framebufferHeight);
            // Small glint square at the blade tip.
            addRect(vertices, x + size * 0.84f, y + size * 0.85f, size * 0.075f, size * 0.075f,
                edgeR, edgeG, edgeB, 0.98f, framebufferWidth, framebufferHeight);
        } else {
            addLineRect(vertices,
                x + size * 0.43f, y + size * 0.43f,
                x + size * 0.85f, y + size * 0.85f,
                size * 0.12f, bladeR, bladeG, bladeB, 0.97f, framebufferWidth, framebufferHeight);
            addLineRect(vertices,
                x + size * 0.46f, y + size * 0.48f,
                x + size * 0.86f, y + size * 0.88f,
                size * 0.042f, edgeR, edgeG, edgeB, 0.92f, framebufferWidth, framebufferHeight);
        }

        // Crossguard across the diagonal, with an outline under it only for the iron sword.
        if (ironSword) {
            addLineRect(vertices,
                x + size * 0.30f, y + size * 0.51f,
                x + size * 0.53f, y + size * 0.28f,
                size * 0.115f, IRON_STEEL_OUTLINE[0], IRON_STEEL_OUTLINE[1], IRON_STEEL_OUTLINE[2], 0.99f,
                framebufferWidth, framebufferHeight);
            addLineRect(vertices,
                x + size * 0.30f, y + size * 0.51f,
                x + size * 0.53f, y + size * 0.28f,
                size * 0.072f, IRON_STEEL_LIGHT[0], IRON_STEEL_LIGHT[1], IRON_STEEL_LIGHT[2], 0.99f,
                framebufferWidth, framebufferHeight);
        } else {
            addLineRect(vertices,
                x + size * 0.30f, y + size * 0.51f,
                x + size * 0.53f, y + size * 0.28f,
                size * 0.085f, 0.52f, 0.52f, 0.56f, 0.98f, framebufferWidth, framebufferHeight);
        }
        // Grip from the guard down to 18% of the size.
        addLineRect(vertices,
            x + size * 0.38f, y + size * 0.38f,
            x + size * 0.18f, y + size * 0.18f,
            size * 0.125f, 0.46f, 0.30f, 0.14f, 0.98f, framebufferWidth, framebufferHeight);

        // Wraps are short strokes across the grip at 23%, 29% and 35% along the diagonal.
        for (int wrap = 0; wrap < 3; wrap++) {
            float t = 0.23f + wrap * 0.06f;
            addLineRect(vertices,
                x + size * (t - 0.04f), y + size * (t + 0.04f),
                x + size * (t + 0.04f), y + size * (t - 0.04f),
                size * 0.018f, 0.26f, 0.16f, 0.07f, 0.90f, framebufferWidth, framebufferHeight);
        }

        // Round pommel at the lower-left end, outlined only for the iron sword.
        if (ironSword) {
            addCircle(vertices, x + size * 0.155f, y + size * 0.155f, size * 0.095f, 14,
                IRON_STEEL_OUTLINE[0], IRON_STEEL_OUTLINE[1], IRON_STEEL_OUTLINE[2], 0.99f,
                framebufferWidth, framebufferHeight);
            addCircle(vertices, x + size * 0.155f, y + size * 0.155f, size * 0.061f, 14,
                IRON_STEEL_MID[0], IRON_STEEL_MID[1], IRON_STEEL_MID[2], 0.99f,
                framebufferWidth, framebufferHeight);
        } else {
            addCircle(vertices, x + size * 0.155f, y + size * 0.155f, size * 0.085f, 14,
                0.55f, 0.55f, 0.60f, 0.98f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * A three-tier pile that narrows and brightens upward, plus three small sparkle squares above
     * it.
     */
    private static void drawMagicDustIcon(FloatList vertices, float x, float y, float size,
                                          int framebufferWidth, int framebufferHeight) {
        addRect(vertices, x + size * 0.24f, y + size * 0.12f, size * 0.52f, size * 0.16f,
            0.36f, 0.66f, 0.88f, 0.95f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size * 0.34f, y + size * 0.24f, size * 0.32f, size * 0.14f,
            0.55f, 0.85f, 1.00f, 0.96f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size * 0.43f, y + size * 0.36f, size * 0.14f, size * 0.10f,
            0.80f, 0.96f, 1.00f, 0.97f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size * 0.26f, y + size * 0.58f, size * 0.07f, size * 0.07f,
            0.85f, 0.98f, 1.00f, 0.95f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size * 0.62f, y + size * 0.70f, size * 0.09f, size * 0.09f,
            0.70f, 0.94f, 1.00f, 0.95f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size * 0.46f, y + size * 0.80f, size * 0.06f, size * 0.06f,
            0.92f, 1.00f, 1.00f, 0.92f, framebufferWidth, framebufferHeight);
    }

    /**
     * Isometric chest from five quads, each in its own brown shade: the lower body's right and
     * left faces, the lid's right and left faces, and the lid top. Band and plank lines and a gold
     * clasp on the right front face follow.
     */
    private static void drawChestIcon(FloatList vertices, float x, float y, float size,
                                      int framebufferWidth, int framebufferHeight) {
        float cx = x + size * 0.50f;
        float topY = y + size * 0.88f;
        float lidSideY = y + size * 0.71f;
        float lidFrontY = y + size * 0.54f;
        float bandSideY = y + size * 0.61f;
        float bandFrontY = y + size * 0.44f;
        float lowerY = y + size * 0.19f;
        float botY = y + size * 0.03f;
        float lx = x + size * 0.05f;
        float rx = x + size * 0.95f;

        // Body faces come first and the lid top last, so later quads cover shared edges.
        addIconQuad(vertices, cx, bandFrontY, rx, bandSideY, rx, lowerY, cx, botY,
            0.52f, 0.34f, 0.15f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, lx, bandSideY, cx, bandFrontY, cx, botY, lx, lowerY,
            0.41f, 0.25f, 0.10f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, cx, lidFrontY, rx, lidSideY, rx, bandSideY, cx, bandFrontY,
            0.58f, 0.39f, 0.17f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, lx, lidSideY, cx, lidFrontY, cx, bandFrontY, lx, bandSideY,
            0.47f, 0.29f, 0.11f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, cx, topY, rx, lidSideY, cx, lidFrontY, lx, lidSideY,
            0.67f, 0.47f, 0.21f, 0.99f, framebufferWidth, framebufferHeight);

        float bandThickness = size * 0.028f;
        // Dark band lines along the seam between lid and body.
        addIconLine(vertices, lx, bandSideY, cx, bandFrontY, bandThickness,
            0.28f, 0.17f, 0.06f, 0.95f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, cx, bandFrontY, rx, bandSideY, bandThickness,
            0.28f, 0.17f, 0.06f, 0.95f, framebufferWidth, framebufferHeight);
        float plankCenterY = botY + (bandFrontY - botY) * 0.47f;
        float plankSideY = lowerY + (bandSideY - lowerY) * 0.47f;
        addIconLine(vertices, lx, plankSideY, cx, plankCenterY, size * 0.010f,
            0.31f, 0.19f, 0.07f, 0.52f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, cx, plankCenterY, rx, plankSideY, size * 0.010f,
            0.31f, 0.19f, 0.07f, 0.52f, framebufferWidth, framebufferHeight);

        // The clasp is centered on the right face's midpoint along the band line, as a dark plate,
        // gold body and bright highlight.
        float claspCenterX = (cx + rx) * 0.5f;
        float claspBandY = (bandFrontY + bandSideY) * 0.5f;
        addRect(vertices, claspCenterX - size * 0.080f, claspBandY - size * 0.160f, size * 0.160f, size * 0.210f,
            0.22f, 0.14f, 0.05f, 0.98f, framebufferWidth, framebufferHeight);
        addRect(vertices, claspCenterX - size * 0.052f, claspBandY - size * 0.140f, size * 0.104f, size * 0.170f,
            0.87f, 0.72f, 0.28f, 0.99f, framebufferWidth, framebufferHeight);
        addRect(vertices, claspCenterX - size * 0.034f, claspBandY - size * 0.010f, size * 0.068f, size * 0.027f,
            1.00f, 0.88f, 0.43f, 0.92f, framebufferWidth, framebufferHeight);
    }

    /**
     * Stem and leaf lines, then four petal squares around a head at 72% of the height with a
     * center square on top. Petal and center colours come from FlowerGeometry for the item's
     * block.
     */
    private static void drawFlowerIcon(FloatList vertices, ItemType item, float x, float y, float size,
                                       int framebufferWidth, int framebufferHeight) {
        float[] petal = FlowerGeometry.petalColor(item.block());
        float[] center = FlowerGeometry.centerColor(item.block());
        float[] stem = FlowerGeometry.STEM_COLOR;
        float[] leaf = FlowerGeometry.LEAF_COLOR;
        addLineRect(vertices,
            x + size * 0.50f, y + size * 0.10f,
            x + size * 0.50f, y + size * 0.56f,
            size * 0.070f, stem[0], stem[1], stem[2], 0.97f,
            framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.50f, y + size * 0.28f,
            x + size * 0.66f, y + size * 0.38f,
            size * 0.060f, leaf[0], leaf[1], leaf[2], 0.92f,
            framebufferWidth, framebufferHeight);

        float headX = x + size * 0.50f;
        float headY = y + size * 0.72f;
        // Each petal is 27% of the size square and offset 11.5% from the head center.
        float petalHalf = size * 0.135f;
        float petalOffset = size * 0.115f;
        addRect(vertices, headX - petalHalf, headY - petalHalf - petalOffset,
            petalHalf * 2.0f, petalHalf * 2.0f, petal[0], petal[1], petal[2], 0.96f,
            framebufferWidth, framebufferHeight);
        addRect(vertices, headX - petalHalf, headY - petalHalf + petalOffset,
            petalHalf * 2.0f, petalHalf * 2.0f, petal[0], petal[1], petal[2], 0.96f,
            framebufferWidth, framebufferHeight);
        addRect(vertices, headX - petalHalf - petalOffset, headY - petalHalf,
            petalHalf * 2.0f, petalHalf * 2.0f, petal[0], petal[1], petal[2], 0.96f,
            framebufferWidth, framebufferHeight);
        addRect(vertices, headX - petalHalf + petalOffset, headY - petalHalf,
            petalHalf * 2.0f, petalHalf * 2.0f, petal[0], petal[1], petal[2], 0.96f,
            framebufferWidth, framebufferHeight);
        float centerHalf = size * 0.085f;
        addRect(vertices, headX - centerHalf, headY - centerHalf,
            centerHalf * 2.0f, centerHalf * 2.0f, center[0], center[1], center[2], 0.98f,
            framebufferWidth, framebufferHeight);
    }

    private static void drawLadderIcon(FloatList vertices, float x, float y, float size,
                                       int framebufferWidth, int framebufferHeight) {
        // Two vertical rails, then three rungs at 31%, 52% and 73% of the height.
        float rail = size * 0.10f;
        addLineRect(vertices,
            x + size * 0.25f, y + size * 0.16f,
            x + size * 0.25f, y + size * 0.86f,
            rail, 0.44f, 0.25f, 0.10f, 0.98f, framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.74f, y + size * 0.16f,
            x + size * 0.74f, y + size * 0.86f,
            rail, 0.44f, 0.25f, 0.10f, 0.98f, framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.25f, y + size * 0.31f,
            x + size * 0.74f, y + size * 0.31f,
            size * 0.095f, 0.68f, 0.43f, 0.18f, 0.96f, framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.25f, y + size * 0.52f,
            x + size * 0.74f, y + size * 0.52f,
            size * 0.095f, 0.68f, 0.43f, 0.18f, 0.96f, framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.25f, y + size * 0.73f,
            x + size * 0.74f, y + size * 0.73f,
            size * 0.095f, 0.68f, 0.43f, 0.18f, 0.96f, framebufferWidth, framebufferHeight);
    }

    /**
     * Two thick limbs meeting at the grip on the left, a thin string up the right side and a shaft
     * across the middle.
     */
    private static void drawBowIcon(FloatList vertices, float x, float y, float size,
                                    int framebufferWidth, int framebufferHeight) {
        addLineRect(vertices,
            x + size * 0.56f, y + size * 0.13f,
            x + size * 0.36f, y + size * 0.49f,
            size * 0.150f, 0.48f, 0.29f, 0.12f, 0.98f, framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.36f, y + size * 0.49f,
            x + size * 0.56f, y + size * 0.87f,
            size * 0.150f, 0.48f, 0.29f, 0.12f, 0.98f, framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.56f, y + size * 0.13f,
            x + size * 0.56f, y + size * 0.87f,
            size * 0.035f, 0.82f, 0.78f, 0.66f, 0.92f, framebufferWidth, framebufferHeight);
        addLineRect(vertices,
            x + size * 0.33f, y + size * 0.48f,
            x + size * 0.72f, y + size * 0.50f,
            size * 0.055f, 0.42f, 0.25f, 0.10f, 0.78f, framebufferWidth, framebufferHeight);
    }
    /**
     * Letters map to colours in drawArrowIcon; spaces stay empty.
     */
    private static final String[] ARROW_ICON = {
            "         FFf",
            "        FFFf",
            "        FFf ",
            "       SfF  ",
            "      SS f  ",
            "     SS     ",
            "    SS      ",
            "   SS       ",
            "  SS        ",
            "WWSSw       ",
            "WWWw        ",
            "wWWw        "};

    /**
     * A magical arrow first gets a wide faint blue line along its diagonal as a glow, then the
     * same map in bluer colours; a null item counts as ordinary.
     */
    private static void drawArrowIcon(FloatList vertices, ItemType item,
                                      float x, float y, float size,
                                      int framebufferWidth, int framebufferHeight) {
        boolean magical = item != null && item.isMagicalArrow();
        if (magical) {
            addLineRect(vertices, x + size * 0.17f, y + size * 0.72f,
                    x + size * 0.79f, y + size * 0.26f, size * 0.2f,
                    0.28f, 0.72f, 1.0f, 0.22f, framebufferWidth, framebufferHeight);
        }
        drawPixelArtIcon(vertices, ARROW_ICON, x, y, size, (pixel, rgb) -> {
            switch (pixel) {
                case 'F' -> setIconColor(rgb,
                        magical ? 0.78f : 0.62f,
                        magical ? 0.96f : 0.62f,
                        magical ? 1.0f : 0.58f);
                case 'W' -> setIconColor(rgb,
                        magical ? 0.80f : 0.95f,
                        magical ? 0.94f : 0.93f,
                        magical ? 1.0f : 0.80f);
                case 'S' -> setIconColor(rgb,
                        magical ? 0.25f : 0.48f,
                        magical ? 0.72f : 0.29f,
                        magical ? 1.0f : 0.12f);
                case 'w' -> setIconColor(rgb,
                        magical ? 0.55f : 0.76f,
                        magical ? 0.78f : 0.72f,
                        magical ? 0.95f : 0.58f);
                case 'f' -> setIconColor(rgb,
                        magical ? 0.46f : 0.38f,
                        magical ? 0.70f : 0.38f,
                        magical ? 0.92f : 0.35f);
                default -> {
                    return false;
                }
            }
            return true;
        }, framebufferWidth, framebufferHeight);
    }
    /**
     * Letters map to colours in drawCampfireIcon; spaces stay empty.
     */
    private static final String[] CAMPFIRE_ICON = {
            "     YY     ",
            "    YYY     ",
            "    OYYY    ",
            "   OOYYO    ",
            "   ROOOO    ",
            "    ROO     ",
            "  l  RR l   ",
            "  lL LL Ll  ",
            "   LLLLLL   ",
            "  SLLLLLLS  ",
            " SSSSSSSSSS ",
            "  SSSSSSSS  "};

    private static void drawCampfireIcon(FloatList vertices, float x, float y, float size,
                                         int framebufferWidth, int framebufferHeight) {
        drawPixelArtIcon(vertices, CAMPFIRE_ICON, x, y, size, (pixel, rgb) -> {
            switch (pixel) {
                case 'Y' -> setIconColor(rgb, 1.0f, 0.88f, 0.35f);
                case 'O' -> setIconColor(rgb, 1.0f, 0.55f, 0.15f);
                case 'R' -> setIconColor(rgb, 0.85f, 0.25f, 0.08f);
                case 'L' -> setIconColor(rgb, 0.32f, 0.20f, 0.10f);
                case 'l' -> setIconColor(rgb, 0.14f, 0.10f, 0.08f);
                case 'S' -> setIconColor(rgb, 0.50f, 0.50f, 0.47f);
                default -> {
                    return false;
                }
            }
            return true;
        }, framebufferWidth, framebufferHeight);
    }

    /**
     * Brown disc with a darker offset shade and a lighter highlight, then three small dark dots.
     */
    private static void drawCoconutIcon(FloatList vertices, float x, float y, float size,
                                        int framebufferWidth, int framebufferHeight) {
        float cx = x + size * 0.5f;
        float cy = y + size * 0.5f;
        addCircle(vertices, cx, cy, size * 0.37f, 26,
                0.44f, 0.29f, 0.15f, 0.99f, framebufferWidth, framebufferHeight);
        addCircle(vertices, cx + size * 0.05f, cy - size * 0.05f, size * 0.31f, 24,
                0.37f, 0.24f, 0.12f, 0.55f, framebufferWidth, framebufferHeight);
        addCircle(vertices, cx - size * 0.13f, cy + size * 0.14f, size * 0.15f, 16,
                0.58f, 0.43f, 0.25f, 0.55f, framebufferWidth, framebufferHeight);
        addCircle(vertices, cx - size * 0.11f, cy + size * 0.05f, size * 0.048f, 10,
                0.16f, 0.10f, 0.05f, 0.96f, framebufferWidth, framebufferHeight);
        addCircle(vertices, cx + size * 0.11f, cy + size * 0.05f, size * 0.048f, 10,
                0.16f, 0.10f, 0.05f, 0.96f, framebufferWidth, framebufferHeight);
        addCircle(vertices, cx, cy - size * 0.11f, size * 0.048f, 10,
                0.16f, 0.10f, 0.05f, 0.96f, framebufferWidth, framebufferHeight);
    }

    /**
     * Translucent isometric cube (alpha about 0.7) with pale lines around the outline and along
     * the three inner edges, and a white glint on the top face.
     */
    private static void drawGlassIcon(FloatList vertices, float x, float y, float size,
                                      int framebufferWidth, int framebufferHeight) {
        float cx = x + size * 0.5f;
        float topY = y + size * 0.90f;
        float upperY = y + size * 0.69f;
        float midY = y + size * 0.50f;
        float lowerY = y + size * 0.31f;
        float botY = y + size * 0.12f;
        float lx = x + size * 0.15f;
        float rx = x + size * 0.85f;
        addIconQuad(vertices, cx, topY, rx, upperY, cx, midY, lx, upperY,
                0.83f, 0.92f, 0.97f, 0.72f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, cx, midY, rx, upperY, rx, lowerY, cx, botY,
                0.66f, 0.80f, 0.90f, 0.68f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, lx, upperY, cx, midY, cx, botY, lx, lowerY,
                0.54f, 0.71f, 0.84f, 0.68f, framebufferWidth, framebufferHeight);
        // Outline lines are 2.8% of the size on each side of the edge, since addIconLine takes a
        // half-thickness.
        float edge = size * 0.028f;
        float er = 0.93f, eg = 0.98f, eb = 1.0f;
        addIconLine(vertices, cx, topY, rx, upperY, edge,
                er, eg, eb, 0.95f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, rx, upperY, rx, lowerY, edge,
                er, eg, eb, 0.95f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, rx, lowerY, cx, botY, edge,
                er, eg, eb, 0.95f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, cx, botY, lx, lowerY, edge,
                er, eg, eb, 0.95f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, lx, lowerY, lx, upperY, edge,
                er, eg, eb, 0.95f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, lx, upperY, cx, topY, edge,
                er, eg, eb, 0.95f, framebufferWidth, framebufferHeight);
        // Inner edges are thinner and fainter than the outline.
        addIconLine(vertices, cx, midY, rx, upperY, edge * 0.8f,
                er, eg, eb, 0.72f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, cx, midY, lx, upperY, edge * 0.8f,
                er, eg, eb, 0.72f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, cx, midY, cx, botY, edge * 0.8f,
                er, eg, eb, 0.72f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, x + size * 0.40f, y + size * 0.79f,
                x + size * 0.58f, y + size * 0.63f, size * 0.03f,
                1.0f, 1.0f, 1.0f, 0.70f, framebufferWidth, framebufferHeight);
    }

    private static void addIconLine(FloatList vertices,
                                    float ax, float ay, float bx, float by,
                                    float halfThickness,
                                    float r, float g, float b, float a,
                                    int framebufferWidth, int framebufferHeight) {
        // Unlike addLineRect, thickness here is a half-thickness: the quad extends that far on
        // each side of the segment.
        float dx = bx - ax;
        float dy = by - ay;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction and is skipped.
        if (length < 0.00001f) {
            return;
        }
        // (-dy, dx) / length is the unit normal, the direction turned 90 degrees counterclockwise.
        float px = -dy / length * halfThickness;
        float py = dx / length * halfThickness;
        addIconQuad(vertices, ax + px, ay + py, bx + px, by + py,
                bx - px, by - py, ax - px, ay - py,
                r, g, b, a, framebufferWidth, framebufferHeight);
    }

    /**
     * Four translucent panes in slightly different shades, then an opaque frame of two mullions
     * and four outer bars.
     */
    private static void drawWindowIcon(FloatList vertices, float x, float y, float size,
                                       int framebufferWidth, int framebufferHeight) {
        float x0 = x + size * 0.15f;
        float y0 = y + size * 0.13f;
        float x1 = x + size * 0.85f;
        float y1 = y + size * 0.87f;
        float midX = (x0 + x1) * 0.5f;
        float midY = (y0 + y1) * 0.5f;
        addRect(vertices, x0, midY, midX - x0, y1 - midY,
                0.82f, 0.91f, 0.96f, 0.40f, framebufferWidth, framebufferHeight);
        addRect(vertices, midX, midY, x1 - midX, y1 - midY,
                0.74f, 0.86f, 0.93f, 0.36f, framebufferWidth, framebufferHeight);
        addRect(vertices, x0, y0, midX - x0, midY - y0,
                0.71f, 0.84f, 0.92f, 0.36f, framebufferWidth, framebufferHeight);
        addRect(vertices, midX, y0, x1 - midX, midY - y0,
                0.66f, 0.81f, 0.90f, 0.34f, framebufferWidth, framebufferHeight);
        float fr = 0.90f, fg = 0.95f, fb = 0.99f;
        // The frame bars are 5.4% of the size thick.
        float frame = size * 0.054f;
        // The mullions are centred on midX and midY and are as thick as the outer frame bars.
        addRect(vertices, midX - size * 0.027f, y0, frame, y1 - y0,
                fr, fg, fb, 0.97f, framebufferWidth, framebufferHeight);
        // Horizontal mullion across the full frame width.
        addRect(vertices, x0, midY - size * 0.027f, x1 - x0, frame,
                fr, fg, fb, 0.97f, framebufferWidth, framebufferHeight);
        addRect(vertices, x0, y0, x1 - x0, frame,
                fr, fg, fb, 0.99f, framebufferWidth, framebufferHeight);
        addRect(vertices, x0, y1 - frame, x1 - x0, frame,
                fr, fg, fb, 0.99f, framebufferWidth, framebufferHeight);
        addRect(vertices, x0, y0, frame, y1 - y0,
                fr, fg, fb, 0.99f, framebufferWidth, framebufferHeight);
        addRect(vertices, x1 - frame, y0, frame, y1 - y0,
                fr, fg, fb, 0.99f, framebufferWidth, framebufferHeight);
    }

    /**
     * Isometric block whose top face gets two lines each way at thirds, splitting it into a 3x3
     * grid.
     */
    private static void drawWorkbenchIcon(FloatList vertices, float x, float y, float size,
                                          int framebufferWidth, int framebufferHeight) {
        float cx = x + size * 0.5f;
        float topY = y + size * 0.92f;
        float upperY = y + size * 0.70f;
        float midY = y + size * 0.48f;
        float lowerY = y + size * 0.26f;
        float botY = y + size * 0.07f;
        float lx = x + size * 0.11f;
        float rx = x + size * 0.89f;
        addIconQuad(vertices, cx, topY, rx, upperY, cx, midY, lx, upperY,
                0.67f, 0.50f, 0.28f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, cx, midY, rx, upperY, rx, lowerY, cx, botY,
                0.50f, 0.36f, 0.19f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, lx, upperY, cx, midY, cx, botY, lx, lowerY,
                0.39f, 0.27f, 0.14f, 0.99f, framebufferWidth, framebufferHeight);
        float gridLineHalfThickness = size * 0.013f;
        for (int gridLine = 1; gridLine <= 2; gridLine++) {
            // f is 1/3 and then 2/3; each line joins matching points on opposite edges of the top
            // diamond.
            float f = gridLine / 3.0f;
            addIconLine(vertices, lx + f * (cx - lx), upperY + f * (midY - upperY),
                    cx + f * (rx - cx), topY + f * (upperY - topY), gridLineHalfThickness,
                    0.22f, 0.14f, 0.06f, 0.9f, framebufferWidth, framebufferHeight);
            addIconLine(vertices, lx + f * (cx - lx), upperY + f * (topY - upperY),
                    cx + f * (rx - cx), midY + f * (upperY - midY), gridLineHalfThickness,
                    0.22f, 0.14f, 0.06f, 0.9f, framebufferWidth, framebufferHeight);
        }
    }
    /**
     * Used for raw and cooked meat; drawMeatIcon changes only the 'M', 'P' and 'm' colours, while
     * 'B' and 'b' keep the same light tones in both.
     */
    private static final String[] RAW_MEAT_ICON = {
            "    mMMMm   ",
            "   mMMMMMm  ",
            "  mMPPPMMMm ",
            "  MPPPPPMMm ",
            "  MPPPPPPMm ",
            "  mMPPPPMm  ",
            "   mMMMMm   ",
            "    Bmm     ",
            "   BB       ",
            "  BBb       ",
            " BBb        ",
            " Bb         "};

    private static void drawMeatIcon(FloatList vertices, boolean cooked, float x,
                                     float y, float size, int framebufferWidth,
                                     int framebufferHeight) {
        drawPixelArtIcon(vertices, RAW_MEAT_ICON, x, y, size, (pixel, rgb) -> {
            switch (pixel) {
                case 'M' -> setIconColor(rgb,
                        cooked ? 0.68f : 0.90f,
                        cooked ? 0.40f : 0.42f,
                        cooked ? 0.18f : 0.44f);
                case 'P' -> setIconColor(rgb,
                        cooked ? 0.83f : 0.97f,
                        cooked ? 0.58f : 0.63f,
                        cooked ? 0.32f : 0.62f);
                case 'm' -> setIconColor(rgb,
                        cooked ? 0.44f : 0.64f,
                        cooked ? 0.24f : 0.24f,
                        cooked ? 0.09f : 0.27f);
                case 'B' -> setIconColor(rgb, 0.94f, 0.90f, 0.82f);
                case 'b' -> setIconColor(rgb, 0.74f, 0.69f, 0.60f);
                default -> {
                    return false;
                }
            }
            return true;
        }, framebufferWidth, framebufferHeight);
    }
    /**
     * 10 columns by 11 rows, drawn by drawDrumstick with partial fill.
     */
    private static final String[] DRUMSTICK_ICON = {
            "   mmmm   ",
            "  mMMHHm  ",
            " mMMMHHHm ",
            " mMMMMHHm ",
            " mMMMMMHm ",
            " mMMMMMmm ",
            "  mMMMmm  ",
            "   mBBm   ",
            "   BBBB   ",
            "  BB  BB  ",
            "  Bb  bB  "};

    /**
     * Like drawPixelArtIcon but lit by columns for the hunger row. Example: fill 0.5 gives litCols
     * 5, so columns 0 to 4 (centers 0.5 to 4.5) are coloured and 5 to 9 dimmed.
     */
    private static void drawDrumstick(FloatList vertices, float x, float y, float size, float fill,
                                      int framebufferWidth, int framebufferHeight) {
        int rows = DRUMSTICK_ICON.length;
        int cols = DRUMSTICK_ICON[0].length();
        float pixel = size / Math.max(rows, cols);
        float artLeft = x + (size - cols * pixel) * 0.5f;
        float artBottom = y + (size - rows * pixel) * 0.5f;
        // Columns left of the fill fraction are drawn in color, the rest dimmed.
        float litCols = cols * clamp01(fill);
        float[] rgb = new float[3];
        for (int row = 0; row < rows; row++) {
            String line = DRUMSTICK_ICON[row];
            float pixelY = artBottom + (rows - 1 - row) * pixel;
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == ' ') {
                    continue;
                }
                float alpha;
                // A column counts as lit when its center is within the filled width.
                if (col + 0.5f <= litCols) {
                    // Any letter not listed, such as 'b', takes the default tan.
                    setIconColor(rgb, switch (c) {
                        case 'M' -> new float[]{0.87f, 0.55f, 0.24f};
                        case 'm' -> new float[]{0.52f, 0.28f, 0.12f};
                        case 'H' -> new float[]{0.99f, 0.79f, 0.44f};
                        case 'B' -> new float[]{0.97f, 0.93f, 0.82f};
                        default -> new float[]{0.75f, 0.69f, 0.56f};
                    });
                    alpha = 0.98f;
                } else {
                    // Unlit cells keep the outline in dark grey at 0.66 alpha.
                    setIconColor(rgb, 0.17f, 0.14f, 0.12f);
                    alpha = 0.66f;
                }
                addRect(vertices, artLeft + col * pixel, pixelY, pixel, pixel,
                        rgb[0], rgb[1], rgb[2], alpha, framebufferWidth, framebufferHeight);
            }
        }
    }
    /**
     * Fits the art into a square of the given size: cells are size / max(rows, cols) pixels and
     * the art is centered on both axes, with row 0 at the top. Example: 12x12 art in a 40-pixel
     * square gives 3.33-pixel cells and no margin.
     */
    private static void drawPixelArtIcon(FloatList vertices, String[] art,
                                         float x, float y, float size, PixelArtColors colors,
                                         int framebufferWidth, int framebufferHeight) {
        int rows = art.length;
        // The centering width comes from row 0, while each row is read to its own length.
        int cols = art[0].length();
        float pixel = size / Math.max(rows, cols);
        float artLeft = x + (size - cols * pixel) * 0.5f;
        float artBottom = y + (size - rows * pixel) * 0.5f;
        float[] rgb = new float[3];
        for (int row = 0; row < rows; row++) {
            String line = art[row];
            float pixelY = artBottom + (rows - 1 - row) * pixel;
            for (int col = 0; col < line.length(); col++) {
                // Spaces are skipped before the callback runs, so a callback never receives ' '.
                if (line.charAt(col) == ' ' || !colors.color(line.charAt(col), rgb)) {
                    continue;
                }
                addRect(vertices, artLeft + col * pixel, pixelY, pixel, pixel,
                        rgb[0], rgb[1], rgb[2], 0.98f, framebufferWidth, framebufferHeight);
            }
        }
    }

    /**
     * Caps each channel at 1 so brightened colours, such as 1.18 times a pick head, stay in range;
     * there is no lower bound.
     */
    private static void setIconColor(float[] destination, float red, float green, float blue) {
        destination[0] = Math.min(1.0f, red);
        destination[1] = Math.min(1.0f, green);
        destination[2] = Math.min(1.0f, blue);
    }

    /**
     * Copies the three values, so the palette arrays themselves are not changed.
     */
    private static void setIconColor(float[] destination, float[] color) {
        setIconColor(destination, color[0], color[1], color[2]);
    }

    /**
     * Built from thick diagonal lines: a quill at the lower left, four pairs of vanes that widen
     * and then narrow up the shaft (warm on the left, pale on the right), the spine over them and
     * a round tip.
     */
    private static void drawFeatherIcon(FloatList vertices, float x, float y, float size,
                                        int framebufferWidth, int framebufferHeight) {
        float spineR = 0.86f, spineG = 0.76f, spineB = 0.50f;
        float warmR = 0.90f, warmG = 0.86f, warmB = 0.68f;
        float paleR = 0.98f, paleG = 0.96f, paleB = 0.84f;

        addLineRect(vertices, x + size * 0.28f, y + size * 0.17f,
                x + size * 0.45f, y + size * 0.42f, size * 0.095f,
                0.74f, 0.58f, 0.34f, 0.96f, framebufferWidth, framebufferHeight);

        addLineRect(vertices, x + size * 0.42f, y + size * 0.42f,
                x + size * 0.22f, y + size * 0.52f, size * 0.105f,
                warmR * 0.92f, warmG * 0.94f, warmB * 0.95f, 0.90f, framebufferWidth, framebufferHeight);
        addLineRect(vertices, x + size * 0.42f, y + size * 0.42f,
                x + size * 0.63f, y + size * 0.34f, size * 0.110f,
                paleR, paleG, paleB, 0.92f, framebufferWidth, framebufferHeight);

        addLineRect(vertices, x + size * 0.49f, y + size * 0.54f,
                x + size * 0.25f, y + size * 0.66f, size * 0.120f,
                warmR, warmG, warmB, 0.92f, framebufferWidth, framebufferHeight);
        addLineRect(vertices, x + size * 0.49f, y + size * 0.54f,
                x + size * 0.72f, y + size * 0.44f, size * 0.125f,
                paleR, paleG, paleB, 0.93f, framebufferWidth, framebufferHeight);

        addLineRect(vertices, x + size * 0.56f, y + size * 0.66f,
                x + size * 0.36f, y + size * 0.77f, size * 0.105f,
                warmR * 0.96f, warmG * 0.98f, warmB, 0.90f, framebufferWidth, framebufferHeight);
        addLineRect(vertices, x + size * 0.56f, y + size * 0.66f,
                x + size * 0.77f, y + size * 0.58f, size * 0.105f,
                paleR, paleG, paleB, 0.90f, framebufferWidth, framebufferHeight);

        addLineRect(vertices, x + size * 0.63f, y + size * 0.77f,
                x + size * 0.51f, y + size * 0.86f, size * 0.075f,
                0.92f, 0.90f, 0.76f, 0.88f, framebufferWidth, framebufferHeight);
        addLineRect(vertices, x + size * 0.63f, y + size * 0.77f,
                x + size * 0.76f, y + size * 0.72f, size * 0.075f,
                1.0f, 0.98f, 0.88f, 0.88f, framebufferWidth, framebufferHeight);

        // The spine is drawn after the vanes so it lies on top.
        addLineRect(vertices, x + size * 0.31f, y + size * 0.20f,
                x + size * 0.70f, y + size * 0.84f, size * 0.045f,
                spineR, spineG, spineB, 0.98f, framebufferWidth, framebufferHeight);
        addCircle(vertices, x + size * 0.70f, y + size * 0.84f, size * 0.045f, 14,
                1.0f, 0.98f, 0.88f, 0.90f, framebufferWidth, framebufferHeight);
    }
    /**
     * The art is 16 columns by 32 rows. It is drawn by drawPlayerAvatar, which fits it with square
     * pixels inside the avatar frame.
     */
    private static final String[] PLAYER_AVATAR = {
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    HHHHHHHH    ",
            "    SSSSSSSS    ",
            "    SWUSSUWS    ",
            "    SSSNNSSS    ",
            "    SSMMMMSS    ",
            "    SSSSSSSS    ",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "SSSSTTTTTTTTSSSS",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    LLLLLLLL    ",
            "    BBBBBBBB    ",
            "    BBBBBBBB    "};
    /**
     * Four 8x8 maps indexed by armor slot, shown faintly in empty armor cells; slot 0 is the top
     * cell.
     */
    private static final String[][] ARMOR_SILHOUETTES = {
            {"        ","  XXXX  "," XXXXXX "," XXXXXX "," XX  XX "," XX  XX ","        ","        "},
            {"XX    XX","XXX  XXX","XXXXXXXX"," XXXXXX "," XXXXXX "," XXXXXX "," XXXXXX ","        "},
            {"XXXXXXXX","XXXXXXXX","XXX  XXX","XX    XX","XX    XX","XX    XX","XX    XX","        "},
            {"        ","        "," XX  XX "," XX  XX "," XX  XX ","XXX  XXX","XXX  XXX","        "}};

    /**
     * Draws each non-space cell as a pale grey-blue square at 34% alpha, with the map scaled to
     * 62% of the slot and centered in it. For 8x8 maps in a 50-pixel slot each cell is 3.875
     * pixels.
     */
    private static void drawPixelSilhouette(
        FloatList vertices,
        String[] map,
        float slotX,
        float slotY,
        float slotSize,
        int w,
        int h
    ) {
        int rows = map.length;
        int cols = map[0].length();
        float pixel = slotSize * 0.62f / Math.max(rows, cols);
        float startX = slotX + (slotSize - pixel * cols) * 0.5f;
        float startY = slotY + (slotSize - pixel * rows) * 0.5f;
        for (int row = 0; row < rows; row++) {
            String line = map[row];
            // Row 0 is the top of the map, so rows are laid out downwards.
            float y = startY + (rows - 1 - row) * pixel;
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == ' ') {
                    continue;
                }
                addRect(
                    vertices,
                    startX + col * pixel,
                    y,
                    pixel,
                    pixel,
                    0.55f,
                    0.62f,
                    0.70f,
                    0.34f,
                    w,
                    h
                );
            }
        }
    }

    private static void drawPlayerAvatar(
        FloatList vertices,
        float left,
        float bottom,
        float width,
        float height,
        int w,
        int h
    ) {
        // Dark frame with a light top and left edge and a dark right and bottom edge.
        addRect(vertices, left, bottom, width, height, 0.015f, 0.022f, 0.030f, 0.80f, w, h);
        addRect(vertices, left, bottom + height - 2.0f, width, 2.0f, 0.72f, 0.84f, 0.94f, 0.24f, w, h);
        addRect(vertices, left, bottom, 2.0f, height, 0.72f, 0.84f, 0.94f, 0.24f, w, h);
        addRect(vertices, left + width - 2.0f, bottom, 2.0f, height, 0.0f, 0.0f, 0.0f, 0.30f, w, h);
        addRect(vertices, left, bottom, width, 2.0f, 0.0f, 0.0f, 0.0f, 0.30f, w, h);

        int rows = PLAYER_AVATAR.length;
        int cols = PLAYER_AVATAR[0].length();
        // Cells stay square and fit 78% of the width and 90% of the height. Example: a 95 by 222
        // frame gives min(4.63, 6.24) = 4.63-pixel cells.
        float pixel = Math.min(width * 0.78f / cols, height * 0.90f / rows);
        float startX = left + (width - cols * pixel) * 0.5f;
        float startY = bottom + (height - rows * pixel) * 0.5f;

        for (int row = 0; row < rows; row++) {
            String line = PLAYER_AVATAR[row];
            // Map row 0 is the top, so it is placed highest.
            float y = startY + (rows - 1 - row) * pixel;
            for (int col = 0; col < line.length(); col++) {
                char mark = line.charAt(col);
                if (mark == ' ') {
                    continue;
                }

                // Each letter of the avatar map selects a palette colour; unknown letters show magenta.
                float r;
                float g;
                float b;
                switch (mark) {
                    case 'B' -> { r = 0.44f; g = 0.44f; b = 0.48f; }
                    case 'H' -> { r = 0.24f; g = 0.15f; b = 0.08f; }
                    case 'L' -> { r = 0.25f; g = 0.29f; b = 0.55f; }
                    case 'M' -> { r = 0.48f; g = 0.30f; b = 0.22f; }
                    case 'N' -> { r = 0.62f; g = 0.44f; b = 0.32f; }
                    case 'S' -> { r = 0.79f; g = 0.60f; b = 0.44f; }
                    case 'T' -> { r = 0.00f; g = 0.60f; b = 0.56f; }
                    case 'U' -> { r = 0.28f; g = 0.20f; b = 0.58f; }
                    case 'W' -> { r = 0.94f; g = 0.94f; b = 0.94f; }
                    default -> { r = 1.0f; g = 0.0f; b = 1.0f; }
                }

                addRect(vertices, startX + col * pixel, y, pixel, pixel, r, g, b, 1.0f, w, h);
            }
        }
    }

    /**
     * A shaft from 18 pixels right of the crafting grid to 20 pixels left of the result slot, at
     * the result's vertical center, with two barbs meeting at its end.
     */
    private static void drawCraftingArrow(
        FloatList vertices,
        InventoryLayout layout,
        int craftingColumns,
        int w,
        int h
    ) {
        float craftingWidth = layout.slotSize * craftingColumns + layout.gap * (craftingColumns - 1);
        float startX = layout.craftingX + craftingWidth + 18.0f;
        float centerY = layout.resultY + layout.slotSize * 0.5f;
        float endX = layout.resultX - 20.0f;
        float r = 0.72f;
        float g = 0.84f;
        float b = 0.94f;
        float a = 0.42f;

        // Line thickness 4 is the full width here, as addLineRect takes it.
        addLineRect(vertices, startX, centerY, endX, centerY, 4.0f, r, g, b, a, w, h);
        addLineRect(vertices, endX - 11.0f, centerY + 9.0f, endX, centerY, 4.0f, r, g, b, a, w, h);
        addLineRect(vertices, endX - 11.0f, centerY - 9.0f, endX, centerY, 4.0f, r, g, b, a, w, h);
    }

    /**
     * Counts 6 font pixels per character and 4 per space, times scale, matching drawText's advance
     * including the last glyph's spacing pixel. It works per UTF-16 char, as drawText does, so a
     * surrogate pair counts as two characters.
     */
    private static float textWidth(String text, float scale) {
        float width = 0.0f;
        for (int i = 0; i < text.length(); i++) {
            width += (text.charAt(i) == ' ' ? 4.0f : 6.0f) * scale;
        }
        return width;
    }

    // Drops leading characters until the rest fits, keeping the end of the text visible.
    private static String fitTextTail(String value, float maxWidth, float scale) {
        // Null, empty or a non-positive width gives an empty string.
        if (value == null || value.isEmpty() || maxWidth <= 0.0f) {
            return "";
        }
        if (textWidth(value, scale) <= maxWidth) {
            return value;
        }

        int start = 0;
        // Drops one code point at a time from the front and measures again, so surrogate pairs are
        // never split. Example at scale 4 and width 100: "ABCDEF" (144 wide) loses A and B and
        // becomes "CDEF" (96).
        while (start < value.length() && textWidth(value.substring(start), scale) > maxWidth) {
            start += Character.charCount(value.codePointAt(start));
        }
        return value.substring(Math.min(start, value.length()));
    }

    // Drops trailing characters until the rest plus an ellipsis fits.
    private static String fitTextHead(String value, float maxWidth, float scale) {
        // Null, empty or a non-positive width gives an empty string.
        if (value == null || value.isEmpty() || maxWidth <= 0.0f) {
            return "";
        }
        if (textWidth(value, scale) <= maxWidth) {
            return value;
        }

        String ending = "...";
        float endingWidth = textWidth(ending, scale);
        float bodyWidth = Math.max(0.0f, maxWidth - endingWidth);
        int end = value.length();
        // Example at scale 2 and width 100: the body may use 100 - 36 = 64 pixels, so "ABCDEFGHIJ"
        // (120 wide) keeps "ABCDE" (60) and returns "ABCDE...".
        while (end > 0 && textWidth(value.substring(0, end), scale) > bodyWidth) {
            end -= Character.charCount(value.codePointBefore(end));
        }
        return value.substring(0, Math.max(0, end)) + ending;
    }

    /**
     * Clamps to 0..1 and applies 3t^2 - 2t^3, which eases in and out: 0.5 stays 0.5 and 0.25
     * becomes 0.15625.
     */
    private static float smoothstep(float value) {
        float t = Math.max(0.0f, Math.min(1.0f, value));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Starts a new batch: resets the shared scratch list and grows it to at least the hint. Every
     * render method that draws calls this first and drawOverlayVertices last.
     */
    private FloatList overlayVertices(int expectedFloats) {
        scratchVertices.clear(expectedFloats);
        return scratchVertices;
    }

    /**
     * Replaces the buffer with one of exactly the needed size when the current one is too small;
     * it is never shrunk.
     */
    private void ensureUploadCapacity(int floatCount) {
        if (uploadBuffer.capacity() < floatCount) {
            uploadBuffer = BufferUtils.createFloatBuffer(floatCount);
        }
    }

    /**
     * Copies size floats into the direct buffer, uploads them with glBufferData (which allocates
     * new buffer storage each draw) and draws them as triangles. Blending is on and depth writes
     * are off during the draw. Afterwards depth writes are on and blending is off, whatever they
     * were before the call.
     */
    private void drawOverlayVertices(FloatList vertices) {
        ensureUploadCapacity(vertices.size());
        uploadBuffer.clear();
        uploadBuffer.put(vertices.items(), 0, vertices.size());
        // flip sets the limit to the floats just written, and that limit is how much glBufferData
        // uploads.
        uploadBuffer.flip();

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Turning off depth writes keeps the overlay from changing the depth buffer.
        GL11.glDepthMask(false);
        shader.bind();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuffer, GL15.GL_DYNAMIC_DRAW);
        // Six floats per vertex: x, y, r, g, b, a.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices.size() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Draws a cross, then a needle from the center along the camera's horizontal forward
     * direction. Forward x points right and forward -z points up, so looking toward -z aims the
     * needle at the N label. The needle is 24 pixels long when flatForward has unit length.
     */
    private static void drawCompassNeedle(
        FloatList vertices,
        Camera camera,
        float centerX,
        float centerY,
        int w,
        int h
    ) {
        addRect(vertices, centerX - 22.0f, centerY - 1.5f, 44.0f, 3.0f, 0.68f, 0.78f, 0.88f, 0.55f, w, h);
        addRect(vertices, centerX - 1.5f, centerY - 22.0f, 3.0f, 44.0f, 0.68f, 0.78f, 0.88f, 0.55f, w, h);

        Vector3f f = camera.flatForward();
        float dx = f.x;
        float dy = -f.z;
        float needleLength = 24.0f;
        addLineRect(vertices, centerX, centerY, centerX + dx * needleLength, centerY + dy * needleLength, 4.0f, 0.95f, 0.98f, 1.0f, 0.95f, w, h);
        addRect(vertices, centerX - 3.0f, centerY - 3.0f, 6.0f, 6.0f, 0.95f, 0.98f, 1.0f, 0.95f, w, h);
        // The N label's top edge is 34 pixels above the cross center.
        drawText(vertices, "N", centerX - 5.0f, centerY + 34.0f, 1.7f, 0.92f, 0.96f, 1.0f, 0.78f, w, h);
    }

    // Draws a line segment as a quad of the given thickness, offset along its normal.
    private static void addLineRect(
        FloatList vertices,
        float x0,
        float y0,
        float x1,
        float y1,
        float thickness,
        float r,
        float g,
        float b,
        float a,
        int w,
        int h
    ) {
        // thickness is the full width, split evenly on both sides of the segment, unlike
        // addIconLine's half-thickness.
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Segments of 0.001 pixels or shorter are skipped, since they have no usable direction.
        if (length <= 0.001f) {
            return;
        }

        // Unit normal (-dy, dx) / length scaled to half the thickness.
        float offsetX = -dy / length * thickness * 0.5f;
        float offsetY = dx / length * thickness * 0.5f;
        float ax = toNdcX(x0 + offsetX, w);
        float ay = toNdcY(y0 + offsetY, h);
        float bx = toNdcX(x1 + offsetX, w);
        float by = toNdcY(y1 + offsetY, h);
        float cx = toNdcX(x1 - offsetX, w);
        float cy = toNdcY(y1 - offsetY, h);
        float dxOut = toNdcX(x0 - offsetX, w);
        float dyOut = toNdcY(y0 - offsetY, h);

        addVertex(vertices, ax, ay, r, g, b, a);
        addVertex(vertices, bx, by, r, g, b, a);
        addVertex(vertices, cx, cy, r, g, b, a);
        addVertex(vertices, ax, ay, r, g, b, a);
        addVertex(vertices, cx, cy, r, g, b, a);
        addVertex(vertices, dxOut, dyOut, r, g, b, a);
    }

    /**
     * Each segment adds its own triangle of center, start and end point, so a circle costs 3 *
     * segments vertices (18 floats per segment); more segments give a rounder edge.
     */
    private static void addCircle(
        FloatList vertices,
        float centerX,
        float centerY,
        float radius,
        int segments,
        float r,
        float g,
        float b,
        float a,
        int w,
        int h
    ) {
        float cx = toNdcX(centerX, w);
        float cy = toNdcY(centerY, h);
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            float x0 = toNdcX(centerX + (float) Math.cos(a0) * radius, w);
            float y0 = toNdcY(centerY + (float) Math.sin(a0) * radius, h);
            float x1 = toNdcX(centerX + (float) Math.cos(a1) * radius, w);
            float y1 = toNdcY(centerY + (float) Math.sin(a1) * radius, h);
            addVertex(vertices, cx, cy, r, g, b, a);
            addVertex(vertices, x0, y0, r, g, b, a);
            addVertex(vertices, x1, y1, r, g, b, a);
        }
    }

    /**
     * The heading from atan2(x, -z) is 0 toward -z and 90 toward +x, wrapped into 0..360 and
     * rounded to the nearest 45-degree label. Example: 340 degrees rounds to 8, and modulo 8 wraps
     * it back to N.
     */
    private static String compassLabel(Camera camera) {
        Vector3f f = camera.flatForward();
        double degrees = Math.toDegrees(Math.atan2(f.x, -f.z));
        if (degrees < 0.0) {
            degrees += 360.0;
        }
        String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        int index = (int) Math.round(degrees / 45.0) % labels.length;
        return labels[index];
    }

    private static String rounded(float value) {
        return Integer.toString(Math.round(value));
    }

    // 5x7 bitmap font; characters without a glyph fall back to a placeholder shape.
    private static String[] glyph(char raw) {
        // Each glyph is seven rows of five columns, top row first, with 'X' marking a filled cell.
        // drawText uppercases characters before calling, so lowercase letters arrive here as
        // capitals.
        return switch (raw) {
            case '0' -> new String[] {" XXX ", "X   X", "X  XX", "X X X", "XX  X", "X   X", " XXX "};
            case '1' -> new String[] {"  X  ", " XX  ", "  X  ", "  X  ", "  X  ", "  X  ", " XXX "};
            case '2' -> new String[] {" XXX ", "X   X", "    X", "   X ", "  X  ", " X   ", "XXXXX"};
            case '3' -> new String[] {"XXXX ", "    X", "    X", " XXX ", "    X", "    X", "XXXX "};
            case '4' -> new String[] {"X   X", "X   X", "X   X", "XXXXX", "    X", "    X", "    X"};
            case '5' -> new String[] {"XXXXX", "X    ", "X    ", "XXXX ", "    X", "    X", "XXXX "};
            case '6' -> new String[] {" XXX ", "X    ", "X    ", "XXXX ", "X   X", "X   X", " XXX "};
            case '7' -> new String[] {"XXXXX", "    X", "   X ", "  X  ", " X   ", " X   ", " X   "};
            case '8' -> new String[] {" XXX ", "X   X", "X   X", " XXX ", "X   X", "X   X", " XXX "};
            case '9' -> new String[] {" XXX ", "X   X", "X   X", " XXXX", "    X", "    X", " XXX "};
            case 'A' -> new String[] {" XXX ", "X   X", "X   X", "XXXXX", "X   X", "X   X", "X   X"};
            case 'B' -> new String[] {"XXXX ", "X   X", "X   X", "XXXX ", "X   X", "X   X", "XXXX "};
            case 'C' -> new String[] {" XXX ", "X   X", "X    ", "X    ", "X    ", "X   X", " XXX "};
            case 'D' -> new String[] {"XXXX ", "X   X", "X   X", "X   X", "X   X", "X   X", "XXXX "};
            case 'E' -> new String[] {"XXXXX", "X    ", "X    ", "XXXX ", "X    ", "X    ", "XXXXX"};
            case 'F' -> new String[] {"XXXXX", "X    ", "X    ", "XXXX ", "X    ", "X    ", "X    "};
            case 'G' -> new String[] {" XXX ", "X   X", "X    ", "X XXX", "X   X", "X   X", " XXX "};
            case 'H' -> new String[] {"X   X", "X   X", "X   X", "XXXXX", "X   X", "X   X", "X   X"};
            case 'I' -> new String[] {"XXXXX", "  X  ", "  X  ", "  X  ", "  X  ", "  X  ", "XXXXX"};
            case 'J' -> new String[] {"XXXXX", "    X", "    X", "    X", "    X", "X   X", " XXX "};
            case 'K' -> new String[] {"X   X", "X  X ", "X X  ", "XX   ", "X X  ", "X  X ", "X   X"};
            case 'L' -> new String[] {"X    ", "X    ", "X    ", "X    ", "X    ", "X    ", "XXXXX"};
            case 'M' -> new String[] {"X   X", "XX XX", "X X X", "X X X", "X   X", "X   X", "X   X"};
            case 'N' -> new String[] {"X   X", "XX  X", "XX  X", "X X X", "X  XX", "X  XX", "X   X"};
            case 'O' -> new String[] {" XXX ", "X   X", "X   X", "X   X", "X   X", "X   X", " XXX "};
            case 'P' -> new String[] {"XXXX ", "X   X", "X   X", "XXXX ", "X    ", "X    ", "X    "};
            case 'Q' -> new String[] {" XXX ", "X   X", "X   X", "X   X", "X X X", "X  X ", " XX X"};
            case 'R' -> new String[] {"XXXX ", "X   X", "X   X", "XXXX ", "X X  ", "X  X ", "X   X"};
            case 'S' -> new String[] {" XXXX", "X    ", "X    ", " XXX ", "    X", "    X", "XXXX "};
            case 'T' -> new String[] {"XXXXX", "  X  ", "  X  ", "  X  ", "  X  ", "  X  ", "  X  "};
            case 'U' -> new String[] {"X   X", "X   X", "X   X", "X   X", "X   X", "X   X", " XXX "};
            case 'V' -> new String[] {"X   X", "X   X", "X   X", "X   X", "X   X", " X X ", "  X  "};
            case 'W' -> new String[] {"X   X", "X   X", "X   X", "X X X", "X X X", "XX XX", "X   X"};
            case 'X' -> new String[] {"X   X", "X   X", " X X ", "  X  ", " X X ", "X   X", "X   X"};
            case 'Y' -> new String[] {"X   X", "X   X", " X X ", "  X  ", "  X  ", "  X  ", "  X  "};
            case 'Z' -> new String[] {"XXXXX", "    X", "   X ", "  X  ", " X   ", "X    ", "XXXXX"};
            case ':' -> new String[] {"     ", " XX  ", " XX  ", "     ", " XX  ", " XX  ", "     "};
            case '.' -> new String[] {"     ", "     ", "     ", "     ", "     ", " XX  ", " XX  "};
            case ',' -> new String[] {"     ", "     ", "     ", "     ", "     ", " XX  ", " X   "};
            case '/' -> new String[] {"    X", "    X", "   X ", "  X  ", " X   ", "X    ", "X    "};
            case '-' -> new String[] {"     ", "     ", "     ", " XXX ", "     ", "     ", "     "};
            case '!' -> new String[] {" XX  ", " XX  ", " XX  ", " XX  ", " XX  ", "     ", " XX  "};
            case '?' -> new String[] {" XXX ", "X   X", "    X", "   X ", "  X  ", "     ", "  X  "};
            case '@' -> new String[] {" XXX ", "X   X", "X XXX", "X X X", "X XXX", "X    ", " XXX "};
            case '_' -> new String[] {"     ", "     ", "     ", "     ", "     ", "     ", "XXXXX"};
            case '\'' -> new String[] {" XX  ", " XX  ", " X   ", "     ", "     ", "     ", "     "};
            case '*' -> new String[] {"     ", "X X X", " XXX ", "XXXXX", " XXX ", "X X X", "     "};
            case '>' -> new String[] {"X    ", " X   ", "  X  ", "   X ", "  X  ", " X   ", "X    "};
            default -> new String[] {"XXXXX", "    X", "   X ", "  X  ", "  X  ", "     ", "  X  "};
        };
    }

    /**
     * Axis-aligned rectangle from its lower-left corner in framebuffer pixels, emitted as two
     * triangles (6 vertices, 36 floats); zero width or height still adds six degenerate vertices.
     */
    private static void addRect(
        FloatList vertices,
        float x,
        float y,
        float width,
        float height,
        float r,
        float g,
        float b,
        float a,
        int screenW,
        int screenH
    ) {
        float left = toNdcX(x, screenW);
        float right = toNdcX(x + width, screenW);
        float bottom = toNdcY(y, screenH);
        float top = toNdcY(y + height, screenH);

        // Triangles (bottom-left, bottom-right, top-right) and (bottom-left, top-right, top-left)
        // share the diagonal.
        addVertex(vertices, left, bottom, r, g, b, a);
        addVertex(vertices, right, bottom, r, g, b, a);
        addVertex(vertices, right, top, r, g, b, a);
        addVertex(vertices, left, bottom, r, g, b, a);
        addVertex(vertices, right, top, r, g, b, a);
        addVertex(vertices, left, top, r, g, b, a);
    }

    /**
     * Appends one vertex in the x, y, r, g, b, a order the constructor declared in the VAO.
     */
    private static void addVertex(FloatList vertices, float x, float y, float r, float g, float b, float a) {
        vertices.add(x);
        vertices.add(y);
        vertices.add(r);
        vertices.add(g);
        vertices.add(b);
        vertices.add(a);
    }

    /**
     * Maps 0..screenW to -1..1; e.g. x 320 on a 1280 screen gives -0.5, and points outside the
     * framebuffer fall outside that range.
     */
    private static float toNdcX(float x, int screenW) {
        return (x / screenW) * 2.0f - 1.0f;
    }

    /**
     * Maps 0..screenH to -1..1 with y = 0 at the framebuffer bottom, so all layout code works with
     * y growing upward.
     */
    private static float toNdcY(float y, int screenH) {
        return (y / screenH) * 2.0f - 1.0f;
    }

    /**
     * Clamps to 0..1; used for alphas, fill fractions and pulses.
     */
    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * When minValue exceeds maxValue the result is minValue, because max is applied last;
     * renderBossSpeechBubble meets that case on very small screens.
     */
    private static float clamp(float value, float minValue, float maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }
}
