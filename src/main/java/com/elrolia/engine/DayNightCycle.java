/*
 * Maps a running clock in seconds to sun, moon, sky and lighting values for a 1440-second cycle
 * whose first 720 seconds are day and last 720 are night. stateAt and timeLabelAt both fold the
 * clock through cycleTimeAt, which shifts it by 360 seconds so that clock 0 lands at midday.
 * stateAt derives a daylight or nightlight factor from progress through the current half and
 * places the sun and moon on opposite arcs. It then blends colors and light levels from those two
 * factors into a State the caller can reuse. The timeOffsetFor methods return the amount to add to
 * a clock so that it lands on a fixed point of the cycle.
 */
package com.elrolia.engine;

import org.joml.Vector3f;

public final class DayNightCycle {
    private static final double DAY_SECONDS = 720.0;
    private static final double NIGHT_SECONDS = 720.0;
    private static final double CYCLE_SECONDS = DAY_SECONDS + NIGHT_SECONDS;
    /**
     * Clock time 0 maps to cycle time 360, halfway through the day half, so a fresh clock starts
     * at noon.
     */
    private static final double START_AT_NOON_OFFSET_SECONDS = DAY_SECONDS * 0.5;
    private static final double DAWN_CYCLE_TIME_SECONDS = 39.6;
    /**
     * 720 * 0.25 = 180 cycle seconds, which timeLabelAt shows as (360 + 180) minutes, TIME 09:00.
     */
    private static final double NINE_AM_CYCLE_TIME_SECONDS = DAY_SECONDS * 0.25;
    private static final double MOONRISE_CYCLE_TIME_SECONDS = 766.8;
    private static final float MOON_APEX_RED_WINDOW_SECONDS = 180.0f;
    /**
     * Half of the window as a fraction of the night: 0.5 * 180 / 720 = 0.125 of night progress on
     * either side of the night's midpoint.
     */
    private static final float MOON_APEX_RED_HALF_NIGHT_FRACTION = 0.5f * MOON_APEX_RED_WINDOW_SECONDS / (float) NIGHT_SECONDS;
    /**
     * Width of the fade band just inside that edge: red glow is full within 0.110 of the midpoint
     * and gone beyond 0.125.
     */
    private static final float MOON_APEX_RED_FADE_NIGHT_FRACTION = 0.015f;

    private DayNightCycle() {
    }

    public static double timeOffsetForDawn(double clockSeconds) {
        return offsetForCycleTime(clockSeconds, DAWN_CYCLE_TIME_SECONDS);
    }

    public static double timeOffsetForNineAm(double clockSeconds) {
        return offsetForCycleTime(clockSeconds, NINE_AM_CYCLE_TIME_SECONDS);
    }

    public static double timeOffsetForMoonrise(double clockSeconds) {
        return offsetForCycleTime(clockSeconds, MOONRISE_CYCLE_TIME_SECONDS);
    }

    public static String timeLabelAt(double timeSeconds) {
        double cycleTime = cycleTimeAt(timeSeconds);
        // One cycle second is shown as one clock minute; cycle time 0 is 06:00.
        int totalMinutes = (int) Math.floor((START_AT_NOON_OFFSET_SECONDS + cycleTime) % CYCLE_SECONDS);
        if (totalMinutes < 0) {
            totalMinutes += 1440;
        }
        // Example: clock 0 gives cycle time 360, so 720 minutes, which formats as TIME 12:00.
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return "TIME " + twoDigits(hours) + ":" + twoDigits(minutes);
    }

    public static State stateAt(double timeSeconds) {
        return stateAt(timeSeconds, new State());
    }

