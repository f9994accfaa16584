/*
 * Exercises PlayerHunger.update, which takes elapsed seconds, current health, maximum health and a
 * paused flag, drains hunger over time, and returns a health change: 1 when well fed and hurt, -1
 * while starving, 0 otherwise. Leftover seconds carry over between calls, so consecutive updates
 * add up toward each interval.
 */
package com.elrolia.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerHungerTest {
    @Test
    void hungerDrainsOneUnitPerTwentySecondsAndEatingRestoresIt() {
        PlayerHunger hunger = new PlayerHunger();
        // At one unit per 20 s, 45 s drains two units (20 to 18) and leaves 5 s banked.
        assertEquals(0, hunger.update(45.0, 20, 20, false));
        assertEquals(18, hunger.current(), "45 s drain two units");
        // Eating 4 at 18 would reach 22, so hunger is capped at MAX, and the meal time 50.0 is
        // kept.
        assertTrue(hunger.eat(4, 50.0));
        assertEquals(PlayerHunger.MAX, hunger.current(), "eating caps at the maximum");
        assertFalse(hunger.eat(4, 60.0), "a full player cannot eat");
        assertEquals(50.0, hunger.lastAteAtSeconds());
        // The 5 s left over from the first update count towards the next unit.
        hunger.update(15.0, 20, 20, false);
        assertEquals(19, hunger.current());
    }

    @Test
    void pausedTimeNeitherDrainsNorHurts() {
        PlayerHunger hunger = new PlayerHunger();
        assertEquals(0, hunger.update(1000.0, 20, 20, true));
        assertEquals(PlayerHunger.MAX, hunger.current());
    }

    @Test
    void starvingHurtsEveryFourSecondsButNeverBelowOneHealth() {
        PlayerHunger hunger = new PlayerHunger();
        hunger.setCurrent(0);
        // At zero hunger, damage comes every 4 s: 3 s falls short, and the next 1 s completes the
        // interval and returns -1.
        assertEquals(0, hunger.update(3.0, 10, 20, false));
        assertEquals(-1, hunger.update(1.0, 10, 20, false));
        assertEquals(-1, hunger.update(4.0, 9, 20, false));
        // With one health left, the starving tick returns 0 instead of taking the last point.
        assertEquals(0, hunger.update(10.0, 1, 20, false));
    }

    @Test
    void wellFedPlayersHealWhileHalfFedOnesDoNot() {
        PlayerHunger hunger = new PlayerHunger();
        assertEquals(1, hunger.update(4.0, 15, 20, false));
        assertEquals(0, hunger.update(4.0, 20, 20, false), "no healing at full health");
        hunger.setCurrent(17);
        // Hunger 17 is not enough to heal, so these 8 s bring no gain.
        assertEquals(0, hunger.update(8.0, 15, 20, false));
        hunger.setCurrent(18);
        // 3 s falls short of the 4 s heal interval, which shows the time spent at hunger 17 was
        // not carried over.
        assertEquals(0, hunger.update(3.0, 15, 20, false), "the interval restarted");
    }
}
