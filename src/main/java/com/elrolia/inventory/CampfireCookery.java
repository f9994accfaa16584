/*
 * Runs campfire cooking stations stored under packed block coordinates. Each update burns fuel
 * time down first. It lights one fuel item only when the fire is out and the input can cook into a
 * free output, then adds cooking time. Once cooking time reaches COOK_SECONDS, one input item
 * becomes one output item. When cooking stalls, progress decays at twice the elapsed time.
 * updateStation compares before and after snapshots to report whether anything a viewer could see
 * changed.
 */
package com.elrolia.inventory;

import java.util.HashMap;
import java.util.Map;

/** Campfire stations keyed by position, each with fuel, input and output slots. */
public final class CampfireCookery {
    public static final int FUEL_SLOT = 0;
    public static final int INPUT_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int SLOT_COUNT = 3;
    public static final double COOK_SECONDS = 8.0;
    /**
     * Example: 4.0 seconds of progress left idle for 1.0 second drops to 2.0.
     */
    private static final double COOL_DOWN_RATE = 2.0;

    public static final class Station {
        private final ItemStack[] slots = {
            ItemStack.empty(), ItemStack.empty(), ItemStack.empty()
        };
        private double burnRemainingSeconds;
        private double burnTotalSeconds;
        private double cookProgressSeconds;

        public ItemStack[] slots() { return slots; }
        public boolean isBurning() { return burnRemainingSeconds > 0.0; }
        public float burnFraction() {
            // A station that has never burned has a zero total, so this returns 0 instead of
            // dividing by zero.
            if (burnTotalSeconds <= 0.0) return 0F;
            return (float) Math.max(0.0, Math.min(1.0, burnRemainingSeconds / burnTotalSeconds));
        }
        public float cookFraction() {
            return (float) Math.max(0.0, Math.min(1.0, cookProgressSeconds / COOK_SECONDS));
        }

        public double burnRemainingSeconds() { return burnRemainingSeconds; }
        public double burnTotalSeconds() { return burnTotalSeconds; }
        public double cookProgressSeconds() { return cookProgressSeconds; }

        public void restoreProgress(
            double burnRemainingSeconds, double burnTotalSeconds, double cookProgressSeconds
        ) {
            // Rejects NaN, infinities, negatives, remaining burn above the total, and progress
            // beyond a full cook.
            if (!Double.isFinite(burnRemainingSeconds) || !Double.isFinite(burnTotalSeconds)
                || !Double.isFinite(cookProgressSeconds) || burnRemainingSeconds < 0.0
                || burnTotalSeconds < 0.0 || burnRemainingSeconds > burnTotalSeconds
                || cookProgressSeconds < 0.0 || cookProgressSeconds > COOK_SECONDS) {
                throw new IllegalArgumentException("Campfire progress is outside its valid range");
            }
            this.burnRemainingSeconds = burnRemainingSeconds;
            this.burnTotalSeconds = burnTotalSeconds;
            this.cookProgressSeconds = cookProgressSeconds;
        }

        public void restoreFractions(float burnFraction, float cookFraction) {
            if (!Float.isFinite(burnFraction) || !Float.isFinite(cookFraction)
                || burnFraction < 0F || burnFraction > 1F
                || cookFraction < 0F || cookFraction > 1F) {
                throw new IllegalArgumentException(
                    "Campfire progress fractions must be between zero and one");
            }
            // With the total set to 1.0 second, the remaining seconds equal the fraction, so
            // burnFraction() returns it unchanged. Example: burn 0.5 and cook 0.5 restore 0.5
            // seconds of burn and 4.0 seconds of cooking.
            burnTotalSeconds = burnFraction > 0F ? 1.0 : 0.0;
            burnRemainingSeconds = burnFraction;
            cookProgressSeconds = cookFraction * COOK_SECONDS;
        }
    }

    private final Map<Long, Station> stationsByOrigin = new HashMap<>();

    public Station stationAt(int originX, int y, int originZ) {
        // Looking up a position that has no station creates and stores an empty one.
        return stationsByOrigin.computeIfAbsent(key(originX, y, originZ), ignored -> new Station());
    }

    public Station removeAt(int originX, int y, int originZ) {
        // Returns null when no station exists at that position.
        return stationsByOrigin.remove(key(originX, y, originZ));
    }

    public void clear() { stationsByOrigin.clear(); }

    public int stationCountForDiagnostics() { return stationsByOrigin.size(); }

    /** Advances every station. */
    public void update(double deltaSeconds) {
        if (deltaSeconds <= 0.0) return;
        for (Station station : stationsByOrigin.values()) updateStation(station, deltaSeconds);
    }

