package com.elrolia.engine;

import java.nio.FloatBuffer;

import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

public final class CommandOverlay implements AutoCloseable {
    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;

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
     * Both the vertex list and the upload buffer are reused across draws. They start at 140000
     * floats, about 23333 vertices at six floats each.
     */
    private final FloatList scratchVertices = new FloatList(140_000);
    private FloatBuffer uploadBuffer = BufferUtils.createFloatBuffer(140_000);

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
        // Fits the longer side of the map into 62% of the slot and centres it. For example, an 8x8
        // map in a 40 px slot gives pixel 3.1, art 24.8 and a 7.6 margin. Rows longer than map[0]
        // extend past the right edge.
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
        // The frame is a dark fill with light top and left edges and dark right and bottom edges,
        // drawn after the fill so they sit on top.
        addRect(vertices, left, bottom, width, height, 0.015f, 0.022f, 0.030f, 0.80f, w, h);
        addRect(vertices, left, bottom + height - 2.0f, width, 2.0f, 0.72f, 0.84f, 0.94f, 0.24f, w, h);
        addRect(vertices, left, bottom, 2.0f, height, 0.72f, 0.84f, 0.94f, 0.24f, w, h);
        addRect(vertices, left + width - 2.0f, bottom, 2.0f, height, 0.0f, 0.0f, 0.0f, 0.30f, w, h);
        addRect(vertices, left, bottom, width, 2.0f, 0.0f, 0.0f, 0.0f, 0.30f, w, h);

        int rows = PLAYER_AVATAR.length;
        int cols = PLAYER_AVATAR[0].length();
        // Takes the smaller of the width-fit (78%) and height-fit (90%) sizes so the avatar keeps
        // square pixels inside the frame.
        float pixel = Math.min(width * 0.78f / cols, height * 0.90f / rows);
        float startX = left + (width - cols * pixel) * 0.5f;
        float startY = bottom + (height - rows * pixel) * 0.5f;

