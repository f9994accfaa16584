/*
 * Tests that spawn protection judges cells by horizontal distance only, counts the rim as inside,
 * and refuses any rectangle that reaches the circle.
 */
package com.elrolia.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpawnProtectionTest {
    @Test
    void theProtectedCircleIncludesItsEdgeAndEveryHeight() {
        assertTrue(SpawnProtection.containsCell(9, -300, 0));
        assertTrue(SpawnProtection.containsCell(0, 63, -9));
        // (-6, 6) gives 36 + 36 = 72, within the 81 that the next assertion uses as the limit.
        assertTrue(SpawnProtection.containsColumn(-6, 6));
        assertFalse(SpawnProtection.containsColumn(6, 7), "36 + 49 > 81");
        assertFalse(SpawnProtection.containsColumn(10, 0));
        // Squaring this coordinate would wrap in int arithmetic, yet the column must still count
        // as outside.
        assertFalse(SpawnProtection.containsColumn(Integer.MIN_VALUE, 0));
    }

    @Test
    void aCampfireFootprintIsRefusedWhenItTouchesTheCircle() {
        assertTrue(SpawnProtection.intersectsFootprint(9, 0, 10, 1));
        assertFalse(SpawnProtection.intersectsFootprint(10, 0, 11, 1));
        assertTrue(SpawnProtection.intersectsFootprint(1, -10, 0, -9), "corners in either order");
        // The nearest corner (7, 7) lies at 49 + 49 = 98 > 81, so this box stays clear.
        assertFalse(SpawnProtection.intersectsFootprint(7, 7, 8, 8));
        assertTrue(SpawnProtection.intersectsFootprint(-20, -20, 20, 20), "a box around the spawn");
    }
}
