package com.elrolia.engine;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.FlowerGeometry;

/**
 * Builds 2D icon geometry into a FloatList. Every coordinate is a fraction of the icon size, so
 * icons scale with the slot, and the framebuffer dimensions pass through to the primitive helpers.
 */
public final class CommandOverlay implements AutoCloseable {
    /**
     * Shared palettes, each {red, green, blue}. The native set colors the raw iron chunk. The
     * steel set colors the ingot, the iron pick and the iron sword, so changing one entry changes
     * all of them.
     */
    private static final float[] IRON_NATIVE_HIGHLIGHT = {0.94f, 0.73f, 0.51f};
    private static final float[] IRON_NATIVE_LIGHT = {0.82f, 0.58f, 0.38f};
    private static final float[] IRON_NATIVE_RUST = {0.62f, 0.38f, 0.24f};
    private static final float[] IRON_NATIVE_SHADOW = {0.46f, 0.27f, 0.16f};
    private static final float[] IRON_NATIVE_OUTLINE = {0.27f, 0.17f, 0.11f};
    private static final float[] IRON_NATIVE_FISSURE = {0.34f, 0.2f, 0.12f};
    private static final float[] IRON_STEEL_GLINT = {0.97f, 0.99f, 1f};
    private static final float[] IRON_STEEL_LIGHT = {0.8f, 0.85f, 0.92f};
    private static final float[] IRON_STEEL_MID = {0.62f, 0.68f, 0.76f};
    private static final float[] IRON_STEEL_SHADOW = {0.43f, 0.48f, 0.57f};
    private static final float[] IRON_STEEL_OUTLINE = {0.25f, 0.29f, 0.36f};
    private static final float[] IRON_STEEL_RECESS = {0.34f, 0.39f, 0.47f};