        for (int row = 0; row < rows; row++) {
            String line = PLAYER_AVATAR[row];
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

    private static void drawCraftingArrow(
        FloatList vertices,
        InventoryLayout l,
        int craftingSize,
        int w,
        int h
    ) {
        // This is the grid's total width: n slots plus n-1 gaps. For example, 2 slots of 36 with a
        // gap of 4 gives 76.
        float craftingWidth = l.slotSize * craftingSize + l.gap * (craftingSize - 1);
        float startX = l.craftingX + craftingWidth + 18.0f;
        float centerY = l.resultY + l.slotSize * 0.5f;
        float endX = l.resultX - 20.0f;
        float r = 0.72f;
        float g = 0.84f;
        float b = 0.94f;
        float a = 0.42f;

        addLineRect(vertices, startX, centerY, endX, centerY, 4.0f, r, g, b, a, w, h);
        // The two head strokes start 11 px back and 9 px above or below the shaft and meet at its
        // tip.
        addLineRect(vertices, endX - 11.0f, centerY + 9.0f, endX, centerY, 4.0f, r, g, b, a, w, h);
        addLineRect(vertices, endX - 11.0f, centerY - 9.0f, endX, centerY, 4.0f, r, g, b, a, w, h);
    }

    /**
     * Each space counts 4 units and every other char counts 6, times scale. For example, "A B" at
     * scale 2 gives (6+4+6)*2=32.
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
        if (value == null || value.isEmpty() || maxWidth <= 0.0f) {
            return "";
        }
        if (textWidth(value, scale) <= maxWidth) {
            return value;
        }

        int start = 0;
        // Steps by code point so a surrogate pair is never split. The result fits maxWidth or is
        // empty.
        while (start < value.length() && textWidth(value.substring(start), scale) > maxWidth) {
            start += Character.charCount(value.codePointAt(start));
        }
        return value.substring(Math.min(start, value.length()));
    }

    // Drops trailing characters until the rest plus an ellipsis fits.
    private static String fitTextHead(String value, float maxWidth, float scale) {
        if (value == null || value.isEmpty() || maxWidth <= 0.0f) {
            return "";
        }
        if (textWidth(value, scale) <= maxWidth) {
            return value;
        }

        String ending = "...";
        float endingWidth = textWidth(ending, scale);
        // If maxWidth is smaller than the ellipsis, bodyWidth is 0, every character is dropped,
        // and only "..." is returned.
        float bodyWidth = Math.max(0.0f, maxWidth - endingWidth);
        int end = value.length();
        while (end > 0 && textWidth(value.substring(0, end), scale) > bodyWidth) {
            end -= Character.charCount(value.codePointBefore(end));
        }
        return value.substring(0, Math.max(0, end)) + ending;
    }

    /**
     * Input is clamped to 0..1 first, so values outside that range give exactly 0 or 1. For
     * example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float t = Math.max(0.0f, Math.min(1.0f, value));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Always hands back the same shared list and discards its previous contents, so only one
     * overlay batch can be built at a time.
     */
    private FloatList overlayVertices(int expectedFloats) {
        scratchVertices.clear(expectedFloats);
        return scratchVertices;
    }

    /**
     * Replaces the buffer only when it is too small and never shrinks it, so after the largest
     * frame no further direct buffers are allocated.
     */
    private void ensureUploadCapacity(int floatCount) {
        if (uploadBuffer.capacity() < floatCount) {
            uploadBuffer = BufferUtils.createFloatBuffer(floatCount);
        }
    }

    /**
     * Uploads exactly size() floats: flip() sets the limit to the count just written, so stale
     * data past it in the larger buffer is never sent. Blending is enabled and depth writes are
     * disabled only for this draw, then both are restored.
     */
    private void drawOverlayVertices(FloatList vertices) {
        ensureUploadCapacity(vertices.size());
        uploadBuffer.clear();
        uploadBuffer.put(vertices.items(), 0, vertices.size());
        uploadBuffer.flip();

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);
        shader.bind();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuffer, GL15.GL_DYNAMIC_DRAW);
        // Six floats per vertex: x, y, r, g, b, a.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices.size() / 6);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
    }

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
        // Screen y is negated against world z, so facing -Z points the needle straight up toward
        // the "N" label.
        float dy = -f.z;
        float needleLength = 24.0f;
        addLineRect(vertices, centerX, centerY, centerX + dx * needleLength, centerY + dy * needleLength, 4.0f, 0.95f, 0.98f, 1.0f, 0.95f, w, h);
        addRect(vertices, centerX - 3.0f, centerY - 3.0f, 6.0f, 6.0f, 0.95f, 0.98f, 1.0f, 0.95f, w, h);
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
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Near-zero segments are skipped because the normal divides by length. A zero flat-forward
        // vector therefore draws no needle.
        if (length <= 0.001f) {
            return;
        }

        // This is the unit normal scaled by half the thickness. A horizontal segment with dx=10
        // and thickness 4 gives an offset of (0, 2), so the quad spans 2 px on each side.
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
        // Each segment is a separate triangle from the centre, adding segments*3 vertices. The
        // last edge ends at 2π, closing the circle. With segments of zero or less, nothing is
        // drawn.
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

    private static String compassLabel(Camera camera) {
        Vector3f f = camera.flatForward();
        // atan2(x, -z) gives 0° for forward along -Z and 90° for +X. This is the same mapping the
        // needle uses, where -z points up on screen.
        double degrees = Math.toDegrees(Math.atan2(f.x, -f.z));
        if (degrees < 0.0) {
            degrees += 360.0;
        }
        String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Rounds to the nearest 45° sector and wraps 360° back to N. For example, 350° gives
        // round(7.78)=8, and 8 % 8 = 0, which is "N".
        int index = (int) Math.round(degrees / 45.0) % labels.length;
        return labels[index];
    }

    /**
     * Math.round rounds halves upward, so -2.5 gives "-2" and 2.5 gives "3".
     */
    private static String rounded(float value) {
        return Integer.toString(Math.round(value));
    }

    // 5x7 bitmap font; characters without a glyph fall back to a placeholder shape.
    private static String[] glyph(char raw) {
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
     * Emits two triangles that share the bottom-left to top-right diagonal. That is 6 vertices, or
     * 36 floats per rectangle.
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

        addVertex(vertices, left, bottom, r, g, b, a);
        addVertex(vertices, right, bottom, r, g, b, a);
        addVertex(vertices, right, top, r, g, b, a);
        addVertex(vertices, left, bottom, r, g, b, a);
        addVertex(vertices, right, top, r, g, b, a);
        addVertex(vertices, left, top, r, g, b, a);
    }

    private static void addVertex(FloatList vertices, float x, float y, float r, float g, float b, float a) {
        vertices.add(x);
        vertices.add(y);
        vertices.add(r);
        vertices.add(g);
        vertices.add(b);
        vertices.add(a);
    }

    /**
     * Maps pixel 0..screenW to NDC -1..1. For example, x=200 on an 800-wide screen gives -0.5. A
     * zero width yields infinite or NaN coordinates.
     */
    private static float toNdcX(float x, int screenW) {
        return (x / screenW) * 2.0f - 1.0f;
    }

    /**
     * The pixel origin is the bottom edge: y=0 maps to -1 and y grows upward, matching how rows
     * are stacked elsewhere in this class.
     */
    private static float toNdcY(float y, int screenH) {
        return (y / screenH) * 2.0f - 1.0f;
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * If minValue exceeds maxValue, minValue is returned.
     */
    private static float clamp(float value, float minValue, float maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            this.items = new float[initialCapacity];
        }

        /**
         * Reserves capacity before resetting size, so the next requiredCapacity adds do not
         * reallocate.
         */
        private void clear(int requiredCapacity) {
            ensureCapacity(requiredCapacity);
            size = 0;
        }

        private void add(float value) {
            ensureCapacity(size + 1);
            items[size++] = value;
        }

        /**
         * Grows by doubling until the request fits and copies only the first size floats. For
         * example, 140000 growing to hold 300000 becomes 560000.
         */
        private void ensureCapacity(int requiredCapacity) {
            if (requiredCapacity <= items.length) {
                return;
            }
            int nextCapacity = items.length;
            while (nextCapacity < requiredCapacity) {
                nextCapacity *= 2;
            }
            float[] next = new float[nextCapacity];
            System.arraycopy(items, 0, next, 0, size);
            items = next;
        }

        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }
}
