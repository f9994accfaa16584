package com.elrolia.engine;

import com.elrolia.inventory.CraftingGrid;
import com.elrolia.inventory.Hotbar;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;

public final class CommandOverlay implements AutoCloseable {

    public void renderInventory(Inventory inventory,
                                CraftingGrid craftingGrid,
                                ItemStack carriedStack,
                                float cursorX,
                                float cursorY,
                                int framebufferWidth,
                                int framebufferHeight) {
        FloatList vertices = overlayVertices(140_000);
        InventoryLayout layout = inventoryLayout(framebufferWidth, framebufferHeight, craftingGrid.columns(), craftingGrid.rows());
        Hotbar hotbar = inventory.hotbar();

        // The rects are painted in order, so later ones cover earlier ones. The full-screen dim
        // comes first, then the panel, then a 3-pixel highlight at the top edge and a 3-pixel
        // shade at the bottom edge.
        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.0F, 0.0F, 0.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), layout.height(), 0.050F, 0.070F, 0.090F, 0.94F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom() + layout.height() - 3.0F, layout.width(), 3.0F, 0.78F, 0.92F, 1.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), 3.0F, 0.010F, 0.020F, 0.030F, 0.60F, framebufferWidth, framebufferHeight);

        // The title sits 31 pixels above the top of the three-row grid. Y grows upward from the
        // panel bottom.
        drawText(vertices, "INVENTORY", layout.inventoryX(), layout.inventoryY() + layout.slotSize() * 3.0F + layout.gap() * 2.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);
        String craftingTitle = craftingGrid.isWorkbenchSized() ? "WORKBENCH" : "CRAFTING";
        // The crafting title clears rows() slots and rows() - 1 gaps, so it follows the grid
        // height on both sizes.
        drawText(vertices, craftingTitle, layout.craftingX(), layout.craftingY() + layout.slotSize() * craftingGrid.rows() + layout.gap() * (craftingGrid.rows() - 1) + 31.0F, 2.10F, 0.86F, 0.93F, 1.0F, 0.88F, framebufferWidth, framebufferHeight);
        drawText(vertices, "AMMO", layout.ammoX(), layout.ammoY() + layout.slotSize() + 24.0F, 1.85F, 0.86F, 0.93F, 1.0F, 0.82F, framebufferWidth, framebufferHeight);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                float x = layout.inventoryX() + col * (layout.slotSize() + layout.gap());
                float y = inventorySlotY(layout, row);
                drawInventorySlot(vertices, inventory.stackForInventorySlot(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
            }
        }

        for (int slot = 0; slot < hotbar.size(); slot++) {
            float x = layout.hotbarX() + slot * (layout.slotSize() + layout.gap());
            // Hotbar numbers are shown from 1, while slot indices start at 0.
            drawHotbarSlot(vertices, inventory.stackForHotbarSlot(slot), slot + 1, x, layout.hotbarY(), layout.slotSize(), slot == hotbar.selectedSlot(), framebufferWidth, framebufferHeight);
        }

        for (int slot = 0; slot < craftingGrid.size(); slot++) {
            // Crafting slots are laid out row-major, so slot / columns is the row and slot %
            // columns is the column.
            int col = slot % craftingGrid.columns();
            int row = slot / craftingGrid.columns();
            float x = layout.craftingX() + col * (layout.slotSize() + layout.gap());
            float y = craftingSlotY(layout, row, craftingGrid.rows());
            drawInventorySlot(vertices, craftingGrid.stackAt(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
        }
        drawCraftingArrow(vertices, layout, craftingGrid.columns(), framebufferWidth, framebufferHeight);
        drawInventorySlot(vertices, craftingGrid.result(), layout.resultX(), layout.resultY(), layout.slotSize(), true, framebufferWidth, framebufferHeight);

        for (int slot = 0; slot < 4; slot++) {
            float y = armorSlotY(layout, slot);
            ItemStack stack = inventory.armorStack(slot);
            drawInventorySlot(vertices, stack, layout.armorX(), y, layout.slotSize(), false,
                    framebufferWidth, framebufferHeight);
            // The silhouette is drawn only over an empty armor slot, as a hint for what it takes.
            if (stack.isEmpty()) {
                drawPixelSilhouette(vertices, ARMOR_SILHOUETTES[slot], layout.armorX(), y, layout.slotSize(),
                        framebufferWidth, framebufferHeight);
            }
        }
        drawPlayerAvatar(vertices, layout.avatarX(), layout.avatarY(), layout.avatarWidth(),
                layout.avatarHeight(), framebufferWidth, framebufferHeight);
        drawInventorySlot(vertices, inventory.ammoStack(), layout.ammoX(), layout.ammoY(), layout.slotSize(), false, framebufferWidth, framebufferHeight);
        if (inventory.ammoStack().isEmpty()) {
            drawPixelSilhouette(vertices, AMMO_SILHOUETTE, layout.ammoX(), layout.ammoY(), layout.slotSize(), framebufferWidth, framebufferHeight);
        }

        // The carried stack is drawn last, centred on the cursor at 84% of a slot. While something
        // is carried, no hover tooltip is shown.
        if (carriedStack != null && !carriedStack.isEmpty()) {
            float size = layout.slotSize() * 0.84F;
            drawLooseStack(vertices, carriedStack, cursorX - size * 0.5F, cursorY - size * 0.5F, size, framebufferWidth, framebufferHeight);
        } else {
            InventorySlotRef hit = inventoryHitAt(cursorX, cursorY, framebufferWidth, framebufferHeight, craftingGrid);
            ItemStack hovered = switch (hit.area()) {
                case INVENTORY -> inventory.stackForInventorySlot(hit.slot());
                case HOTBAR -> inventory.stackForHotbarSlot(hit.slot());
                case CRAFTING -> craftingGrid.stackAt(hit.slot());
                case CRAFTING_RESULT -> craftingGrid.result();
                case AMMO -> inventory.ammoStack();
                case ARMOR -> inventory.armorStack(hit.slot());
                // Areas this screen does not show, and a miss, fall back to an empty stack, which
                // draws no tooltip.
                default -> ItemStack.empty();
            };
            drawHoverTooltip(vertices, hovered, cursorX, cursorY, framebufferWidth, framebufferHeight);
        }

        // Everything is collected into one vertex list and submitted once, after all the other
        // drawing.
        drawOverlayVertices(vertices);
    }


    public void renderChestScreen(Inventory inventory,
                                  InventoryScreenController controller,
                                  float cursorX,
                                  float cursorY,
                                  int framebufferWidth,
                                  int framebufferHeight) {
        FloatList vertices = overlayVertices(140_000);
        ChestLayout layout = chestLayout(framebufferWidth, framebufferHeight);
        Hotbar hotbar = inventory.hotbar();

        addRect(vertices, 0.0F, 0.0F, framebufferWidth, framebufferHeight, 0.0F, 0.0F, 0.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), layout.height(), 0.050F, 0.070F, 0.090F, 0.94F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom() + layout.height() - 3.0F, layout.width(), 3.0F, 0.78F, 0.92F, 1.0F, 0.32F, framebufferWidth, framebufferHeight);
        addRect(vertices, layout.left(), layout.bottom(), layout.width(), 3.0F, 0.010F, 0.020F, 0.030F, 0.60F, framebufferWidth, framebufferHeight);

        drawText(vertices, "CHEST", layout.chestX(), layout.chestY() + layout.slotSize() * 5.0F + layout.gap() * 4.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);
        drawText(vertices, "INVENTORY", layout.inventoryX(), layout.inventoryY() + layout.slotSize() * 3.0F + layout.gap() * 2.0F + 31.0F, 2.25F, 0.86F, 0.93F, 1.0F, 0.92F, framebufferWidth, framebufferHeight);

        // Chest rows are drawn upward so row 0 is the top row of the 10 x 5 container.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 10; col++) {
                int slot = row * 10 + col;
                float x = layout.chestX() + col * (layout.slotSize() + layout.gap());
                float y = layout.chestY() + (4 - row) * (layout.slotSize() + layout.gap());
                drawInventorySlot(vertices, controller.chestStack(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                float x = layout.inventoryX() + col * (layout.slotSize() + layout.gap());
                float y = layout.inventoryY() + (2 - row) * (layout.slotSize() + layout.gap());
                drawInventorySlot(vertices, inventory.stackForInventorySlot(slot), x, y, layout.slotSize(), false, framebufferWidth, framebufferHeight);
            }
        }

        for (int slot = 0; slot < hotbar.size(); slot++) {
            float x = layout.hotbarX() + slot * (layout.slotSize() + layout.gap());
            drawHotbarSlot(vertices, inventory.stackForHotbarSlot(slot), slot + 1, x, layout.hotbarY(), layout.slotSize(), slot == hotbar.selectedSlot(), framebufferWidth, framebufferHeight);
        }

        // The carried stack comes from the controller here, not from a parameter. A null or empty
        // stack counts as carrying nothing.
        ItemStack carriedStack = controller.carriedStack();
        if (carriedStack != null && !carriedStack.isEmpty()) {
            float size = layout.slotSize() * 0.84F;
            drawLooseStack(vertices, carriedStack, cursorX - size * 0.5F, cursorY - size * 0.5F, size, framebufferWidth, framebufferHeight);
        } else {
            InventorySlotRef hit = chestHitAt(cursorX, cursorY, framebufferWidth, framebufferHeight);
            ItemStack hovered = switch (hit.area()) {
                case INVENTORY -> inventory.stackForInventorySlot(hit.slot());
                case HOTBAR -> inventory.stackForHotbarSlot(hit.slot());
                case CHEST -> controller.chestStack(hit.slot());
                // Only the chest, inventory and hotbar can be hovered on this screen. Any other
                // result shows no tooltip.
                default -> ItemStack.empty();
            };
            drawHoverTooltip(vertices, hovered, cursorX, cursorY, framebufferWidth, framebufferHeight);
        }

        drawOverlayVertices(vertices);
    }

    private static void drawHoverTooltip(FloatList vertices,
                                         ItemStack stack,
                                         float cursorX,
                                         float cursorY,
                                         int framebufferWidth,
                                         int framebufferHeight) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        String name = stack.item().displayName();
        float scale = 1.80F;
        float paddingX = 12.0F;
        float paddingY = 9.0F;
        float width = textWidth(name, scale) + paddingX * 2.0F;
        // One text line is taken as 7 units high times the scale. At 1.80 the box is 12.6 + 18 =
        // 30.6 high.
        float height = 7.0F * scale + paddingY * 2.0F;
        // The tooltip is offset 22 by 20 from the cursor and clamped to stay 8 pixels inside the
        // framebuffer. If it is wider than the framebuffer less 16, the left clamp wins.
        float x = Math.max(8.0F, Math.min(cursorX + 22.0F, framebufferWidth - width - 8.0F));
        float y = Math.max(8.0F, Math.min(cursorY + 20.0F, framebufferHeight - height - 8.0F));
        // The border rect is drawn first and is 2 pixels larger on every side, so the fill drawn
        // after it leaves a frame.
        addRect(vertices, x - 2.0F, y - 2.0F, width + 4.0F, height + 4.0F, 0.36F, 0.22F, 0.62F, 0.85F, framebufferWidth, framebufferHeight);
        addRect(vertices, x, y, width, height, 0.050F, 0.030F, 0.100F, 0.94F, framebufferWidth, framebufferHeight);
        drawText(vertices, name, x + paddingX, y + paddingY + 7.0F * scale, scale, 0.95F, 0.96F, 1.0F, 0.98F, framebufferWidth, framebufferHeight);
    }

    public static InventorySlotRef chestHitAt(float x,
                                              float y,
                                              int framebufferWidth,
                                              int framebufferHeight) {
        ChestLayout layout = chestLayout(framebufferWidth, framebufferHeight);
        // The areas are tested chest, then inventory, then hotbar, and the first grid that claims
        // the point wins. A point outside all three gives InventorySlotRef.none().
        int chestSlot = slotAtGrid(x, y, layout.chestX(), layout.chestY(), layout.slotSize(), layout.gap(), 10, 5);
        if (chestSlot >= 0) {
            // slotAtGrid's index is treated here as counting rows from chestY upward, but storage
            // row 0 is drawn at the top (4 - row when rendering), so the row is flipped back. For
            // example, chestSlot 3 gives col 3, rowFromBottom 0, row 4, and chest slot 43.
            int col = chestSlot % 10;
            int rowFromBottom = chestSlot / 10;
            int row = 4 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.CHEST, row * 10 + col);
        }
        int inventorySlot = slotAtGrid(x, y, layout.inventoryX(), layout.inventoryY(), layout.slotSize(), layout.gap(), 9, 3);
        if (inventorySlot >= 0) {
            // The inventory grid is flipped the same way, with its rows 0 to 2 drawn top to
            // bottom. For example, inventorySlot 11 gives col 2, rowFromBottom 1, row 1, and slot
            // 11.
            int col = inventorySlot % 9;
            int rowFromBottom = inventorySlot / 9;
            int row = 2 - rowFromBottom;
            return new InventorySlotRef(InventorySlotRef.Area.INVENTORY, row * 9 + col);
        }
        int hotbarSlot = slotAtGrid(x, y, layout.hotbarX(), layout.hotbarY(), layout.slotSize(), layout.gap(), 9, 1);
        if (hotbarSlot >= 0) {
            return new InventorySlotRef(InventorySlotRef.Area.HOTBAR, hotbarSlot);
        }
        return InventorySlotRef.none();
    }

    private static ChestLayout chestLayout(int framebufferWidth, int framebufferHeight) {
        // The slot size is 5.8% of the framebuffer height, clamped to 38 to 52. For example, a
        // height of 720 gives 41.76.
        float slotSize = Math.min(52.0F, Math.max(38.0F, framebufferHeight * 0.058F));
        float gap = Math.max(6.0F, slotSize * 0.14F);
        float fixedHeight = 158.0F;
        // The 9 slot rows are 5 chest, 3 inventory and 1 hotbar, and the 6 gaps are 4 inside the
        // chest plus 2 inside the inventory. fixedHeight covers the margins and title bands. The
        // panel is capped to the framebuffer less 72, but never below 410.
        float panelHeight = Math.min(slotSize * 9.0F + gap * 6.0F + fixedHeight, Math.max(410.0F, framebufferHeight - 72.0F));
        float maxSlotSize = (panelHeight - fixedHeight - gap * 6.0F) / 9.0F;
        // If the capped panel cannot hold nine rows, the slots shrink to fit, but never below 28.
        // With a height of 600, slotSize starts at 38 and the panel is min(536, 528) = 528.
        // maxSlotSize is then (528 - 158 - 36) / 9 ≈ 37.1, and the gap stays 6.
        if (slotSize > maxSlotSize) {
            slotSize = Math.max(28.0F, maxSlotSize);
            gap = Math.max(6.0F, slotSize * 0.14F);
        }
        float inventoryGridWidth = slotSize * 9.0F + gap * 8.0F;
        float chestGridWidth = slotSize * 10.0F + gap * 9.0F;
        // The panel is at least 760 wide, or the chest grid plus 104, but is capped to the
        // framebuffer less 64, with a floor of 360.
        float panelWidth = Math.min(Math.max(760.0F, chestGridWidth + 104.0F), Math.max(360.0F, framebufferWidth - 64.0F));
        float left = framebufferWidth * 0.5F - panelWidth * 0.5F;
        float bottom = framebufferHeight * 0.5F - panelHeight * 0.5F;

        float hotbarX = framebufferWidth * 0.5F - inventoryGridWidth * 0.5F;
        // The layout stacks upward from the panel bottom: the hotbar 38 up, the inventory 28 above
        // the hotbar, and the next grid 46 above the inventory's top row.
        float hotbarY = bottom + 38.0F;
        float inventoryX = hotbarX;
        float inventoryY = hotbarY + slotSize + 28.0F;
        // The 10-column chest grid is wider than the 9-column inventory, so it is centred on its
        // own X rather than sharing hotbarX.
        float chestX = framebufferWidth * 0.5F - chestGridWidth * 0.5F;
        float chestY = inventoryY + slotSize * 3.0F + gap * 2.0F + 46.0F;
        return new ChestLayout(left, bottom, panelWidth, panelHeight, slotSize, gap, inventoryX, inventoryY, hotbarX, hotbarY, chestX, chestY);
    }

    @FunctionalInterface
    private interface PixelArtColors {
        boolean color(char symbol, float[] rgba);
    }

    private static CampfireLayout campfireLayout(int framebufferWidth, int framebufferHeight) {
        float slotSize = Math.min(52.0F, Math.max(38.0F, framebufferHeight * 0.058F));
        float gap = Math.max(6.0F, slotSize * 0.14F);
        float inventoryGridWidth = slotSize * 9.0F + gap * 8.0F;
        float panelWidth = Math.min(Math.max(700.0F, inventoryGridWidth + 104.0F), Math.max(360.0F, framebufferWidth - 64.0F));
        float flameSize = slotSize * 0.86F;
        // The cooking band holds two slots and the flame, plus the two 10-pixel spacings between
        // them.
        float cookingHeight = slotSize * 2.0F + flameSize + 20.0F;
        // The panel height sums the hotbar, inventory and cooking bands with their margins, in the
        // same order as the Y positions below.
        float panelHeight = 38.0F + slotSize + 28.0F + slotSize * 3.0F + gap * 2.0F + 46.0F + cookingHeight + 86.0F;
        panelHeight = Math.min(panelHeight, Math.max(410.0F, framebufferHeight - 48.0F));
        float left = framebufferWidth * 0.5F - panelWidth * 0.5F;
        float bottom = framebufferHeight * 0.5F - panelHeight * 0.5F;

        float hotbarX = framebufferWidth * 0.5F - inventoryGridWidth * 0.5F;
        float hotbarY = bottom + 38.0F;
        float inventoryX = hotbarX;
        float inventoryY = hotbarY + slotSize + 28.0F;
        // Fuel, flame and input are stacked in one column; the output sits to the right, centred on that column.
        float cookingBottom = inventoryY + slotSize * 3.0F + gap * 2.0F + 46.0F;
        // The column is offset 2.9 slots left of centre and the output 1.9 slots right, which
        // leaves a 3.8-slot space centred on the screen between them.
        float columnX = framebufferWidth * 0.5F - slotSize * 2.9F;
        float fuelY = cookingBottom;
        float flameY = fuelY + slotSize + 10.0F;
        float inputY = flameY + flameSize + 10.0F;
        float flameX = columnX + (slotSize - flameSize) * 0.5F;
        float outputX = framebufferWidth * 0.5F + slotSize * 1.9F;
        // This centres the output on the column from the fuel bottom to the input top. With
        // slotSize 40, flameSize is 34.4 and inputY is fuelY + 94.4. The column top is then fuelY
        // + 134.4, so outputY is fuelY + 47.2.
        float outputY = fuelY + (inputY + slotSize - fuelY) * 0.5F - slotSize * 0.5F;
        return new CampfireLayout(left, bottom, panelWidth, panelHeight, slotSize, gap, inventoryX, inventoryY, hotbarX, hotbarY,
                columnX, fuelY, columnX, inputY, outputX, outputY, flameX, flameY, flameSize);
    }

    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int capacity) {
            items = new float[capacity];
        }

        /**
         * The backing array is kept and only size is reset. Reserving the capacity up front stops
         * the buffer from growing partway through a frame.
         */
        private void clear(int minimumCapacity) {
            ensureCapacity(minimumCapacity);
            size = 0;
        }

        private void add(float value) {
            ensureCapacity(size + 1);
            items[size++] = value;
        }

        /**
         * The capacity grows by doubling until it covers minimumCapacity. Only the first size
         * floats are copied into the new array.
         */
        private void ensureCapacity(int minimumCapacity) {
            if (minimumCapacity <= items.length) {
                return;
            }
            int newCapacity = items.length;
            while (newCapacity < minimumCapacity) {
                newCapacity *= 2;
            }
            float[] grown = new float[newCapacity];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }

        /**
         * This returns the backing array itself. Only the first size() entries belong to the
         * current frame.
         */
        private float[] items() {
            return items;
        }

        private int size() {
            return size;
        }
    }

    /**
     * Positions are framebuffer pixels, measured from the bottom-left corner of each element.
     */
    private record InventoryLayout(float left,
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
                                   float avatarHeight) {
    }

    /**
     * This is eight rows of eight characters, where X marks a filled cell and a space an empty
     * one.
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

    private record ChestLayout(float left,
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
                               float chestY) {
    }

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

}
