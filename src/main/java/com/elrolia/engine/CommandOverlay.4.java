package com.elrolia.engine;

import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.CraftingGrid;
import com.elrolia.inventory.Hotbar;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;

public final class CommandOverlay implements AutoCloseable {

    private record ChestLayout(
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
            float chestX,
            float chestY
    ) {
    }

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

    private record CampfireLayout(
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
            float fuelX,
            float fuelY,
            float inputX,
            float inputY,
            float outputX,
            float outputY,
            float flameX,
            float flameY,
            float flameSize
    ) {
    }

    /** Growable float buffer holding overlay vertex data. */
    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            items = new float[initialCapacity];
        }

        /**
         * Grows before resetting size, so a caller can reserve room for a whole frame and avoid
         * resizing midway.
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
            // Double the capacity until the requested size fits.
            int nextCapacity = items.length;
            while (nextCapacity < minCapacity) {
                nextCapacity *= 2;
            }
            float[] resized = new float[nextCapacity];
            System.arraycopy(items, 0, resized, 0, size);
            items = resized;
        }

        /**
         * Returns the backing array itself; only the first size() values are valid.
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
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
        FloatList vertices = overlayVertices(140000);
        CampfireLayout layout = campfireLayout(framebufferWidth, framebufferHeight);
        Hotbar hotbar = inventory.hotbar();
        CampfireCookery.Station station = controller.campfireStation();
        // With no station, the flame and arrow render as empty and idle rather than failing.
        float burnFraction = station == null ? 0.0F : station.burnFraction();
        float cookFraction = station == null ? 0.0F : station.cookFraction();
        boolean burning = station != null && station.isBurning();

        // Layering order: full-screen dimming, panel body, warm top accent strip, dark bottom
        // edge.
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.0F, 0.0F, 0.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left, layout.bottom, layout.width, layout.height, 0.060F, 0.050F, 0.050F, 0.94F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left, layout.bottom + layout.height - 3.0F, layout.width, 3.0F, 1.0F, 0.62F, 0.24F, 0.42F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left, layout.bottom, layout.width, 3.0F, 0.030F, 0.010F, 0.010F, 0.60F, framebufferWidth, framebufferHeight);

        float titleY = layout.inputY + layout.slotSize + 44.0F;
        drawText(vertices, "CAMPFIRE COOKING", layout.fuelX, titleY, 2.25F, 1.0F, 0.86F, 0.62F, 0.95F, framebufferWidth, framebufferHeight);
        drawText(vertices, "INVENTORY", layout.inventoryX, layout.inventoryY + layout.slotSize * 3.0F + layout.gap * 2.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);
        drawText(vertices, "RAW", layout.inputX + layout.slotSize + 12.0F, layout.inputY + layout.slotSize * 0.5F + 6.0F, 1.7F, 0.95F, 0.72F, 0.66F, 0.85F, framebufferWidth, framebufferHeight);
        drawText(vertices, "FUEL", layout.fuelX + layout.slotSize + 12.0F, layout.fuelY + layout.slotSize * 0.5F + 6.0F, 1.7F, 0.85F, 0.74F, 0.55F, 0.85F, framebufferWidth, framebufferHeight);
        drawText(vertices, "READY", layout.outputX, layout.outputY + layout.slotSize + 22.0F, 1.7F, 1.0F, 0.83F, 0.52F, 0.9F, framebufferWidth, framebufferHeight);

        // Highlight the output while cooking, and also whenever a stack is waiting there.
        float glow = Math.max(cookFraction * 0.5F, controller.campfireStack(2).isEmpty() ? 0.0F : 0.34F);
        if (glow > 0.0F) {
            float pulse = 0.85F + 0.15F * (float) Math.sin(timeSeconds * 3.4);
            // The glow is added before the output slot so the slot paints over its centre, leaving
            // only a 7 px halo visible.
            addRect(vertices, layout.outputX - 7.0F, layout.outputY - 7.0F, layout.slotSize + 14.0F, layout.slotSize + 14.0F, 1.0F, 0.60F, 0.18F, glow * 0.5F * pulse, framebufferWidth, framebufferHeight);
        }
        drawInventorySlot(vertices, controller.campfireStack(1), layout.inputX, layout.inputY, layout.slotSize, false, framebufferWidth, framebufferHeight);
        drawInventorySlot(vertices, controller.campfireStack(0), layout.fuelX, layout.fuelY, layout.slotSize, false, framebufferWidth, framebufferHeight);
        drawInventorySlot(vertices, controller.campfireStack(2), layout.outputX, layout.outputY, layout.slotSize, false, framebufferWidth, framebufferHeight);

        // Animated pixel-art flame that fills bottom-up with the remaining burn time.
        drawCookingFlame(vertices, layout.flameX, layout.flameY, layout.flameSize, burnFraction, timeSeconds, framebufferWidth, framebufferHeight);
        // Progress arrow that fills as the food cooks, pulsing only while the fire burns.
        drawCookingArrow(vertices, layout, cookFraction, burning, timeSeconds, framebufferWidth, framebufferHeight);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                float x = layout.inventoryX + col * (layout.slotSize + layout.gap);
                // Row 0 is drawn at the top, matching the row flip in campfireHitAt.
                float y = layout.inventoryY + (2 - row) * (layout.slotSize + layout.gap);
                drawInventorySlot(vertices, inventory.stackForInventorySlot(slot), x, y, layout.slotSize, false, framebufferWidth, framebufferHeight);
            }
        }
        for (int slot = 0; slot < hotbar.size(); slot++) {
            float x = layout.hotbarX + slot * (layout.slotSize + layout.gap);
            drawHotbarSlot(vertices, inventory.stackForHotbarSlot(slot), slot + 1, x, layout.hotbarY, layout.slotSize, slot == hotbar.selectedSlot(), framebufferWidth, framebufferHeight);
        }

        ItemStack carriedStack = controller.carriedStack();
        // A carried stack is drawn last so it sits above every slot. The tooltip appears only when
        // nothing is carried.
        if (carriedStack != null && !carriedStack.isEmpty()) {
            // The carried stack is centred on the cursor at 84% of slot size.
            float size = layout.slotSize * 0.84F;
            drawLooseStack(vertices, carriedStack, cursorX - size * 0.5F, cursorY - size * 0.5F, size, framebufferWidth, framebufferHeight);
        } else {
            InventorySlotRef hit = campfireHitAt(cursorX, cursorY, framebufferWidth, framebufferHeight);
            ItemStack hovered = switch (hit.area()) {
                case INVENTORY -> inventory.stackForInventorySlot(hit.slot());
                case HOTBAR -> inventory.stackForHotbarSlot(hit.slot());
                case COOKING_FUEL -> controller.campfireStack(0);
                case COOKING_INPUT -> controller.campfireStack(1);
                case COOKING_OUTPUT -> controller.campfireStack(2);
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
        int rows = COOKING_FLAME.length;
        // The width is taken from the first string, so every row must have the same length or
        // charAt would go out of range.
        int cols = COOKING_FLAME[0].length();
        // Square pixels sized to the larger dimension; at the prompt's 26 px size each art pixel
        // is 2.6 px. The centring offsets below are zero for the 10x10 art.
        float pixel = size / Math.max(rows, cols);
        float artLeft = x + (size - cols * pixel) * 0.5F;
        float artBottom = y + (size - rows * pixel) * 0.5F;
        float flicker = 0.06F * (float) Math.sin(timeSeconds * 9.0) + 0.04F * (float) Math.sin(timeSeconds * 23.0);
        // Flicker of up to ±0.10 is added only while some fuel remains, so an empty fire stays
        // fully dark. Even at burnFraction 1.0 a negative flicker can drop litRows to 9,
        // unlighting the top row. At 0.5 with no flicker, litRows is 5 and the bottom five rows
        // are lit.
        float litRows = Math.max(0.0F, Math.min(1.0F, burnFraction + (burnFraction > 0.0F ? flicker : 0.0F))) * rows;
        for (int row = 0; row < rows; row++) {
            String line = COOKING_FLAME[row];
            // The art strings are listed top-first, so the row index is flipped to position rows
            // from the bottom up.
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
                        // Any non-space character other than 'Y' or 'O' is drawn in the base
                        // colour.
                        default -> {
                            r = 0.88F;
                            g = 0.26F;
                            b = 0.07F;
                        }
                    }
                } else {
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
        float startX = layout.flameX + layout.flameSize + 26.0F;
        float endX = layout.outputX - 26.0F;
        float centerY = layout.outputY + layout.slotSize * 0.5F;
        float thickness = 12.0F;
        float headSize = 20.0F;
        // Space for the arrow head (headSize) is reserved after the track. When the layout leaves
        // 8 px or less, nothing is drawn at all.
        float trackWidth = endX - startX - headSize;
        if (trackWidth <= 8.0F) {
            return;
        }
        addRect(vertices, startX, centerY - thickness * 0.5F, trackWidth, thickness, 0.16F, 0.12F, 0.10F, 0.95F, framebufferWidth, framebufferHeight);
        // The head is two 6 px columns: a full-height block followed by a half-height tip, 12 px
        // in total.
        addRect(vertices, startX + trackWidth, centerY - headSize * 0.5F, 6.0F, headSize, 0.16F, 0.12F, 0.10F, 0.95F, framebufferWidth, framebufferHeight);
        addRect(vertices, startX + trackWidth + 6.0F, centerY - headSize * 0.25F, 6.0F, headSize * 0.5F, 0.16F, 0.12F, 0.10F, 0.95F, framebufferWidth, framebufferHeight);
        if (cookFraction > 0.0F) {
            float pulse = burning ? 0.90F + 0.10F * (float) Math.sin(timeSeconds * 7.0) : 0.80F;
            // The fill is inset 2 px on every side and its width scales directly with
            // cookFraction, which is expected to lie in 0..1. While burning, pulse ranges
            // 0.80..1.00, moving green between 0.596 and 0.72; otherwise it is fixed at 0.80.
            addRect(vertices, startX + 2.0F, centerY - thickness * 0.5F + 2.0F, (trackWidth - 4.0F) * cookFraction, thickness - 4.0F, 1.0F, 0.62F * pulse + 0.10F, 0.16F, 0.98F, framebufferWidth, framebufferHeight);
        }
    }

    /** Small centred prompt inviting the player to cook at a campfire. */
    public void renderCampfirePrompt(float timeSeconds, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(9000);
        float pulse = 0.82F + 0.18F * (float) Math.sin(timeSeconds * 4.2);
        float centerX = framebufferWidth * 0.5F;
        float baselineY = framebufferHeight * 0.30F;
        String message = "RIGHT CLICK TO COOK";
        float scale = 2.0F;
        float textWidth = textWidth(message, scale);
        float flameSize = 26.0F;
        // Flame, a 10 px gap, then the text, with the whole group centred on the screen.
        float totalWidth = flameSize + 10.0F + textWidth;
        float left = centerX - totalWidth * 0.5F;
        // The backdrop pads 12 px on each side and is 7 * 2 + 22 = 36 px tall at scale 2.
        addRect(vertices, left - 12.0F, baselineY - 12.0F, totalWidth + 24.0F, 7.0F * scale + 22.0F, 0.05F, 0.03F, 0.02F, 0.62F * pulse, framebufferWidth, framebufferHeight);
        // Passes a full burn fraction, so only flicker can briefly dim the top row.
        drawCookingFlame(vertices, left, baselineY - 6.0F, flameSize, 1.0F, timeSeconds, framebufferWidth, framebufferHeight);
        drawText(vertices, message, left + flameSize + 10.0F, baselineY + 7.0F * scale - 4.0F, scale, 1.0F, 0.85F * pulse + 0.10F, 0.45F, 0.95F, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    /** True when the point lies on the campfire cooking panel. */
    public static boolean campfirePanelContains(float x, float y, int framebufferWidth, int framebufferHeight) {
        CampfireLayout layout = campfireLayout(framebufferWidth, framebufferHeight);
        return contains(x, y, layout.left, layout.bottom, layout.width, layout.height);
    }

    /** Resolves a pointer position on the campfire screen to a slot, covering cooking slots and the player's own. */
    public static InventorySlotRef campfireHitAt(float x, float y, int framebufferWidth, int framebufferHeight) {
        CampfireLayout layout = campfireLayout(framebufferWidth, framebufferHeight);
        // Checks run in order and the first match wins, so cooking slots take precedence over the
        // player's grids wherever they overlap. Cooking areas always report slot 0; the renderer
        // maps fuel, input and output to campfire stacks 0, 1 and 2.
        if (contains(x, y, layout.fuelX, layout.fuelY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.COOKING_FUEL, 0);
        }
        if (contains(x, y, layout.inputX, layout.inputY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.COOKING_INPUT, 0);
        }
        if (contains(x, y, layout.outputX, layout.outputY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.COOKING_OUTPUT, 0);
        }
        int inventorySlot = slotAtGrid(x, y, layout.inventoryX, layout.inventoryY, layout.slotSize, layout.gap, 9, 3);
        if (inventorySlot >= 0) {
            int col = inventorySlot % 9;
            // The grid index is read as counting rows from the bottom, but slots are drawn with
            // row 0 at the top (see the render loop), so the row is flipped. For example, the
            // bottom-left cell gives index 0, which becomes row 2 and slot 18.
            int rowFromBottom = inventorySlot / 9;
            int row = 2 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.INVENTORY, row * 9 + col);
        }
        int hotbarSlot = slotAtGrid(x, y, layout.hotbarX, layout.hotbarY, layout.slotSize, layout.gap, 9, 1);
        if (hotbarSlot >= 0) {
            return new InventorySlotRef(InventorySlotRef.Area.HOTBAR, hotbarSlot);
        }
        return InventorySlotRef.none();
    }

    public static boolean inventoryPanelContains(float x, float y, int framebufferWidth, int framebufferHeight, CraftingGrid craftingGrid) {
        // The panel size depends on the crafting grid's dimensions, so this must be given the same
        // grid used for drawing and hit testing.
        InventoryLayout layout = inventoryLayout(framebufferWidth, framebufferHeight, craftingGrid.columns(), craftingGrid.rows());
        return contains(x, y, layout.left, layout.bottom, layout.width, layout.height);
    }

    public static boolean chestPanelContains(float x, float y, int framebufferWidth, int framebufferHeight) {
        ChestLayout layout = chestLayout(framebufferWidth, framebufferHeight);
        return contains(x, y, layout.left, layout.bottom, layout.width, layout.height);
    }

    public static InventorySlotRef inventoryHitAt(float x, float y, int framebufferWidth, int framebufferHeight, CraftingGrid craftingGrid) {
        int craftingColumns = craftingGrid.columns();
        int craftingRows = craftingGrid.rows();
        InventoryLayout layout = inventoryLayout(framebufferWidth, framebufferHeight, craftingColumns, craftingRows);
        int craftingSlot = slotAtGrid(x, y, layout.craftingX, layout.craftingY, layout.slotSize, layout.gap, craftingColumns, craftingRows);
        if (craftingSlot >= 0) {
            int col = craftingSlot % craftingColumns;
            int rowFromBottom = craftingSlot / craftingColumns;
            // The same flip applies to a crafting grid of any height. In a 2x2 grid, grid index 0
            // (bottom-left) becomes row 1 and slot 2.
            int row = craftingRows - 1 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.CRAFTING, row * craftingColumns + col);
        }
        if (contains(x, y, layout.resultX, layout.resultY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.CRAFTING_RESULT, 0);
        }
        if (contains(x, y, layout.ammoX, layout.ammoY, layout.slotSize, layout.slotSize)) {
            return new InventorySlotRef(InventorySlotRef.Area.AMMO, 0);
        }
        int armorSlot = slotAtGrid(x, y, layout.armorX, layout.armorY, layout.slotSize, layout.gap, 1, 4);
        if (armorSlot >= 0) {
            // The armor column is reversed as well: the bottom cell (grid index 0) maps to armor
            // slot 3, and the top cell maps to armor slot 0.
            return new InventorySlotRef(InventorySlotRef.Area.ARMOR, 3 - armorSlot);
        }
        int inventorySlot = slotAtGrid(x, y, layout.inventoryX, layout.inventoryY, layout.slotSize, layout.gap, 9, 3);
        if (inventorySlot >= 0) {
            int col = inventorySlot % 9;
            int rowFromBottom = inventorySlot / 9;
            int row = 2 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.INVENTORY, row * 9 + col);
        }
        int hotbarSlot = slotAtGrid(x, y, layout.hotbarX, layout.hotbarY, layout.slotSize, layout.gap, 9, 1);
        if (hotbarSlot >= 0) {
            return new InventorySlotRef(InventorySlotRef.Area.HOTBAR, hotbarSlot);
        }
        return InventorySlotRef.none();
    }

    public void renderCrosshair(boolean targetingBlock, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(128);
        float centerX = framebufferWidth * 0.5F;
        float centerY = framebufferHeight * 0.5F;
        // When a block is targeted the crosshair tightens its gap, lengthens and thickens its
        // arms, and turns a brighter warm colour.
        float gap = targetingBlock ? 5.0F : 6.0F;
        float length = targetingBlock ? 13.0F : 11.0F;
        float thickness = targetingBlock ? 2.6F : 2.0F;
        float r = targetingBlock ? 1.0F : 0.88F;
        float g = targetingBlock ? 0.92F : 0.96F;
        float b = targetingBlock ? 0.30F : 1.0F;
        float a = targetingBlock ? 0.94F : 0.72F;

        // Four arms placed around a central gap, then a small centre dot at slightly lower alpha.
        addRect(vertices, centerX - gap - length, centerY - thickness * 0.5F, length, thickness, r, g, b, a, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX + gap, centerY - thickness * 0.5F, length, thickness, r, g, b, a, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX - thickness * 0.5F, centerY + gap, thickness, length, r, g, b, a, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX - thickness * 0.5F, centerY - gap - length, thickness, length, r, g, b, a, framebufferWidth, framebufferHeight);
        addRect(vertices, centerX - 1.25F, centerY - 1.25F, 2.5F, 2.5F, r, g, b, a * 0.85F, framebufferWidth, framebufferHeight);
        drawOverlayVertices(vertices);
    }

    public void renderUnderwaterFilter(float time, int framebufferWidth, int framebufferHeight) {
        FloatList vertices = overlayVertices(18000);
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.020F, 0.220F, 0.340F, 0.24F, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight * 0.18F, 0.0F, 0.08F, 0.13F, 0.17F, framebufferWidth, framebufferHeight);
        addRect(vertices, 0.0F, framebufferHeight * 0.82F, framebufferWidth, framebufferHeight * 0.18F, 0.0F, 0.10F, 0.16F, 0.12F, framebufferWidth, framebufferHeight);
        for (int i = 0; i < 9; i++) {
            // Nine bands run from 16% to 85.6% of the height (0.16 + 8 * 0.087).
            float y = framebufferHeight * (0.16F + i * 0.087F);
            float wave = (float) Math.sin(time * 0.78F + i * 0.91F);
            float xOffset = wave * 38.0F;
            // Band alpha follows the wave from 0.020 to 0.046.
            float alpha = 0.020F + (wave * 0.5F + 0.5F) * 0.026F;
            // Bands extend 70 px past each screen edge, so the ±38 px sway never exposes an end.
            addRect(vertices, -70.0F + xOffset, y, framebufferWidth + 140.0F, 4.0F, 0.55F, 0.86F, 1.0F, alpha, framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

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

        // Rounding up shows at least one bubble while any air remains: 0.01 shows 1 bubble, 0.25
        // shows 3.
        int filledBubbles = (int) Math.ceil(clampedAir * 10.0F);
        // The threshold is inclusive, so exactly a quarter of the air already counts as low, as
        // does zero.
        boolean lowAir = clampedAir <= 0.25F;
        // 139.5 is 4.5 bubble spacings of 31 px, so the ten bubbles sit symmetrically around the
        // centre.
        float startX = centerX - 139.5F;
        for (int i = 0; i < 10; i++) {
            float bubbleX = startX + i * 31.0F;
            float bubbleY = bottom + 24.0F;
            boolean filled = i < filledBubbles;
            float alpha = filled ? 0.82F : 0.22F;
            float r = lowAir && filled ? 1.0F : 0.70F;
            float g = lowAir && filled ? 0.44F : 0.91F;
            float b = lowAir && filled ? 0.34F : 1.0F;
            addCircle(vertices, bubbleX, bubbleY, 10.5F, 18, r, g, b, alpha, framebufferWidth, framebufferHeight);
            addCircle(vertices, bubbleX - 3.4F, bubbleY + 3.6F, 2.8F, 10, 0.96F, 1.0F, 1.0F, filled ? 0.80F : 0.30F, framebufferWidth, framebufferHeight);
        }
        if (lowAir) {
            drawTextCentered(vertices, "LOW AIR", centerX, bottom + 14.0F, 1.55F, 1.0F, 0.58F, 0.44F, 0.95F, framebufferWidth, framebufferHeight);
        }
        drawOverlayVertices(vertices);
    }

}
