/*
 * Checks Hotbar selection over nine slots: relative moves wrap around the size, and selecting a
 * slot outside the range keeps the current selection.
 */
package com.elrolia.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HotbarTest {
    @Test
    void scrollingWrapsAroundAndOutOfRangeKeysKeepTheSelection() {
        Hotbar hotbar = new Hotbar(9);
        // From slot 0, -1 wraps to 8; then +3 gives 11, which wraps to 2 (11 mod 9).
        hotbar.selectRelative(-1);
        assertEquals(8, hotbar.selectedSlot());
        hotbar.selectRelative(3);
        assertEquals(2, hotbar.selectedSlot());
        hotbar.selectSlot(9);
        assertEquals(2, hotbar.selectedSlot());
    }
}
