/*
 * Tracks player hunger on a 0–20 scale and converts elapsed time into hunger drain and health
 * effects. The caller feeds frame time into update, adds food through eat, and applies the
 * returned -1, 0 or +1 to health. Snapshot and restore carry the full state, including
 * partial-time accumulators, for saving and loading; Snapshot's constructor rejects out-of-range
 * values.
 */
package com.elrolia.inventory;

public final class PlayerHunger {
    public static final int MAX = 20;

    private static final double DRAIN_SECONDS_PER_UNIT = 20.0;
    private static final double EFFECT_INTERVAL_SECONDS = 4.0;
    private static final int WELL_FED_THRESHOLD = 18;

    private int current = MAX;
    /**
     * Seconds of unpaused time not yet turned into a lost hunger unit.
     */
    private double drainAccumulator;
    /**
     * Seconds the current well-fed or starving condition has lasted since its last health effect.
     */
    private double effectAccumulator;
    /**
     * Negative infinity means the player has not eaten since creation or reset.
     */
    private double lastAteAtSeconds = Double.NEGATIVE_INFINITY;

    public int current() {
        return current;
    }

    public int max() {
        return MAX;
    }

    public float fraction() {
        return current / (float) MAX;
    }

    public boolean isFull() {
        return current >= MAX;
    }

    public double lastAteAtSeconds() {
        return lastAteAtSeconds;
    }

    public void reset() {
        current = MAX;
        drainAccumulator = 0.0;
        effectAccumulator = 0.0;
        lastAteAtSeconds = Double.NEGATIVE_INFINITY;
    }

    public Snapshot snapshot() {
        return new Snapshot(current, drainAccumulator, effectAccumulator, lastAteAtSeconds);
    }

    public void restore(Snapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot is required");
        }
        current = snapshot.current();
        drainAccumulator = snapshot.drainAccumulator();
        effectAccumulator = snapshot.effectAccumulator();
        lastAteAtSeconds = snapshot.lastAteAtSeconds();
    }

    public void setCurrent(int value) {
        // Clamps into range; for example, 25 becomes 20 and -3 becomes 0.
        current = Math.max(0, Math.min(MAX, value));
    }

    public boolean eat(int units, double nowSeconds) {
        // Eating at full hunger is refused, and the eating time is not recorded.
        if (units <= 0 || current >= MAX) {
            return false;
        }
        current = Math.min(MAX, current + units);
        lastAteAtSeconds = nowSeconds;
        return true;
    }

    /**
     * Returns the health change for this frame: +1 or -1, or 0 while paused or when deltaSeconds
     * is not positive.
     */
    public int update(double deltaSeconds, int currentHealth, int maxHealth, boolean paused) {
        if (paused || deltaSeconds <= 0.0) {
            return 0;
        }
        if (current > 0) {
            drainAccumulator += deltaSeconds;
            // The loop handles long frames: a delta of 45 seconds drains two units and leaves 5
            // seconds carried over.
            while (drainAccumulator >= DRAIN_SECONDS_PER_UNIT && current > 0) {
                drainAccumulator -= DRAIN_SECONDS_PER_UNIT;
                current--;
            }
        }

        // Starving only costs health while it is above 1, so hunger alone never kills.
        boolean wellFed = current >= WELL_FED_THRESHOLD && currentHealth < maxHealth;
        boolean starving = current <= 0 && currentHealth > 1;
        if (!wellFed && !starving) {
            // Leaving both conditions discards partial progress toward the next effect.
            effectAccumulator = 0.0;
            return 0;
        }

        effectAccumulator += deltaSeconds;
        if (effectAccumulator < EFFECT_INTERVAL_SECONDS) {
            return 0;
        }
        // Only one interval is subtracted per call, so a 10-second frame yields one effect now and
        // leaves 6 seconds, triggering another on the next qualifying call.
        effectAccumulator -= EFFECT_INTERVAL_SECONDS;
        return wellFed ? 1 : -1;
    }

    public record Snapshot(int current, double drainAccumulator,
                           double effectAccumulator, double lastAteAtSeconds) {
        public Snapshot {
            if (current < 0 || current > PlayerHunger.MAX) {
                throw new IllegalArgumentException("Hunger is outside 0-" + PlayerHunger.MAX);
            }
            if (!Double.isFinite(drainAccumulator) || drainAccumulator < 0.0) {
                throw new IllegalArgumentException("Hunger drain accumulator is invalid");
            }
            if (!Double.isFinite(effectAccumulator) || effectAccumulator < 0.0) {
                throw new IllegalArgumentException("Hunger effect accumulator is invalid");
            }
            // Infinite values are accepted only as negative infinity, the "never ate" marker; NaN
            // is rejected.
            if (!Double.isFinite(lastAteAtSeconds)
                    && lastAteAtSeconds != Double.NEGATIVE_INFINITY) {
                throw new IllegalArgumentException("Last-eaten timestamp is invalid");
            }
        }
    }
}