    /**
     * Overwrites every field of destination and returns it, so one State can be reused each frame;
     * the one-argument overload allocates a fresh one. The State's vectors are updated in place.
     */
    public static State stateAt(double timeSeconds, State destination) {
        if (destination == null) {
            throw new IllegalArgumentException("destination");
        }
        State state = destination;
        double cycleTime = cycleTimeAt(timeSeconds);
        // The first half of the cycle is day and the rest is night; after the branch, at most one
        // of daylight and nightlight is non-zero.
        boolean day = cycleTime < DAY_SECONDS;
        float daylight;
        float nightlight;
        float sunOpacity;
        float moonOpacity;
        float moonRedGlow;

        if (day) {
            float dayProgress = (float) (cycleTime / DAY_SECONDS);
            float sunArc = (float) Math.PI * dayProgress;
            // The shoulders ramp up over 3%-18% and down over 82%-97% of the day, and the max with
            // 0.96 * sin lifts the value wherever the sine is higher. At noon (progress 0.5) both
            // shoulders are 1, so daylight is 1.
            daylight = smoothstep(0.03f, 0.18f, dayProgress) * (1.0f - smoothstep(0.82f, 0.97f, dayProgress));
            daylight = Math.max(daylight, (float) Math.sin(sunArc) * 0.96f);
            nightlight = 0.0f;
            // The sun sweeps from +x through overhead to -x with a fixed -0.34 z tilt; y is
            // floored at 0.06, so the direction never drops below the horizon even at the day's
            // ends.
            state.sunDirection.set(
                    (float) Math.cos(sunArc) * 0.72f,
                    Math.max(0.06f, (float) Math.sin(sunArc)),
                    -0.34f).normalize();
            state.moonDirection.set(state.sunDirection).negate();
            sunOpacity = daylight;
            moonOpacity = 0.0f;
            moonRedGlow = 0.0f;
        } else {
            float nightProgress = (float) ((cycleTime - DAY_SECONDS) / NIGHT_SECONDS);
            float moonArc = (float) Math.PI * nightProgress;
            nightlight = smoothstep(0.02f, 0.16f, nightProgress) * (1.0f - smoothstep(0.84f, 0.98f, nightProgress));
            nightlight = Math.max(nightlight, (float) Math.sin(moonArc) * 0.88f);
            daylight = 0.0f;
            // At night the moon moves the other way in x (-cos), with a narrower 0.48 swing, a
            // steeper -0.75 z tilt and a 0.08 floor on y; the sun is then placed opposite it.
            state.moonDirection.set(
                    (float) -Math.cos(moonArc) * 0.48f,
                    Math.max(0.08f, (float) Math.sin(moonArc)),
                    -0.75f).normalize();
            state.sunDirection.set(state.moonDirection).negate();
            sunOpacity = 0.0f;
            moonOpacity = nightlight;
            // Red glow depends on distance from the night's midpoint. Progress 0.45 gives distance
            // 0.05, inside 0.110, so glow is 1; progress 0.38 gives 0.12, which is about 0.26.
            // Both are then scaled by nightlight.
            float apexDistance = Math.abs(nightProgress - 0.5f);
            moonRedGlow = 1.0f - smoothstep(
                    MOON_APEX_RED_HALF_NIGHT_FRACTION - MOON_APEX_RED_FADE_NIGHT_FRACTION,
                    MOON_APEX_RED_HALF_NIGHT_FRACTION,
                    apexDistance);
            moonRedGlow *= nightlight;
        }

        // The sun drives the light only once daylight passes 0.05. At night and in the dimmest day
        // moments the moon direction is used, and by day that is the sun's exact opposite.
        state.lightDirection.set(daylight > 0.05f ? state.sunDirection : state.moonDirection);

        // Night adds only a tenth of its strength to the sky blend, so the night sky stays near
        // its dark color; at noon 1.08 clamps to 1, which gives exactly the day sky color.
        float skyMix = clamp(daylight * 1.08f + nightlight * 0.10f, 0.0f, 1.0f);
        mix(state.skyColor, 0.025f, 0.045f, 0.105f, 0.53f, 0.73f, 0.92f, skyMix);
        mix(state.worldTint, 0.50f, 0.57f, 0.78f, 1.0f, 0.98f, 0.92f, daylight);
        mix(state.waterTint, 0.42f, 0.52f, 0.78f, 1.0f, 1.0f, 0.96f, daylight);
        mix(state.cloudTint, 0.30f, 0.35f, 0.52f, 1.0f, 1.0f, 1.0f, daylight);

        // Each level is a base plus weighted daylight and nightlight. Ambient, for example, is
        // 0.38 at noon, 0.20 at full night and 0.16 where both factors are zero.
        float ambientLight = 0.16f + daylight * 0.22f + nightlight * 0.04f;
        float diffuseLight = 0.10f + daylight * 0.64f + nightlight * 0.12f;
        float waterLight = 0.36f + daylight * 0.64f + nightlight * 0.12f;
        float cloudVisibility = 0.22f + daylight * 0.78f + nightlight * 0.16f;

        state.daylight = daylight;
        state.nightlight = nightlight;
        state.sunOpacity = sunOpacity;
        state.moonOpacity = moonOpacity;
        state.moonRedGlow = moonRedGlow;
        state.ambientLight = ambientLight;
        state.diffuseLight = diffuseLight;
        state.waterLight = waterLight;
        state.cloudVisibility = cloudVisibility;
        return state;
    }

