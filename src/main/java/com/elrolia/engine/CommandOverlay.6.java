package com.elrolia.engine;

import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.BlockColors;
import com.elrolia.world.ElroLia;

public final class CommandOverlay implements AutoCloseable {

    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            items = new float[initialCapacity];
        }

        /**
         * Reserves room for the next batch before resetting size. Old values stay in the array,
         * and only the first size() entries count as data.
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
         * Growth doubles until the request fits, so repeated adds copy in amortized constant time.
         * For example, capacity 8 asked for 20 goes 8, 16, 32.
         */
        private void ensureCapacity(int requiredCapacity) {
            if (requiredCapacity <= items.length) {
                return;
            }

            int newCapacity = items.length;
            while (newCapacity < requiredCapacity) {
                newCapacity *= 2;
            }

            float[] resized = new float[newCapacity];
            System.arraycopy(items, 0, resized, 0, size);
            items = resized;
        }

        /**
         * Returns the live backing array, not a copy. Only the first size() floats are valid, and
         * a later add can swap in a larger array, so callers should read it after the last add.
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }




    /**
     * Draws one hotbar slot. y grows upward, so y + size is the top edge. stack must be non-null
     * here, because isEmpty() is called on it directly.
     */
    private static void drawHotbarSlot(FloatList vertices, ItemStack stack, int slot, float x, float y, float size,
                                       boolean selected, int framebufferWidth, int framebufferHeight) {
        // The frame scales with the slot but never drops below 2 px. A 40 px slot gets max(2, 2.0)
        // = 2, and a 64 px slot gets 3.2.
        float frameThickness = Math.max(2f, size * 0.05f);
        float innerInset = frameThickness;

        addRect(vertices, x, y, size, size, 0.05f, 0.06f, 0.09f, selected ? 0.66f : 0.50f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + innerInset, y + innerInset, size - innerInset * 2f, size - innerInset * 2f, 0.13f, 0.16f, 0.21f, selected ? 0.52f : 0.32f, framebufferWidth, framebufferHeight);
        // Light strips on the top and left and dark strips on the bottom and right give the bevel.
        // They come after the two fills so they are drawn over them.
        addRect(vertices, x, y + size - frameThickness, size, frameThickness, 0.82f, 0.90f, 1f, 0.24f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, frameThickness, size, 0.72f, 0.80f, 0.94f, 0.16f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, size, frameThickness, 0f, 0f, 0f, 0.36f, framebufferWidth, framebufferHeight);
        addRect(vertices, x + size - frameThickness, y, frameThickness, size, 0f, 0f, 0f, 0.30f, framebufferWidth, framebufferHeight);

        if (selected) {
            // The selection border starts 1 px outside the slot on every side, so it stays visible
            // around the bevel drawn just before it.
            float selectionThickness = Math.max(2.5f, size * 0.055f);
            addRect(vertices, x - 1f, y + size - selectionThickness, size + 2f, selectionThickness + 1f, 1f, 0.82f, 0.36f, 0.96f, framebufferWidth, framebufferHeight);
            addRect(vertices, x - 1f, y - 1f, size + 2f, selectionThickness + 1f, 1f, 0.74f, 0.28f, 0.96f, framebufferWidth, framebufferHeight);
            addRect(vertices, x - 1f, y, selectionThickness + 1f, size, 1f, 0.80f, 0.34f, 0.96f, framebufferWidth, framebufferHeight);
            addRect(vertices, x + size - selectionThickness, y, selectionThickness + 1f, size, 1f, 0.78f, 0.32f, 0.96f, framebufferWidth, framebufferHeight);
        }

        // The slot number sits near the top-left corner and is drawn even for empty slots.
        drawText(vertices, Integer.toString(slot), x + 6f, y + size - 7f, 1.25f, 0.86f, 0.90f, 0.98f, selected ? 0.85f : 0.60f, framebufferWidth, framebufferHeight);
        // An empty slot gets only a faint centered placeholder square and returns before any icon
        // or count is drawn.
        if (stack.isEmpty()) {
            addRect(vertices, x + size * 0.34f, y + size * 0.34f, size * 0.32f, size * 0.32f, 0.35f, 0.42f, 0.50f, 0.16f, framebufferWidth, framebufferHeight);
            return;
        }

        drawItemIcon(vertices, stack.item(), x + size * 0.08f, y + size * 0.09f, size * 0.84f, framebufferWidth, framebufferHeight);

        // A count is shown only for stacks of two or more, right-aligned near the bottom-right
        // corner.
        if (stack.count() > 1) {
            drawTextRight(vertices, Integer.toString(stack.count()), x + size - 5f, y + 13f, 1.45f, 0.96f, 0.98f, 1f, 0.96f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * A count above one is appended, so three of an item reads as the display name followed by " X
     * 3".
     */
    private static String stackDisplayLabel(ItemStack stack) {
        return stack.count() > 1 ? stack.item().displayName() + " X " + stack.count() : stack.item().displayName();
    }

    /**
     * Unlike the hotbar slot, this accepts a null stack and treats it like an empty one. result
     * only raises the shell and border alpha.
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
            drawItemIcon(vertices, stack.item(), x + size * 0.075f, y + size * 0.065f, size * 0.87f, framebufferWidth, framebufferHeight);
            if (stack.count() > 1) {
                drawTextRight(vertices, Integer.toString(stack.count()), x + size - 5f, y + 13f, 1.35f, 0.96f, 0.98f, 1f, 0.95f, framebufferWidth, framebufferHeight);
            }
        } else {
            addRect(vertices, x + size * 0.36f, y + size * 0.36f, size * 0.28f, size * 0.28f, 0.38f, 0.45f, 0.53f, 0.13f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * The dark backdrop extends 5 px past the icon on each side. stack must be non-null and is not
     * checked for emptiness.
     */
    private static void drawLooseStack(FloatList vertices, ItemStack stack, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        addRect(vertices, x - 5f, y - 5f, size + 10f, size + 10f, 0.01f, 0.015f, 0.02f, 0.52f, framebufferWidth, framebufferHeight);
        drawItemIcon(vertices, stack.item(), x, y, size, framebufferWidth, framebufferHeight);
        if (stack.count() > 1) {
            drawTextRight(vertices, Integer.toString(stack.count()), x + size + 8f, y + 11f, 1.4f, 0.96f, 0.98f, 1f, 0.96f, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * The first matching test wins. Narrow checks come before the broad isBlockItem test, so items
     * listed above it get their dedicated icon instead of the generic cube. Moving a check below
     * isBlockItem changes the icon for any block item it covers. A null or empty item draws
     * nothing.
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
        if (item.isBucket()) {
            // One bucket routine serves both variants; only the water flag differs.
            drawBucketIcon(vertices, item.isWaterBucket(), x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        if (item.isIronIngot()) {
            drawIronIngotIcon(vertices, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
        // Coal and raw iron share one routine, which receives the item so it can tell them apart.
        if (item.isCoal() || item.isRawIron()) {
            drawResourceChunkIcon(vertices, item, x, y, size, framebufferWidth, framebufferHeight);
            return;
        }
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
        // The darker band covers the bottom 22% and the highlight covers the top 22%, since y
        // grows upward.
        addRect(vertices, x, y, size, size * 0.22f, item.iconRed() * 0.55f, item.iconGreen() * 0.55f, item.iconBlue() * 0.55f, 0.42f, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y + size * 0.78f, size, size * 0.22f, 1f, 1f, 1f, 0.12f, framebufferWidth, framebufferHeight);
    }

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

    private static void drawStickIcon(FloatList vertices, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        // Any other character, including space, returns false and gets no color.
        drawPixelArtIcon(vertices, STICK_ICON, x, y, size, (token, color) -> switch (token) {
            case 'L' -> { setIconColor(color, 0.78f, 0.49f, 0.21f); yield true; }
            case 'M' -> { setIconColor(color, 0.50f, 0.28f, 0.11f); yield true; }
            case 'D' -> { setIconColor(color, 0.24f, 0.12f, 0.045f); yield true; }
            default -> false;
        }, framebufferWidth, framebufferHeight);
    }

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

    private static void drawWoodIcon(FloatList vertices, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        // Any other character, including space, returns false and gets no color.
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
        // Any other character, including space, returns false and gets no color.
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
     * Both color lookups pass the same arguments except the top/side flag, so the faces come from
     * one sample. The cube spans 9% to 91% of the width and 6% to 95% of the height. For a 40 px
     * box at x = 0, the left and right corners sit at 3.6 and 36.4.
     */
    private static void drawBlockCubeIcon(FloatList vertices, ElroLia.Block block, float x, float y, float size, int framebufferWidth, int framebufferHeight) {
        float[] top = new float[3];
        float[] side = new float[3];
        BlockColors.colorFor(block, 5, 12, 9, true, top);
        BlockColors.colorFor(block, 5, 12, 9, false, side);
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
        addIconQuad(vertices, cx, midBottomY, rightX, midTopY, rightX, bottomY, cx, lowY, side[0] * 0.82f, side[1] * 0.82f, side[2] * 0.82f, 0.99f, framebufferWidth, framebufferHeight);
        addIconQuad(vertices, leftX, midTopY, cx, midBottomY, cx, lowY, leftX, bottomY, side[0] * 0.60f, side[1] * 0.60f, side[2] * 0.60f, 0.99f, framebufferWidth, framebufferHeight);
    }

    private static void drawIronOreIcon(FloatList vertices, float x, float y, float size,
            int framebufferWidth, int framebufferHeight) {
        // The flecks are added after the cube, so they are drawn over its faces.
        drawBlockCubeIcon(vertices, ElroLia.Block.IRON_ORE, x, y, size, framebufferWidth, framebufferHeight);

        // The first three flecks fall inside the top face, which spans 50% to 95% of the height.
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

        // These three sit on the side faces. The first two lie right of center on the right face,
        // and the last lies on the left face.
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
        // Every corner is converted from pixels to normalized device coordinates using the current
        // framebuffer size. The same pixel position therefore maps differently after a resize.
        float a0x = toNdcX(ax, framebufferWidth);
        float a0y = toNdcY(ay, framebufferHeight);
        float b0x = toNdcX(bx, framebufferWidth);
        float b0y = toNdcY(by, framebufferHeight);
        float c0x = toNdcX(cx, framebufferWidth);
        float c0y = toNdcY(cy, framebufferHeight);
        float d0x = toNdcX(dx, framebufferWidth);
        float d0y = toNdcY(dy, framebufferHeight);

        // Each quad appends six vertices. The corners must be given in order around the outline; a
        // crossed order makes the two triangles fold over each other.
        addVertex(vertices, a0x, a0y, r, g, b, a);
        addVertex(vertices, b0x, b0y, r, g, b, a);
        addVertex(vertices, c0x, c0y, r, g, b, a);

        addVertex(vertices, a0x, a0y, r, g, b, a);
        addVertex(vertices, c0x, c0y, r, g, b, a);
        addVertex(vertices, d0x, d0y, r, g, b, a);
    }

    /**
     * These arrays are shared by every icon that uses them. Writing into one recolors all of those
     * icons.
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
        // Outline and steel colors are the same for both variants. Only the interior rows W and B
        // change with the water flag.
        drawPixelArtIcon(vertices, BUCKET_ICON, x, y, size, (token, color) -> switch (token) {
            case 'O' -> { setIconColor(color, IRON_STEEL_OUTLINE); yield true; }
            case 'S' -> { setIconColor(color, IRON_STEEL_GLINT); yield true; }
            case 'L' -> { setIconColor(color, IRON_STEEL_LIGHT); yield true; }
            case 'M' -> { setIconColor(color, IRON_STEEL_MID); yield true; }
            case 'D' -> { setIconColor(color, IRON_STEEL_SHADOW); yield true; }
            case 'W' -> {
                if (water) {
                    setIconColor(color, 0.28f, 0.68f, 0.96f);
                } else {
                    // An empty bucket shows the steel recess color where the water surface would
                    // be.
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

}
