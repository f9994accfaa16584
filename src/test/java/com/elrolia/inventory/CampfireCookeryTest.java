/*
 * Checks CampfireCookery, where each Station has a fuel slot, an input slot and an output slot.
 * updateStation advances one station by a number of seconds: it burns fuel, builds cook progress
 * and moves each finished result into the output slot. cookery.update does the same for every
 * station that stationAt has created, and stationAt keys stations by block position. Static tables
 * give each input's cooked result and each fuel's burn time.
 */
package com.elrolia.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CampfireCookeryTest {
    /**
     * Builds a station that belongs to no cookery, for direct updateStation calls.
     */
    private static CampfireCookery.Station station(ItemStack fuel, ItemStack input, ItemStack output) {
        CampfireCookery.Station station = new CampfireCookery.Station();
        station.slots()[CampfireCookery.FUEL_SLOT] = fuel;
        station.slots()[CampfireCookery.INPUT_SLOT] = input;
        station.slots()[CampfireCookery.OUTPUT_SLOT] = output;
        return station;
    }

    @Test
    void rawMeatCooksOverEightSecondsBurningOneCoal() {
        CampfireCookery cookery = new CampfireCookery();
        // stationAt creates the station on its first call and returns that same station on later
        // calls.
        CampfireCookery.Station station = cookery.stationAt(-4, 12, 7);
        station.slots()[CampfireCookery.FUEL_SLOT] = new ItemStack(ItemType.COAL, 2);
        station.slots()[CampfireCookery.INPUT_SLOT] = new ItemStack(ItemType.RAW_MEAT, 2);

        // After 4 s one coal is lit, so the fuel goes from 2 to 1, and half of the 8-second cook
        // is done (fraction 0.5).
        cookery.update(4.0);
        assertTrue(station.isBurning());
        assertEquals(new ItemStack(ItemType.COAL, 1), station.slots()[CampfireCookery.FUEL_SLOT]);
        assertTrue(station.slots()[CampfireCookery.OUTPUT_SLOT].isEmpty());
        assertEquals(0.5f, station.cookFraction(), 1e-6f);

        // At 8 s one raw meat becomes cooked meat. Coal burns for 32 s, so the lit coal is still
        // going and the fuel count stays at 1.
        cookery.update(4.0);
        assertEquals(new ItemStack(ItemType.COOKED_MEAT, 1), station.slots()[CampfireCookery.OUTPUT_SLOT]);
        assertEquals(new ItemStack(ItemType.RAW_MEAT, 1), station.slots()[CampfireCookery.INPUT_SLOT]);
        assertEquals(new ItemStack(ItemType.COAL, 1), station.slots()[CampfireCookery.FUEL_SLOT]);
        assertSame(station, cookery.stationAt(-4, 12, 7), "the station stays at its position");
        // removeAt returns the station it removes.
        assertSame(station, cookery.removeAt(-4, 12, 7));
    }

    @Test
    void cookingAndFuelTables() {
        assertEquals(ItemType.IRON_INGOT, CampfireCookery.cookedResult(ItemType.RAW_IRON));
        assertEquals(ItemType.GLASS, CampfireCookery.cookedResult(ItemType.SAND));
        // AIR means the item has no cooked result.
        assertEquals(ItemType.AIR, CampfireCookery.cookedResult(ItemType.COOKED_MEAT));
        // The burn times are 32 s for coal, 12 s for wood and 4 s for a stick.
        assertEquals(32.0, CampfireCookery.fuelSeconds(ItemType.COAL));
        assertEquals(12.0, CampfireCookery.fuelSeconds(ItemType.WOOD));
        assertEquals(4.0, CampfireCookery.fuelSeconds(ItemType.STICK));
        assertFalse(CampfireCookery.isFuel(ItemType.RAW_MEAT));
    }

    @Test
    void fuelIsKeptWhenNothingCanCook() {
        ItemStack wood = new ItemStack(ItemType.WOOD, 3);
        // The four idle cases are: an empty input, uncookable stone, an output holding another
        // item (glass), and an output already full at 64 cooked meat.
        CampfireCookery.Station[] idle = {
            station(wood, ItemStack.empty(), ItemStack.empty()),
            station(wood, new ItemStack(ItemType.STONE, 1), ItemStack.empty()),
            station(wood, new ItemStack(ItemType.RAW_MEAT, 1), new ItemStack(ItemType.GLASS, 1)),
            station(wood, new ItemStack(ItemType.RAW_MEAT, 1), new ItemStack(ItemType.COOKED_MEAT, 64)),
        };
        for (CampfireCookery.Station station : idle) {
            // With nothing able to cook, updateStation returns false, the fire stays unlit and the
            // wood stack is left as it was.
            assertFalse(CampfireCookery.updateStation(station, 1.0));
            assertEquals(wood, station.slots()[CampfireCookery.FUEL_SLOT]);
            assertFalse(station.isBurning());
        }
    }

    @Test
    void progressCoolsDownAtDoubleRateOnceTheFireIsOut() {
        CampfireCookery.Station station = station(new ItemStack(ItemType.STICK, 1),
                new ItemStack(ItemType.SAND, 1), ItemStack.empty());
        // After 3 s and then 2 s of fire, cook progress is 5.0 s.
        CampfireCookery.updateStation(station, 3.0);
        CampfireCookery.updateStation(station, 2.0);
        assertEquals(5.0, station.cookProgressSeconds(), 1e-9);
        // On the update where the stick burns out, updateStation returns true and progress falls
        // to 1.0.
        assertTrue(CampfireCookery.updateStation(station, 2.0), "the stick burns out");
        assertEquals(1.0, station.cookProgressSeconds(), 1e-9);
        // One more second without fire takes progress to exactly 0.0, and no glass is produced.
        CampfireCookery.updateStation(station, 1.0);
        assertEquals(0.0, station.cookProgressSeconds());
        assertTrue(station.slots()[CampfireCookery.OUTPUT_SLOT].isEmpty());
    }

    @Test
    void aFireThatGoesOutRelightsFromTheNextFuelInTheSameUpdate() {
        CampfireCookery.Station station = station(new ItemStack(ItemType.STICK, 2),
                new ItemStack(ItemType.RAW_IRON, 1), ItemStack.empty());
        // Two sticks give 8 s of fire across two 4-second updates. Because the fuel slot ends up
        // empty and an ingot appears, the second stick was lit in the same update as the first
        // went out.
        CampfireCookery.updateStation(station, 4.0);
        CampfireCookery.updateStation(station, 4.0);
        assertTrue(station.slots()[CampfireCookery.FUEL_SLOT].isEmpty());
        assertEquals(new ItemStack(ItemType.IRON_INGOT, 1), station.slots()[CampfireCookery.OUTPUT_SLOT]);
    }
}