    /** Returns true when the station's observable state changed. */
    public static boolean updateStation(Station station, double deltaSeconds) {
        if (station == null || deltaSeconds <= 0.0) return false;
        // Slot stacks and timers are captured here so the result can be worked out after all
        // changes; stacks are compared with equals.
        ItemStack fuelBefore = station.slots[FUEL_SLOT];
        ItemStack inputBefore = station.slots[INPUT_SLOT];
        ItemStack outputBefore = station.slots[OUTPUT_SLOT];
        double burnBefore = station.burnRemainingSeconds;
        double burnTotalBefore = station.burnTotalSeconds;
        double progressBefore = station.cookProgressSeconds;
        if (station.burnRemainingSeconds > 0.0) {
            // Clamped at zero so that a long step cannot leave negative burn time.
            station.burnRemainingSeconds = Math.max(0.0, station.burnRemainingSeconds - deltaSeconds);
        }

        // Evaluated once, before ignition. A fire only lights when something can actually cook, so
        // fuel is not used up on an idle campfire.
        boolean cookable = canCookNext(station);
        if (!station.isBurning() && cookable) igniteFromFuel(station);
        if (station.isBurning() && cookable) {
            // At most one item finishes per call, and finishOneItem resets progress to zero: 7.9
            // plus a 0.5 step gives 8.4, one item, and progress 0.0, with the overshoot dropped.
            station.cookProgressSeconds += deltaSeconds;
            if (station.cookProgressSeconds >= COOK_SECONDS) finishOneItem(station);
        } else if (station.cookProgressSeconds > 0.0) {
            station.cookProgressSeconds =
                Math.max(0.0, station.cookProgressSeconds - deltaSeconds * COOL_DOWN_RATE);
        }
        return !fuelBefore.equals(station.slots[FUEL_SLOT])
            || !inputBefore.equals(station.slots[INPUT_SLOT])
            || !outputBefore.equals(station.slots[OUTPUT_SLOT])
            || Double.compare(burnBefore, station.burnRemainingSeconds) != 0
            || Double.compare(burnTotalBefore, station.burnTotalSeconds) != 0
            || Double.compare(progressBefore, station.cookProgressSeconds) != 0;
    }

    private static boolean canCookNext(Station station) {
        ItemStack input = station.slots[INPUT_SLOT];
        if (input.isEmpty()) return false;
        // AIR is the result for anything uncookable.
        ItemType result = cookedResult(input.item());
        if (result == ItemType.AIR) return false;
        ItemStack output = station.slots[OUTPUT_SLOT];
        if (output.isEmpty()) return true;
        // A non-empty output must already hold the same cooked item and still have room.
        return output.item() == result && !output.isFull();
    }

    private static void igniteFromFuel(Station station) {
        ItemStack fuel = station.slots[FUEL_SLOT];
        // With no usable fuel the station stays unlit, so the decay branch runs instead.
        if (fuel.isEmpty() || !isFuel(fuel.item())) return;
        double seconds = fuelSeconds(fuel.item());
        // The reduced stack is stored back into the slot.
        station.slots[FUEL_SLOT] = fuel.remove(1);
        station.burnTotalSeconds = seconds;
        station.burnRemainingSeconds = seconds;
    }

    private static void finishOneItem(Station station) {
        ItemStack input = station.slots[INPUT_SLOT];
        ItemType result = cookedResult(input.item());
        // The input is re-checked here and, if uncookable, the progress is discarded without
        // consuming anything.
        if (result == ItemType.AIR) {
            station.cookProgressSeconds = 0.0;
            return;
        }
        ItemStack output = station.slots[OUTPUT_SLOT];
        station.slots[OUTPUT_SLOT] = output.isEmpty()
            ? new ItemStack(result, 1)
            : output.add(1);
        station.slots[INPUT_SLOT] = input.remove(1);
        station.cookProgressSeconds = 0.0;
    }

    public static boolean isFuel(ItemType item) { return fuelSeconds(item) > 0.0; }

    public static double fuelSeconds(ItemType item) {
        // Burn times in seconds; coal's 32 seconds cover four 8-second cooks.
        if (item == ItemType.COAL) return 32.0;
        if (item == ItemType.WOOD) return 12.0;
        if (item == ItemType.STICK) return 4.0;
        return 0.0;
    }

    public static ItemType cookedResult(ItemType item) {
        if (item == ItemType.RAW_MEAT) return ItemType.COOKED_MEAT;
        if (item == ItemType.RAW_IRON) return ItemType.IRON_INGOT;
        if (item == ItemType.SAND) return ItemType.GLASS;
        return ItemType.AIR;
    }

    private static long key(int x, int y, int z) {
        // Packs the low 24 bits of x into bits 40 and up and of z into bits 16 to 39, with y
        // shifted by 32768 into the low 16 bits. Example: (1, 64, 2) gives (1 << 40) | (2 << 16) |
        // 32832.
        return ((long) (x & 0x00FF_FFFF) << 40)
            | ((long) (z & 0x00FF_FFFF) << 16)
            | (y + 32768L & 0xFFFFL);
    }
}
