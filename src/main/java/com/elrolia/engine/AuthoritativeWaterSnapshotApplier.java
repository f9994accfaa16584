/*
 * Applies an authoritative water snapshot for one region to the world. The protocol cells are
 * copied into world water cells and replace the dynamic water inside the region's bounds. Dynamic
 * water outside a fixed halo around the region's center is then pruned. When the boss-instance
 * flag is set, dynamic water inside that halo is cleared first. The same changed-column consumer
 * is passed to every world call, so it receives changes from every step.
 */
package com.elrolia.engine;

import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class AuthoritativeWaterSnapshotApplier {
    private AuthoritativeWaterSnapshotApplier() {
    }

    static void apply(
        ElroLia world,
        AuthProtocol.WaterRegionState region,
        ElroLia.DynamicWaterColumnConsumer changedColumnConsumer
    ) {
        // Delegates with the boss-instance flag false, so the halo is not pre-cleared.
        apply(world, region, false, changedColumnConsumer);
    }

    static void apply(
        ElroLia world,
        AuthProtocol.WaterRegionState region,
        boolean privateBossInstance,
        ElroLia.DynamicWaterColumnConsumer changedColumnConsumer
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(region, "region");
        // Halo around the region center; dynamic water outside it is pruned.
        int centerX = midpoint(region.minX(), region.maxX());
        int centerZ = midpoint(region.minZ(), region.maxZ());
        // The halo is a square reaching 208 blocks each way from the center, e.g. a center X of
        // 100 gives a halo X range of -108 to 308.
        int horizontalHalo = 208;
        int minHaloX = saturatingOffset(centerX, -horizontalHalo);
        int minHaloZ = saturatingOffset(centerZ, -horizontalHalo);
        int maxHaloX = saturatingOffset(centerX, horizontalHalo);
        int maxHaloZ = saturatingOffset(centerZ, horizontalHalo);
        // The clearing runs before the replacement, so it cannot remove the snapshot cells written
        // afterwards.
        if (privateBossInstance) {
            world.clearDynamicWaterCellsInBossInstanceRegion(
                minHaloX,
                minHaloZ,
                maxHaloX,
                maxHaloZ,
                changedColumnConsumer
            );
        }
        // Presized to the snapshot's cell count because every protocol cell is converted one to
        // one.
        List<ElroLia.DynamicWaterCell> cells = new ArrayList<>(region.cells().size());
        for (AuthProtocol.WaterCellState cell : region.cells()) {
            cells.add(new ElroLia.DynamicWaterCell(cell.x(), cell.y(), cell.z(), cell.bits()));
        }
        world.replaceDynamicWaterCellsInRegion(
            region.minX(),
            region.minZ(),
            region.maxX(),
            region.maxZ(),
            cells,
            60_000,
            changedColumnConsumer
        );
        world.pruneDynamicWaterCellsOutsideRegion(
            minHaloX,
            minHaloZ,
            maxHaloX,
            maxHaloZ,
            changedColumnConsumer
        );
    }

    private static int midpoint(int minimum, int maximum) {
        // The arithmetic is done in long so that wide spans cannot overflow, e.g. -2_000_000_000
        // to 2_000_000_000 gives 0. The division truncates, so 0 to 5 gives 2.
        return (int) ((long) minimum + ((long) maximum - (long) minimum) / 2L);
    }

    /**
     * Clamps instead of wrapping near the int limits, e.g. Integer.MAX_VALUE - 100 plus 208
     * returns Integer.MAX_VALUE.
     */
    private static int saturatingOffset(int value, int offset) {
        long shifted = (long) value + offset;
        if (shifted < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (shifted > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) shifted;
    }
}
