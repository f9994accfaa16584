/*
 * Turns an elapsed time into one immutable Frame for the splash animation and keeps no state
 * between calls, so any moment can be sampled in any order. sample clamps the time, then derives
 * each channel from the shared phase boundaries: scene alpha from a fade-in and a fade-out, the
 * pig's walk, knock-back and hop, the hit flash, and the arrow's flight until it sticks at a fixed
 * offset from the pig. All easing goes through smoothstep, lerp and clamp01, so every progress
 * value stays between 0 and 1.
 */
package com.elrolia.engine;

/**
 * Pure, deterministic timeline for the splash screen: fade-in, pig walk,
 * arrow flight, impact and fade-out, sampled by elapsed time.
 */
public final class SplashTimeline {
    /**
     * Total length; at or past it sample reports finished and holds every ramp at its end value.
     */
    public static final double DURATION_SECONDS = 4.5D;
    public static final double ARROW_LAUNCH_SECONDS = 1.65D;
    public static final double ARROW_IMPACT_SECONDS = 2.35D;
    /**
     * The fade-out runs from here to DURATION_SECONDS, 0.7 seconds in all.
     */
    public static final double FADE_OUT_START_SECONDS = 3.8D;

    private static final double FADE_IN_SECONDS = 0.35D;
    private static final double PIG_WALK_START_SECONDS = 0.12D;
    private static final double PIG_KNOCK_SECONDS = 0.34D;
    private static final double PIG_LIFT_SECONDS = 0.52D;
    private static final double HIT_FLASH_SECONDS = 0.58D;

    /**
     * The pig walks from -1.08 to 0.10 and is then pushed 0.16 further, ending at 0.26.
     */
    private static final float PIG_START_HORIZONTAL = -1.08F;
    private static final float PIG_IMPACT_HORIZONTAL = 0.10F;
    private static final float PIG_KNOCK_DISTANCE = 0.16F;
    private static final float ARROW_START_HORIZONTAL = -2.70F;
    private static final float ARROW_STUCK_OFFSET = -0.18F;
    private static final float ARROW_HEIGHT = 0.11F;

    private SplashTimeline() {
    }

    public static Frame sample(double elapsedSeconds) {
        double elapsed = sanitizeElapsed(elapsedSeconds);
        boolean finished = elapsed >= DURATION_SECONDS;
        // renderTime is capped so ramps stop at the duration, while elapsed keeps the uncapped
        // value for the threshold checks.
        double renderTime = Math.min(elapsed, DURATION_SECONDS);

        float intro = smoothstep((float) (renderTime / FADE_IN_SECONDS));
        // Example: at 4.15 s the outro input is 0.35 / 0.7 = 0.5, smoothstep(0.5) = 0.5, so alpha
        // is 1 * 0.5 = 0.5.
        float outro = 1.0F - smoothstep((float) ((renderTime - FADE_OUT_START_SECONDS)
            / (DURATION_SECONDS - FADE_OUT_START_SECONDS)));
        float alpha = clamp01(intro * outro);

        // The walk spans 0.12 s to 2.35 s, so the pig reaches its impact position exactly when the
        // arrow lands.
        float walk = smoothstep((float) ((renderTime - PIG_WALK_START_SECONDS)
            / (ARROW_IMPACT_SECONDS - PIG_WALK_START_SECONDS)));
        float pigHorizontal = lerp(PIG_START_HORIZONTAL, PIG_IMPACT_HORIZONTAL, walk);
        // Before impact the input is negative and clamps to zero; the full 0.16 push is reached at
        // 2.69 s.
        float knock = smoothstep((float) ((renderTime - ARROW_IMPACT_SECONDS) / PIG_KNOCK_SECONDS));
        pigHorizontal += PIG_KNOCK_DISTANCE * knock;

        float lift = clamp01((float) ((renderTime - ARROW_IMPACT_SECONDS) / PIG_LIFT_SECONDS));
        // The hop is half a sine period over 0.52 s, peaking at 0.055 at 2.61 s and returning to
        // zero.
        float pigLift = elapsed < ARROW_IMPACT_SECONDS
            ? 0.0F
            : (float) Math.sin(lift * Math.PI) * 0.055F;
        // The flash starts at 1 on impact and falls linearly to 0 over 0.58 s.
        float hitFlash = elapsed < ARROW_IMPACT_SECONDS
            ? 0.0F
            : 1.0F - clamp01((float) ((renderTime - ARROW_IMPACT_SECONDS) / HIT_FLASH_SECONDS));

        // The arrow is hidden before launch and on the finished frame.
        boolean arrowVisible = elapsed >= ARROW_LAUNCH_SECONDS && !finished;
        boolean arrowImpacted = elapsed >= ARROW_IMPACT_SECONDS;
        float arrowHorizontal;
        // After impact the arrow rides the pig's knock-back at the fixed stuck offset.
        if (arrowImpacted) {
            arrowHorizontal = pigHorizontal + ARROW_STUCK_OFFSET;
        } else {
            float flight = smoothstep((float) ((renderTime - ARROW_LAUNCH_SECONDS)
                / (ARROW_IMPACT_SECONDS - ARROW_LAUNCH_SECONDS)));
            // The flight ends at 0.10 - 0.18 = -0.08, which equals the stuck position at the
            // impact instant (knock is still 0), so the branch switch causes no jump.
            arrowHorizontal = lerp(ARROW_START_HORIZONTAL, PIG_IMPACT_HORIZONTAL + ARROW_STUCK_OFFSET, flight);
        }

        // Stride time stops growing at 2.35 s.
        return new Frame(renderTime, alpha, pigHorizontal, pigLift, (float) Math.min(renderTime, ARROW_IMPACT_SECONDS),
            hitFlash, arrowHorizontal, ARROW_HEIGHT, arrowVisible, arrowImpacted, finished);
    }

    private static double sanitizeElapsed(double elapsedSeconds) {
        // NaN and non-positive times, including negative infinity, sample the first frame.
        if (Double.isNaN(elapsedSeconds) || elapsedSeconds <= 0.0D) {
            return 0.0D;
        }
        if (Double.isInfinite(elapsedSeconds)) {
            // Positive infinity becomes the duration, giving the finished frame.
            return elapsedSeconds > 0.0D ? DURATION_SECONDS : 0.0D;
        }
        return elapsedSeconds;
    }

    private static float smoothstep(float value) {
        float t = clamp01(value);
        // Cubic 3t² - 2t³ with zero slope at both ends.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float lerp(float start, float end, float amount) {
        return start + (end - start) * clamp01(amount);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * One sampled frame; horizontal values share units with the position constants above.
     */
    public record Frame(
        double elapsedSeconds,
        float sceneAlpha,
        float pigHorizontal,
        float pigLift,
        float pigStrideTime,
        float pigHitFlash,
        float arrowHorizontal,
        float arrowHeight,
        boolean arrowVisible,
        boolean arrowImpacted,
        boolean finished
    ) {}
}
