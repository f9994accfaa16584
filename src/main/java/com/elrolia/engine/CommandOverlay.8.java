package com.elrolia.engine;
import com.elrolia.inventory.ItemType;

public final class CommandOverlay implements AutoCloseable {

    /**
     * Writes a colour for one art character into rgb and returns true. Returning false leaves that
     * cell empty, so a callback that returns true must set all three channels.
     */
    @FunctionalInterface
    private interface PixelArtColors {
        boolean color(char pixel, float[] rgb);
    }
    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            this.items = new float[initialCapacity];
        }

        /**
         * Reserves room for at least minCapacity floats, then drops the count. Old values stay in
         * the array past size and are overwritten by later adds.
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
         * Growth doubles the current length, so the capacity given to the constructor must be
         * above zero. Only the first size values are copied into the new array.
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
         * Returns the backing array itself, which is usually longer than size(). Only the first
         * size() entries are valid.
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }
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

    private static void drawArrowIcon(FloatList vertices, ItemType item,
                                      float x, float y, float size,
                                      int framebufferWidth, int framebufferHeight) {
        // A null item draws the plain arrow colours.
        boolean magical = item != null && item.isMagicalArrow();
        if (magical) {
            // The translucent glow is added before the pixel art, so the arrow is drawn over it.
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

    private static void drawCoconutIcon(FloatList vertices, float x, float y, float size,
                                        int framebufferWidth, int framebufferHeight) {
        // Circles are layered in call order, each over the last: the body, two translucent tints,
        // then three small dark spots in a triangle.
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
        // The three faces share corners: a diamond top plus right and left sides meeting at (cx,
        // midY). The lighter top and darker left make the faces distinct.
        addIconQuad(vertices, cx, topY, rx, upperY, cx, midY, lx, upperY,
                0.83f, 0.92f, 0.97f, 0.72f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, cx, midY, rx, upperY, rx, lowerY, cx, botY,
                0.66f, 0.80f, 0.90f, 0.68f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, lx, upperY, cx, midY, cx, botY, lx, lowerY,
                0.54f, 0.71f, 0.84f, 0.68f, framebufferWidth, framebufferHeight);
        float edge = size * 0.028f;
        float er = 0.93f, eg = 0.98f, eb = 1.0f;
        // Edges come after the faces so they are drawn over them. The outer six trace the hexagon
        // outline. The three thinner, fainter ones run from the shared centre corner.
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

    /**
     * Builds a quad by offsetting both endpoints along the unit normal (-dy, dx) / length, so the
     * stroke is 2 * halfThickness wide. Example: (0,0) to (10,0) with halfThickness 2 gives
     * corners (0,2), (10,2), (10,-2), (0,-2).
     */
    private static void addIconLine(FloatList vertices,
                                    float ax, float ay, float bx, float by,
                                    float halfThickness,
                                    float r, float g, float b, float a,
                                    int framebufferWidth, int framebufferHeight) {
        float dx = bx - ax;
        float dy = by - ay;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length would divide by zero in the normal, so such segments add nothing.
        if (length < 0.00001f) {
            return;
        }
        float px = -dy / length * halfThickness;
        float py = dx / length * halfThickness;
        addIconQuad(vertices, ax + px, ay + py, bx + px, by + py,
                bx - px, by - py, ax - px, ay - py,
                r, g, b, a, framebufferWidth, framebufferHeight);
    }

    private static void drawWindowIcon(FloatList vertices, float x, float y, float size,
                                       int framebufferWidth, int framebufferHeight) {
        float x0 = x + size * 0.15f;
        float y0 = y + size * 0.13f;
        float x1 = x + size * 0.85f;
        float y1 = y + size * 0.87f;
        float mid = (x0 + x1) * 0.5f;
        float midY = (y0 + y1) * 0.5f;
        // Panes go first so the mullions and frame cover their borders. Each quadrant gets a
        // slightly different tint.
        addRect(vertices, x0, midY, mid - x0, y1 - midY,
                0.82f, 0.91f, 0.96f, 0.40f, framebufferWidth, framebufferHeight);
        addRect(vertices, mid, midY, x1 - mid, y1 - midY,
                0.74f, 0.86f, 0.93f, 0.36f, framebufferWidth, framebufferHeight);
        addRect(vertices, x0, y0, mid - x0, midY - y0,
                0.71f, 0.84f, 0.92f, 0.36f, framebufferWidth, framebufferHeight);
        addRect(vertices, mid, y0, x1 - mid, midY - y0,
                0.66f, 0.81f, 0.90f, 0.34f, framebufferWidth, framebufferHeight);
        float fr = 0.90f, fg = 0.95f, fb = 0.99f;
        float frame = size * 0.054f;
        // The mullions are centred on mid and midY and are as thick as the outer frame bars.
        addRect(vertices, mid - size * 0.027f, y0, size * 0.054f, y1 - y0,
                fr, fg, fb, 0.97f, framebufferWidth, framebufferHeight);
        addRect(vertices, x0, midY - size * 0.027f, x1 - x0, size * 0.054f,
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
        float gt = size * 0.013f;
        // f = 1/3 and 2/3 give two lines parallel to each pair of opposite top-face edges.
        // Together they split the top into a 3x3 grid.
        for (int gridLine = 1; gridLine <= 2; gridLine++) {
            float f = gridLine / 3.0f;
            // Runs from a point on the left-to-centre edge to the matching point on the
            // top-to-right edge.
            addIconLine(vertices, lx + f * (cx - lx), upperY + f * (midY - upperY),
                    cx + f * (rx - cx), topY + f * (upperY - topY), gt,
                    0.22f, 0.14f, 0.06f, 0.9f, framebufferWidth, framebufferHeight);
            // Runs from a point on the left-to-top edge to the matching point on the
            // centre-to-right edge.
            addIconLine(vertices, lx + f * (cx - lx), upperY + f * (topY - upperY),
                    cx + f * (rx - cx), midY + f * (upperY - midY), gt,
                    0.22f, 0.14f, 0.06f, 0.9f, framebufferWidth, framebufferHeight);
        }
    }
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

    /**
     * Raw and cooked share one art array. Only the 'M', 'P' and 'm' tints change, while the 'B'
     * and 'b' colours stay fixed.
     */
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
     * The layout matches drawPixelArtIcon. The 11x10 art at size 44 gives 4-unit pixels, with a
     * 2-unit margin left and right.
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
                // A column is lit when its centre lies inside the lit width. With 10 columns and
                // fill 0.5, litCols is 5, so columns 0 to 4 are coloured. With fill 0.04, litCols
                // is 0.4, so no column is lit.
                if (col + 0.5f <= litCols) {
                    // A new colour array is allocated for each lit pixel.
                    setIconColor(rgb, switch (c) {
                        case 'M' -> new float[]{0.87f, 0.55f, 0.24f};
                        case 'm' -> new float[]{0.52f, 0.28f, 0.12f};
                        case 'H' -> new float[]{0.99f, 0.79f, 0.44f};
                        case 'B' -> new float[]{0.97f, 0.93f, 0.82f};
                        // The fallback colour covers 'b', the only other character in the
                        // drumstick art.
                        default -> new float[]{0.75f, 0.69f, 0.56f};
                    });
                    alpha = 0.98f;
                } else {
                    setIconColor(rgb, 0.17f, 0.14f, 0.12f);
                    alpha = 0.66f;
                }
                addRect(vertices, artLeft + col * pixel, pixelY, pixel, pixel,
                        rgb[0], rgb[1], rgb[2], alpha, framebufferWidth, framebufferHeight);
            }
        }
    }
    /**
     * Fits the art in a size-by-size square: pixel = size / max(rows, cols), and the shorter side
     * is centred. Row 0 is the top row. Width comes from the first row, so all rows should be that
     * length. Example: 12x12 art at size 48 gives 4-unit pixels with no offset.
     */
    private static void drawPixelArtIcon(FloatList vertices, String[] art,
                                         float x, float y, float size, PixelArtColors colors,
                                         int framebufferWidth, int framebufferHeight) {
        int rows = art.length;
        int cols = art[0].length();
        float pixel = size / Math.max(rows, cols);
        float artLeft = x + (size - cols * pixel) * 0.5f;
        float artBottom = y + (size - rows * pixel) * 0.5f;
        float[] rgb = new float[3];
        for (int row = 0; row < rows; row++) {
            String line = art[row];
            float pixelY = artBottom + (rows - 1 - row) * pixel;
            for (int col = 0; col < line.length(); col++) {
                // Spaces are skipped before the callback runs. Any other character the callback
                // rejects is also left empty. One rgb scratch array is reused for every pixel.
                if (line.charAt(col) == ' ' || !colors.color(line.charAt(col), rgb)) {
                    continue;
                }
                addRect(vertices, artLeft + col * pixel, pixelY, pixel, pixel,
                        rgb[0], rgb[1], rgb[2], 0.98f, framebufferWidth, framebufferHeight);
            }
        }
    }

    /**
     * Channels are capped at 1.0 only, and negative inputs are kept. This lets callers scale base
     * colours without range checks.
     */
    private static void setIconColor(float[] destination, float red, float green, float blue) {
        destination[0] = Math.min(1.0f, red);
        destination[1] = Math.min(1.0f, green);
        destination[2] = Math.min(1.0f, blue);
    }

    private static void setIconColor(float[] destination, float[] color) {
        setIconColor(destination, color[0], color[1], color[2]);
    }

    private static void drawFeatherIcon(FloatList vertices, float x, float y, float size,
                                        int framebufferWidth, int framebufferHeight) {
        float spineR = 0.86f, spineG = 0.76f, spineB = 0.50f;
        float warmR = 0.90f, warmG = 0.86f, warmB = 0.68f;
        float paleR = 0.98f, paleG = 0.96f, paleB = 0.84f;

        // The base of the quill is drawn first, so the vanes overlap it.
        addLineRect(vertices, x + size * 0.28f, y + size * 0.17f,
                x + size * 0.45f, y + size * 0.42f, size * 0.095f,
                0.74f, 0.58f, 0.34f, 0.96f, framebufferWidth, framebufferHeight);

        // Each pair of strokes starts at one point on the spine. The left stroke uses the warm
        // tint and the right the pale one.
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

        // The spine is drawn after the vanes so it stays on top.
        addLineRect(vertices, x + size * 0.31f, y + size * 0.20f,
                x + size * 0.70f, y + size * 0.84f, size * 0.045f,
                spineR, spineG, spineB, 0.98f, framebufferWidth, framebufferHeight);
        // Centred on the spine's upper end point, with the same 0.045 scale as the spine.
        addCircle(vertices, x + size * 0.70f, y + size * 0.84f, size * 0.045f, 14,
                1.0f, 0.98f, 0.88f, 0.90f, framebufferWidth, framebufferHeight);
    }
    /**
     * The art is 16 columns by 32 rows. Through drawPixelArtIcon the pixel is size / 32, and the
     * 16 columns are centred with a quarter of size free on each side.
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
     * Four masks, each 8 rows of 8 characters. 'X' marks a filled cell and a space an empty one.
     */
    private static final String[][] ARMOR_SILHOUETTES = {
            {"        ","  XXXX  "," XXXXXX "," XXXXXX "," XX  XX "," XX  XX ","        ","        "},
            {"XX    XX","XXX  XXX","XXXXXXXX"," XXXXXX "," XXXXXX "," XXXXXX "," XXXXXX ","        "},
            {"XXXXXXXX","XXXXXXXX","XXX  XXX","XX    XX","XX    XX","XX    XX","XX    XX","        "},
            {"        ","        "," XX  XX "," XX  XX "," XX  XX ","XXX  XXX","XXX  XXX","        "}};

}
