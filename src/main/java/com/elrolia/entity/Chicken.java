/*
 * Holds the mutable state of one chicken: a position and velocity vector, yaw, walk speed, hit
 * points, an optional grass target, and timestamps for wandering, grass searches, hits, death and
 * flapping. Visual values such as flap, hit flash and death progress are computed on demand from
 * those timestamps and the caller's current time. Damage lowers hit points from three, restarts
 * the hit flash and flap, and at zero records the death time and takes the knockback as velocity.
 * The authoritative methods overwrite health, death time, position, yaw and walk speed from
 * outside state.
 */
package com.elrolia.entity;

import org.joml.Vector3f;

/** State of one chicken: movement, grass targeting, health and animation timers. */
public final class Chicken {
    /**
     * Package-visible so other code can time the same death animation that deathProgress and
     * deathAnimationFinished use.
     */
    static final double DEATH_ANIMATION_SECONDS = 0.25;
    private static final int MAX_HP = 3;
    private static final double HIT_FLASH_SECONDS = 0.2;
    private static final double FLAP_SECONDS = 0.68;

    private final long id;
    private final long cellKey;
    private final Vector3f position;
    private final Vector3f velocity = new Vector3f();
    private float yawRadians;
    private float walkSpeed;
    private int hp = MAX_HP;
    private int targetGrassX;
    private int targetGrassZ;
    private int targetGrassY;
    private boolean hasGrassTarget;
    private boolean featherDropped;
    private double nextWanderAtSeconds;
    private double nextGrassSearchAtSeconds;
    /**
     * A negative timestamp means the event has not happened; isDead relies on this for the death
     * time.
     */
    private double hitStartedAtSeconds = -1.0;
    private double deathStartedAtSeconds = -1.0;
    private double flapStartedAtSeconds = -1.0;

    Chicken(long id, long cellKey, Vector3f position, float yawRadians, double nextWanderAtSeconds) {
        this.id = id;
        this.cellKey = cellKey;
        // Kept by reference, so the caller's vector and position() share the same mutable object.
        this.position = position;
        this.yawRadians = yawRadians;
        this.nextWanderAtSeconds = nextWanderAtSeconds;
        // The first grass search is scheduled for the same moment as the first wander.
        this.nextGrassSearchAtSeconds = nextWanderAtSeconds;
    }

    public long id() {
        return id;
    }

    long cellKey() {
        return cellKey;
    }

    public Vector3f position() {
        return position;
    }

    Vector3f velocity() {
        return velocity;
    }

    public float yawRadians() {
        return yawRadians;
    }

    void setYawRadians(float yawRadians) {
        this.yawRadians = yawRadians;
    }

    public float walkSpeed() {
        return walkSpeed;
    }

    void setWalkSpeed(float walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    double nextWanderAtSeconds() {
        return nextWanderAtSeconds;
    }

    void setNextWanderAtSeconds(double nextWanderAtSeconds) {
        this.nextWanderAtSeconds = nextWanderAtSeconds;
    }

    double nextGrassSearchAtSeconds() {
        return nextGrassSearchAtSeconds;
    }

    void setNextGrassSearchAtSeconds(double nextGrassSearchAtSeconds) {
        this.nextGrassSearchAtSeconds = nextGrassSearchAtSeconds;
    }

    boolean hasGrassTarget() {
        return hasGrassTarget;
    }

    int targetGrassX() {
        return targetGrassX;
    }

    int targetGrassY() {
        return targetGrassY;
    }

    int targetGrassZ() {
        return targetGrassZ;
    }

    void setGrassTarget(int x, int y, int z) {
        targetGrassX = x;
        targetGrassY = y;
        targetGrassZ = z;
        hasGrassTarget = true;
    }

    void clearGrassTarget() {
        hasGrassTarget = false;
    }

    public boolean isDead() {
        return deathStartedAtSeconds >= 0.0;
    }

    /**
     * Non-positive amounts and dead chickens are ignored; hit points never go below zero, so three
     * points hit for five ends at zero and kills.
     */
    void damage(int amount, Vector3f knockback, double nowSeconds) {
        if (amount <= 0 || isDead()) {
            return;
        }
        hp = Math.max(0, hp - amount);
        hitStartedAtSeconds = nowSeconds;
        flap(nowSeconds);
        if (hp == 0) {
            kill(knockback, nowSeconds);
        }
    }

    boolean featherDropped() {
        return featherDropped;
    }

    void markFeatherDropped() {
        featherDropped = true;
    }

    void flap(double nowSeconds) {
        flapStartedAtSeconds = nowSeconds;
    }

    /**
     * Walking faster than 0.05 gives a steady 0.36, otherwise zero; for 0.68 s after a flap, a
     * decaying burst (1 - p) * 1.35 * sin(5πp) is added as the larger of the two, so p = 0.1
     * yields 1.215.
     */
    public float flapAmount(double nowSeconds) {
        float movement = walkSpeed > 0.05f ? 0.36f : 0f;
        if (flapStartedAtSeconds < 0.0) {
            return movement;
        }
        float progress = (float) ((nowSeconds - flapStartedAtSeconds) / FLAP_SECONDS);
        if (progress >= 1f) {
            return movement;
        }
        float burst = (1f - progress) * 1.35f
                * (float) Math.sin(progress * Math.PI * 5.0);
        // Negative sine lobes are clamped to zero so the walking value still shows between beats.
        return Math.max(movement, Math.max(0f, burst));
    }

    private void kill(Vector3f knockback, double nowSeconds) {
        if (isDead()) {
            return;
        }
        deathStartedAtSeconds = nowSeconds;
        // JOML's set copies the components, so later changes to the knockback vector do not move
        // the chicken.
        velocity.set(knockback);
    }

    public float deathProgress(double nowSeconds) {
        if (!isDead()) {
            return 0f;
        }
        // Linear over 0.25 s, so 0.1 s after death gives 0.4.
        return clamp((float) ((nowSeconds - deathStartedAtSeconds) / DEATH_ANIMATION_SECONDS), 0f, 1f);
    }

    public float hitFlash(double nowSeconds) {
        if (hitStartedAtSeconds < 0.0) {
            return 0f;
        }
        float progress = (float) ((nowSeconds - hitStartedAtSeconds) / HIT_FLASH_SECONDS);
        if (progress >= 1f) {
            return 0f;
        }
        return 1f - progress;
    }

    boolean deathAnimationFinished(double nowSeconds) {
        return isDead() && nowSeconds - deathStartedAtSeconds >= DEATH_ANIMATION_SECONDS;
    }

    /**
     * Health is clamped to 0..3; any non-zero health clears the death time, so a dead chicken can
     * become alive again.
     */
    void applyAuthoritativeMetadata(int health, double authoritativeDeathStartedAtSeconds) {
        hp = Math.max(0, Math.min(MAX_HP, health));
        deathStartedAtSeconds = hp == 0 ? authoritativeDeathStartedAtSeconds : -1.0;
    }

    void applyAuthoritativePresentation(AuthoritativeEntityTransformTracker.Pose pose) {
        position.set(pose.x(), pose.y(), pose.z());
        yawRadians = (float) Math.toRadians(pose.yawDegrees());
        velocity.zero();
        // Only horizontal velocity counts, so vertical motion never triggers the walking flap;
        // velocity is zeroed because the pose now sets position directly.
        walkSpeed = (float) Math.sqrt(
                pose.velocityX() * pose.velocityX() + pose.velocityZ() * pose.velocityZ());
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
