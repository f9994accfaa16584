/*
 * Models a large hovering enemy whose health, hit flash, transformation and death animation are
 * all timed by timestamps checked against a caller-supplied clock. Damage lowers health, and the
 * first non-lethal hit that brings it to half or less starts a 2.25-second transform, during which
 * further damage is refused. The eased transform progress raises the hover height and widens two
 * counter-rotating rings of orbiting objects. update must run each frame to set position.y, and
 * the two authoritative methods overwrite local state and then re-run it. The constructor keeps
 * and mutates the given position vector itself.
 */
package com.elrolia.entity;

import org.joml.Vector3f;

public final class CraterBoss {
    public static final int MAX_HP = 120;
    public static final float RADIUS = 7.0f;
    public static final float HEIGHT = 23.0f;
    public static final int ORBIT_SHIELD_COUNT = 8;
    public static final int OUTER_ORBIT_SHIELD_COUNT = 12;
    public static final int ORBIT_ROCK_COUNT = 8;
    private static final double ULTIMATE_TRANSFORM_SECONDS = 2.25;
    private static final float BASE_HOVER_LIFT = 5.0f;
    private static final float BASE_HOVER_BOB = 0.65f;
    private static final float ULTIMATE_HOVER_LIFT = 30.0f;
    private static final float ULTIMATE_HOVER_BOB = 1.15f;
    private static final float ORBIT_SHIELD_RADIUS = 1.55f;
    private static final float OUTER_ORBIT_SHIELD_RADIUS = 1.02f;
    private static final float ORBIT_RADIUS = 12.5f;
    private static final float OUTER_ORBIT_RADIUS = 18.0f;
    private static final float ORBIT_VERTICAL_SPAN = 7.5f;
    private static final float ORBIT_SPEED = 1.42f;

    private final Vector3f position;
    private float groundY;
    private int hp = MAX_HP;
    /**
     * A value of -1.0 in this and the next two fields means the event has not happened.
     */
    private double hitFlashUntilSeconds = -1.0;
    private double deathStartedAtSeconds = -1.0;
    private double ultimateStartedAtSeconds = -1.0;

    CraterBoss(Vector3f position) {
        this.position = position;
        // Base height used by update, which adds lift on top, so position.y must never be written
        // back here.
        groundY = position.y;
    }

    public Vector3f position() { return position; }
    public int hp() { return hp; }
    public boolean isAlive() { return hp > 0; }
    public boolean isUltimateForm() { return ultimateStartedAtSeconds >= 0.0; }

    /**
     * True only within the transform window; damage uses this to ignore hits.
     */
    public boolean isPhaseChanging(double nowSeconds) {
        return isAlive() && ultimateStartedAtSeconds >= 0.0 && ultimateProgress(nowSeconds) < 1.0f;
    }

    public double phaseChangeStartedAtSeconds() {
        return ultimateStartedAtSeconds;
    }

    public float ultimateProgress(double nowSeconds) {
        if (ultimateStartedAtSeconds < 0.0) {
            return 0.0f;
        }
        // For example, 1.125 s after the start gives 0.5, and any later time stays at 1.
        return clamp((float) ((nowSeconds - ultimateStartedAtSeconds) / ULTIMATE_TRANSFORM_SECONDS), 0.0f, 1.0f);
    }

    public void update(double nowSeconds) {
        // At phase 0 the lift is 5 and the bob amplitude is 0.65 at 1.75 rad/s; at phase 1 the
        // lift is 35 and the amplitude is 1.8 at 2.3 rad/s.
        float phase = smoothstep(ultimateProgress(nowSeconds));
        float hoverLift = BASE_HOVER_LIFT + phase * ULTIMATE_HOVER_LIFT;
        float bob = (float) Math.sin(nowSeconds * (1.75 + phase * 0.55)) * (BASE_HOVER_BOB + phase * ULTIMATE_HOVER_BOB);
        position.y = groundY + hoverLift + bob;
    }

    /**
     * Grows from 0 to 1.55 with the eased progress, and stays 0 before the transform starts.
     */
    public float orbitRockRadius(double nowSeconds) {
        if (!isUltimateForm()) {
            return 0.0f;
        }
        return ORBIT_SHIELD_RADIUS * smoothstep(ultimateProgress(nowSeconds));
    }

    public float outerOrbitShieldRadius(double nowSeconds) {
        if (!isUltimateForm()) {
            return 0.0f;
        }
        return OUTER_ORBIT_SHIELD_RADIUS * smoothstep(ultimateProgress(nowSeconds));
    }

    public Vector3f orbitRockPosition(int index, double nowSeconds) {
        return orbitRockPosition(index, nowSeconds, new Vector3f());
    }

