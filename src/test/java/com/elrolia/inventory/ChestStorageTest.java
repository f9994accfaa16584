package com.elrolia.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChestStorageTest {
    @Test
    void eachPositionKeepsItsOwnContentsUntilTheChestIsRemoved() {
        ChestStorage storage = new ChestStorage();
        ItemStack[] chest = storage.contentsAt(-5, -20, 3);
        assertEquals(ChestStorage.CHEST_SLOTS, chest.length);
        chest[7] = new ItemStack(ItemType.BOW, 1);
        assertSame(chest, storage.contentsAt(-5, -20, 3));
        assertTrue(storage.contentsAt(-5, -19, 3)[7].isEmpty());
        assertTrue(storage.contentsAt(5, -20, 3)[7].isEmpty());

        assertSame(chest, storage.removeAt(-5, -20, 3), "a broken chest hands its items back to be spilled");
        assertTrue(storage.contentsAt(-5, -20, 3)[7].isEmpty());
        assertNull(storage.removeAt(100, 0, 100));
    }
}
