/*
 * Tests the DayNightCycle functions that the /day and /night commands use: the offset each
 * returns, added to a clock value, lands on a fixed time label and sky state.
 */
package com.elrolia.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The offline clock that /day and /night move: VoxelGame shows the GLFW clock plus the command's offset. */
class DayNightCycleTest {
    @Test
    void dayAndNightSetTheClockToNineInTheMorningAndToMoonrise() {
        assertEquals("TIME 12:00", DayNightCycle.timeLabelAt(0.0), "a session starts at noon");
        // An arbitrary clock value with a fractional part.
        double clock = 1000.5;

        double day = clock + DayNightCycle.timeOffsetForNineAm(clock);
        assertEquals("TIME 09:00", DayNightCycle.timeLabelAt(day));
        // Thirty seconds later the label reads thirty minutes later, one game minute per second.
        assertEquals("TIME 09:30", DayNightCycle.timeLabelAt(day + 30.0), "a game minute lasts a second");
        DayNightCycle.State morning = DayNightCycle.stateAt(day);
        assertEquals(1.0f, morning.daylight());
        assertEquals(1.0f, morning.sunOpacity());
        assertEquals(0.0f, morning.moonOpacity());

        double night = clock + DayNightCycle.timeOffsetForMoonrise(clock);
        assertEquals("TIME 18:46", DayNightCycle.timeLabelAt(night));
        DayNightCycle.State moonrise = DayNightCycle.stateAt(night);
        assertEquals(0.0f, moonrise.daylight());
        assertEquals(0.0f, moonrise.sunOpacity());
        assertTrue(moonrise.moonOpacity() > 0.1f);
        assertTrue(moonrise.skyColor().z() < 0.2f, "the night sky is dark");
        // At one game minute per second, 720 s is twelve game hours, which moves 18:46 to 06:46.
        assertTrue(DayNightCycle.stateAt(night + 720.0).daylight() > 0.1f, "the sun is up again 720 s later");
    }
}