    public Vector3f orbitRockPosition(int index, double nowSeconds, Vector3f destination) {
        float phase = smoothstep(ultimateProgress(nowSeconds));
        // The eight entries are spaced 2π/8 apart and turn together at 1.42 rad/s.
        float angle = (float) (nowSeconds * ORBIT_SPEED + index * Math.PI * 2.0 / ORBIT_ROCK_COUNT);
        float alternate = index % 2 == 0 ? 1.0f : -1.0f;
        // The ring expands from 55% of 12.5 (6.875) to the full 12.5, with a per-index wobble of
        // up to ±0.55.
        float radius = ORBIT_RADIUS * (0.55f + phase * 0.45f) + (float) Math.sin(nowSeconds * 0.9 + index) * 0.55f;
        // Ring centre sits well above the boss base; neighbours alternate up and down.
        float y = position.y + 12.650001f + (float) Math.sin(angle * 1.7f + index * 0.42f) * ORBIT_VERTICAL_SPAN * phase + alternate * 1.2f;
        return destination.set(
                position.x + (float) Math.cos(angle) * radius,
                y,
                position.z + (float) Math.sin(angle) * radius);
    }

    public Vector3f outerOrbitShieldPosition(int index, double nowSeconds) {
        return outerOrbitShieldPosition(index, nowSeconds, new Vector3f());
    }

    public Vector3f outerOrbitShieldPosition(int index, double nowSeconds, Vector3f destination) {
        float phase = smoothstep(ultimateProgress(nowSeconds));
        // Turns the opposite way at 1.28 times the speed, with a 0.34 rad offset so these entries
        // fall between the inner ones.
        float angle = (float) (-nowSeconds * ORBIT_SPEED * 1.28 + index * Math.PI * 2.0 / OUTER_ORBIT_SHIELD_COUNT + 0.34);
        float alternate = index % 2 == 0 ? 1.0f : -1.0f;
        float radius = OUTER_ORBIT_RADIUS * (0.58f + phase * 0.42f) + (float) Math.sin(nowSeconds * 1.25 + index * 0.70f) * 0.85f;
        float y = position.y + 13.8f + (float) Math.sin(angle * 1.35f + index * 0.58f) * ORBIT_VERTICAL_SPAN * 0.72f * phase + alternate * 2.1f;
        return destination.set(
                position.x + (float) Math.cos(angle) * radius,
                y,
                position.z + (float) Math.sin(angle) * radius);
    }

    public float hitFlash(double nowSeconds) {
        if (nowSeconds >= hitFlashUntilSeconds) {
            return 0.0f;
        }
        // Linear fade from 1 to 0 over the 0.18 s window set when damage lands.
        return (float) Math.max(0.0, (hitFlashUntilSeconds - nowSeconds) / 0.18);
    }

    public float deathProgress(double nowSeconds) {
        if (deathStartedAtSeconds < 0.0) {
            return 0.0f;
        }
        // Full after 2.4 s; this is not clamped at zero if nowSeconds is earlier than the start.
        return Math.min(1.0f, (float) ((nowSeconds - deathStartedAtSeconds) / 2.4));
    }

    public boolean deathAnimationFinished(double nowSeconds) {
        return deathProgress(nowSeconds) >= 1.0f;
    }

    public boolean contains(Vector3f point, float padding) {
        float dx = point.x - position.x;
        float dz = point.z - position.z;
        float radius = RADIUS + padding;
        // Vertical cylinder test of radius 7 and height 23 measured from position.y, so the hit
        // volume rises with the hover.
        return dx * dx + dz * dz <= radius * radius
                && point.y >= position.y - padding
                && point.y <= position.y + HEIGHT + padding;
    }

    public boolean damage(int amount, double nowSeconds) {
        // Rejected hits change no state, including the hit flash.
        if (amount <= 0 || !isAlive() || isPhaseChanging(nowSeconds)) {
            return false;
        }
        hp = Math.max(0, hp - amount);
        hitFlashUntilSeconds = nowSeconds + 0.18;
        // MAX_HP/2 is 60; a single hit that takes health from above 60 straight to 0 skips the
        // transform.
        if (hp > 0 && hp <= MAX_HP / 2 && ultimateStartedAtSeconds < 0.0) {
            ultimateStartedAtSeconds = nowSeconds;
        }
        if (hp == 0) {
            deathStartedAtSeconds = nowSeconds;
        }
        return true;
    }

    /**
     * Health is clamped to 0..120; the flash fires only on a drop that leaves the boss alive, and
     * one timestamp feeds both the transform and the death start.
     */
    void applyAuthoritativeState(int health, boolean ultimate, double stateStartedAtSeconds, double nowSeconds) {
        int previousHealth = hp;
        hp = Math.max(0, Math.min(MAX_HP, health));
        if (hp < previousHealth && hp > 0) hitFlashUntilSeconds = nowSeconds + 0.18;
        ultimateStartedAtSeconds = ultimate ? stateStartedAtSeconds : -1.0;
        deathStartedAtSeconds = hp == 0 ? stateStartedAtSeconds : -1.0;
        if (hp > 0) update(nowSeconds);
    }

    void applyAuthoritativePresentation(float x, float authoritativeGroundY, float z, double nowSeconds) {
        position.x = x;
        position.z = z;
        groundY = authoritativeGroundY;
        // A dead boss rests at ground height with no lift or bob.
        if (hp > 0) update(nowSeconds);
        else position.y = authoritativeGroundY;
    }

    private static float smoothstep(float value) {
        float t = clamp(value, 0.0f, 1.0f);
        // Cubic ease 3t²−2t³; for example, 0.25 maps to 0.15625 and 0.5 to 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
