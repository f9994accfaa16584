/*
 * Holds the air meter and the underwater and fly flags set through apply, checked on entry, and
 * returned by reset to a full 200-tick meter.
 */
package com.elrolia.engine;

final class AuthoritativeSurvivalState {
    private int airTicks = 200;
    private int maxAirTicks = 200;
    private boolean headUnderwater;
    private boolean flyMode;

    void apply(int airTicks, int maxAirTicks, boolean headUnderwater, boolean flyMode) {
        // The check runs before any assignment, so a rejected call leaves the old state intact. A
        // positive max also keeps airFraction from dividing by zero.
        if (maxAirTicks <= 0 || airTicks < 0 || airTicks > maxAirTicks) {
            throw new IllegalArgumentException("Authoritative air meter is invalid");
        }
        this.airTicks = airTicks;
        this.maxAirTicks = maxAirTicks;
        this.headUnderwater = headUnderwater;
        this.flyMode = flyMode;
    }

    void reset() {
        airTicks = 200;
        maxAirTicks = 200;
        headUnderwater = false;
        flyMode = false;
    }

    /**
     * The air meter shows only while the head is underwater and fly mode is off.
     */
    boolean showsAir() {
        return headUnderwater && !flyMode;
    }

    float airFraction() {
        return Math.max(0.0f, Math.min(1.0f, airTicks / (float) maxAirTicks));
    }

    int airTicks() {
        return airTicks;
    }

    int maxAirTicks() {
        return maxAirTicks;
    }
}