    private static double offsetForCycleTime(double clockSeconds, double targetCycleTimeSeconds) {
        // Normalizes the target into [0, 1440), then subtracts the 360-second noon shift and the
        // current clock, so cycleTimeAt(clockSeconds + result) equals the target. The result is an
        // offset and may be negative.
        double target = targetCycleTimeSeconds % CYCLE_SECONDS;
        if (target < 0.0) {
            target += CYCLE_SECONDS;
        }
        return target - START_AT_NOON_OFFSET_SECONDS - clockSeconds;
    }

    private static double cycleTimeAt(double timeSeconds) {
        // Java's % keeps the sign of the dividend, so negative clocks need the wrap below to stay
        // in [0, 1440).
        double cycleTime = (timeSeconds + START_AT_NOON_OFFSET_SECONDS) % CYCLE_SECONDS;
        if (cycleTime < 0.0) {
            cycleTime += CYCLE_SECONDS;
        }
        return cycleTime;
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }

    /**
     * Interpolates from (ax, ay, az) at amount 0 to (bx, by, bz) at amount 1 and writes into
     * destination; amount is clamped first, so out-of-range factors cannot overshoot either color.
     */
    private static Vector3f mix(Vector3f destination, float ax, float ay, float az, float bx, float by, float bz, float amount) {
        float t = clamp(amount, 0.0f, 1.0f);
        return destination.set(
                ax + (bx - ax) * t,
                ay + (by - ay) * t,
                az + (bz - az) * t);
    }

    /**
     * Hermite ease 3t^2 - 2t^3 of value's position between the edges, which is 0 below edge0 and 1
     * above edge1. The edges must differ, or the division gives infinity or NaN.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = clamp((value - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Output of stateAt, whose fields only DayNightCycle writes. The vector getters return the
     * live instances, so changing one alters this state until the next stateAt overwrites it.
     */
    public static final class State {
        private float daylight;
        private float nightlight;
        private final Vector3f lightDirection = new Vector3f();
        private final Vector3f sunDirection = new Vector3f();
        private final Vector3f moonDirection = new Vector3f();
        private float sunOpacity;
        private float moonOpacity;
        private float moonRedGlow;
        private final Vector3f skyColor = new Vector3f();
        private final Vector3f worldTint = new Vector3f();
        private final Vector3f waterTint = new Vector3f();
        private final Vector3f cloudTint = new Vector3f();
        private float ambientLight;
        private float diffuseLight;
        private float waterLight;
        private float cloudVisibility;

        public float daylight() {
            return daylight;
        }

        public float nightlight() {
            return nightlight;
        }

        public Vector3f lightDirection() {
            return lightDirection;
        }

        public Vector3f sunDirection() {
            return sunDirection;
        }

        public Vector3f moonDirection() {
            return moonDirection;
        }

        public float sunOpacity() {
            return sunOpacity;
        }

        public float moonOpacity() {
            return moonOpacity;
        }

        public float moonRedGlow() {
            return moonRedGlow;
        }

        public Vector3f skyColor() {
            return skyColor;
        }

        public Vector3f worldTint() {
            return worldTint;
        }

        public Vector3f waterTint() {
            return waterTint;
        }

        public Vector3f cloudTint() {
            return cloudTint;
        }

        public float ambientLight() {
            return ambientLight;
        }

        public float diffuseLight() {
            return diffuseLight;
        }

        public float waterLight() {
            return waterLight;
        }

        public float cloudVisibility() {
            return cloudVisibility;
        }
    }
}
