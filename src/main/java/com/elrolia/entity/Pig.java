package com.elrolia.entity;

import org.joml.Vector3f;

/**
 * Passive pig: position, heading, wander timing, health and the hit/death
 * animation state.
 */
public final class Pig {
    /** Time from the kill to lying flat; the dead pig retires once it has passed. */
    static final double DEATH_ANIMATION_SECONDS = 0.25;

    private static final int MAX_HP = 4;
    private static final double HIT_FLASH_SECONDS = 0.22;

    private final long id;
    private final long cellKey;
    /**
     * The constructor's vector is stored as is, so the caller's instance and the pig's position
     * are one object.
     */
    private final Vector3f position;
    private final Vector3f velocity = new Vector3f();
    private float yawRadians;
    private float walkSpeed;
    private int hp = MAX_HP;
    /** Time of the next wander re-roll. */
    private double nextWanderAtSeconds;
    /**
     * A negative value means no hit has happened yet.
     */
    private double hitStartedAtSeconds = -1.0;
    /**
     * A negative value means the pig is alive; isDead depends on this.
     */
    private double deathStartedAtSeconds = -1.0;
    private boolean meatDropped;

    Pig(long id, long cellKey, Vector3f position, float yawRadians,
        double nextWanderAtSeconds) {
        this.id = id;
        this.cellKey = cellKey;
        this.position = position;
        this.yawRadians = yawRadians;
        this.nextWanderAtSeconds = nextWanderAtSeconds;
    }

    public long id() { return id; }
    long cellKey() { return cellKey; }
    public Vector3f position() { return position; }
    Vector3f velocity() { return velocity; }
    public float yawRadians() { return yawRadians; }
    void setYawRadians(float yawRadians) { this.yawRadians = yawRadians; }
    float walkSpeed() { return walkSpeed; }
    void setWalkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; }
    double nextWanderAtSeconds() { return nextWanderAtSeconds; }
    void setNextWanderAtSeconds(double nextWanderAtSeconds) {
        this.nextWanderAtSeconds = nextWanderAtSeconds;
    }
    public boolean isDead() { return deathStartedAtSeconds >= 0.0; }

    /** Applies one swing; at zero HP the pig dies and falls flat. */
    void damage(int amount, Vector3f knockback, double nowSeconds) {
        // Non-positive damage and hits on a dead pig are ignored. The killing blow still restarts
        // the flash.
        if (amount <= 0 || isDead()) return;
        hp = Math.max(0, hp - amount);
        hitStartedAtSeconds = nowSeconds;
        if (hp == 0) kill(knockback, nowSeconds);
    }

    private void kill(Vector3f knockback, double nowSeconds) {
        if (isDead()) return;
        deathStartedAtSeconds = nowSeconds;
        // Knockback values are copied, so later changes to the caller's vector do not move the
        // corpse.
        velocity.set(knockback);
    }

    /** 0..1 fall-flat progress, latched at 1 so the corpse stays flat. */
    public float deathProgress(double nowSeconds) {
        if (!isDead()) return 0f;
        // Example: 0.125 seconds after death gives 0.125 / 0.25 = 0.5.
        return clamp((float) ((nowSeconds - deathStartedAtSeconds)
                / DEATH_ANIMATION_SECONDS), 0f, 1f);
    }

    /** 1 just after a hit, fading to 0 — drives the white damage flash. */
    public float hitFlash(double nowSeconds) {
        if (hitStartedAtSeconds < 0.0) return 0f;
        // Example: 0.11 seconds after a hit gives a progress of 0.5 and a flash of 0.5.
        float progress = (float) ((nowSeconds - hitStartedAtSeconds) / HIT_FLASH_SECONDS);
        if (progress >= 1f) return 0f;
        return 1f - progress;
    }

    /** A dead pig whose fall animation ran out, ready to retire. */
    boolean deathAnimationFinished(double nowSeconds) {
        return isDead() && nowSeconds - deathStartedAtSeconds >= DEATH_ANIMATION_SECONDS;
    }

    boolean meatDropped() { return meatDropped; }
    void markMeatDropped() { meatDropped = true; }

    void applyAuthoritativeMetadata(int health, double authoritativeDeathStartedAtSeconds) {
        // Health is clamped to 0..4. Zero takes the server's death time, and any positive value
        // revives the pig.
        hp = Math.max(0, Math.min(MAX_HP, health));
        deathStartedAtSeconds = hp == 0
                ? authoritativeDeathStartedAtSeconds : -1.0;
    }

    void applyAuthoritativePresentation(AuthoritativeEntityTransformTracker.Pose pose) {
        position.set(pose.x(), pose.y(), pose.z());
        yawRadians = (float) Math.toRadians(pose.yawDegrees());
        velocity.zero();
        // Only horizontal speed counts. Example: velocity x 3 and z 4 give a walk speed of 5.
        walkSpeed = (float) Math.sqrt(
                pose.velocityX() * pose.velocityX()
                        + pose.velocityZ() * pose.velocityZ());
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