    /**
     * Growable float buffer that all icon helpers append vertex data into.
     */
    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            items = new float[initialCapacity];
        }

        /**
         * Capacity is reserved before size drops to zero, so the old contents are still copied if
         * the array grows. The stale floats stay in the array but fall outside size.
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
         * Growth doubles the current length until it fits, so a 64-float list asked for 130
         * becomes 256. Only the first size entries are copied across.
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
         * Returns the backing array itself, which can be longer than size(). Only the first size()
         * floats are valid. Any later add that grows the list swaps in a new array, so a reference
         * taken earlier stops seeing new values.
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }

    /**
     * Pixel-art grids of 12 rows by 12 characters. Each letter is looked up in the drawing
     * method's switch; spaces and unknown letters draw nothing.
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
     * Any item that is not coal gets the raw iron art, so a new resource chunk type needs its own
     * branch here.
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

    private static void drawRawCoalIcon(FloatList vertices, float x, float y, float size,
                                        int framebufferWidth, int framebufferHeight) {
        // Overlapping circles are drawn largest and darkest first, with the lighter small ones
        // last so they sit on top as highlights. Reordering them would hide the highlights.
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

    private static void drawPickIcon(FloatList vertices, ItemType item, float x, float y, float size,
                                     int framebufferWidth, int framebufferHeight) {
        // Iron picks ignore these and use the steel palette. Other picks derive shades from the
        // item color: 'H' and 'L' at 1.18 times, 'h' at 0.72 times, so a head red of 0.5 gives
        // 0.59 and 0.36.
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

        // Drawing goes back to front: the wide outline stroke first, then the narrower blade over
        // it, which leaves a rim of 0.025 size on each side. The thin edge highlight and a tip
        // square go on top.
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

        // The crossguard runs perpendicular to the blade, centered near (0.415, 0.395) of size,
        // just below where the blade starts at 0.42 or 0.43.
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
        // The grip runs from the guard back toward the pommel corner, along the same diagonal as
        // the blade.
        addLineRect(vertices,
            x + size * 0.38f, y + size * 0.38f,
            x + size * 0.18f, y + size * 0.18f,
            size * 0.125f, 0.46f, 0.30f, 0.14f, 0.98f, framebufferWidth, framebufferHeight);

        // Three short cross strokes on the grip at t = 0.23, 0.29 and 0.35. Each spans 0.04 size
        // either side of the grip diagonal and runs perpendicular to it.
        for (int wrap = 0; wrap < 3; wrap++) {
            float t = 0.23f + wrap * 0.06f;
            addLineRect(vertices,
                x + size * (t - 0.04f), y + size * (t + 0.04f),
                x + size * (t + 0.04f), y + size * (t - 0.04f),
                size * 0.018f, 0.26f, 0.16f, 0.07f, 0.90f, framebufferWidth, framebufferHeight);
        }

        // Pommel at the far end of the grip. The iron version is an outline disc with a smaller
        // steel disc on top.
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

    private static void drawMagicDustIcon(FloatList vertices, float x, float y, float size,
                                          int framebufferWidth, int framebufferHeight) {
        // A pile that narrows as y rises, with widths 0.52, 0.32 and 0.14 of size. Three loose
        // specks follow higher up.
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

    private static void drawChestIcon(FloatList vertices, float x, float y, float size,
                                      int framebufferWidth, int framebufferHeight) {
        // cx is the front vertical edge of the box, and lx and rx are the side corners. y values
        // rise toward the lid top, from botY at 0.03 to topY at 0.88 of size.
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

        // Faces go lower body first, then lid sides, then the top, so each later face covers the
        // seams of the earlier ones.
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
        addIconLine(vertices, lx, bandSideY, cx, bandFrontY, bandThickness,
            0.28f, 0.17f, 0.06f, 0.95f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, cx, bandFrontY, rx, bandSideY, bandThickness,
            0.28f, 0.17f, 0.06f, 0.95f, framebufferWidth, framebufferHeight);
        // The plank seam sits 47 percent of the way from the bottom edge up to the band, on both
        // the front edge and the sides, so it stays parallel to the band.
        float plankCenterY = botY + (bandFrontY - botY) * 0.47f;
        float plankSideY = lowerY + (bandSideY - lowerY) * 0.47f;
        addIconLine(vertices, lx, plankSideY, cx, plankCenterY, size * 0.010f,
            0.31f, 0.19f, 0.07f, 0.52f, framebufferWidth, framebufferHeight);
        addIconLine(vertices, cx, plankCenterY, rx, plankSideY, size * 0.010f,
            0.31f, 0.19f, 0.07f, 0.52f, framebufferWidth, framebufferHeight);

        // The clasp centers on the middle of the right face at the band, at x + 0.725 size and y +
        // 0.525 size. A dark backing goes first, then the gold plate, then a small highlight
        // strip.
        float claspCenterX = (cx + rx) * 0.5f;
        float claspBandY = (bandFrontY + bandSideY) * 0.5f;
        addRect(vertices, claspCenterX - size * 0.080f, claspBandY - size * 0.160f, size * 0.160f, size * 0.210f,
            0.22f, 0.14f, 0.05f, 0.98f, framebufferWidth, framebufferHeight);
        addRect(vertices, claspCenterX - size * 0.052f, claspBandY - size * 0.140f, size * 0.104f, size * 0.170f,
            0.87f, 0.72f, 0.28f, 0.99f, framebufferWidth, framebufferHeight);
        addRect(vertices, claspCenterX - size * 0.034f, claspBandY - size * 0.010f, size * 0.068f, size * 0.027f,
            1.00f, 0.88f, 0.43f, 0.92f, framebufferWidth, framebufferHeight);
    }

    private static void drawFlowerIcon(FloatList vertices, ItemType item, float x, float y, float size,
                                       int framebufferWidth, int framebufferHeight) {
        // Petal and center colors follow the item's block. Stem and leaf colors are the same for
        // every flower.
        float[] petal = FlowerGeometry.petalColor(item.block());
        float[] center = FlowerGeometry.centerColor(item.block());
        float[] stem = FlowerGeometry.STEM_COLOR;
        float[] leaf = FlowerGeometry.LEAF_COLOR;
        // The stem is drawn before the head. It ends at 0.56 size, under the lower petal that
        // spans 0.47 to 0.74, so its top is hidden.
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
        // Four squares are shifted up, down, left and right by petalOffset. The offset 0.115 is
        // less than the half-width 0.135, so they overlap and leave no gap in the middle. The
        // center square drawn last covers that middle.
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
        // Rails go first, then three rungs at 0.31, 0.52 and 0.73 of size, 0.21 apart. The rungs
        // are drawn over the rails, between their centers.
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

    private static void drawBowIcon(FloatList vertices, float x, float y, float size,
                                    int framebufferWidth, int framebufferHeight) {
        // The two limbs meet at (0.36, 0.49). The string is vertical at x 0.56 and ends exactly at
        // the limb tips, 0.13 and 0.87, so moving a tip means moving the string too.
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
        // Drawn last so this near-horizontal stroke crosses over both limbs and the string.
        addLineRect(vertices,
            x + size * 0.33f, y + size * 0.48f,
            x + size * 0.72f, y + size * 0.50f,
            size * 0.055f, 0.42f, 0.25f, 0.10f, 0.78f, framebufferWidth, framebufferHeight);
    }

}
