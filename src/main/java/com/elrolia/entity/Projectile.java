/*
 * Holds one projectile's flight and lifetime state: position and velocity are the caller's own
 * vectors, kept by reference, while spawn and previous positions are private copies taken at
 * construction. Expiry starts as creation time plus time-to-live, and embedInBlock restarts it
 * from the moment of impact while recording the block the projectile is stuck in. The two
 * applyAuthoritative methods overwrite motion and lifetime fields with values supplied from
 * outside. Callers should call rememberPreviousPosition before moving the projectile so the old
 * and new positions bracket one step.
 */
package com.elrolia.entity;

import com.elrolia.world.ElroLia;

import org.joml.Vector3f;

public final class Projectile {
    public enum Type { ARROW, MAGICAL_ARROW, ROCK, SKY_KNIFE, ROW_BOMB }

    private final long id;
    private final long ownerUserId;
    private final Type type;
    private final Vector3f position;
    private final Vector3f spawnPosition;
    private final Vector3f previousPosition;
    private final Vector3f velocity;
    private final float radius;
    private final int damage;
    private final double createdAtSeconds;
    private double expiresAtSeconds;
    private final float spin;
    private boolean embedded;
    /**
     * The value -1.0 means the projectile has never been embedded, and applyAuthoritativeMetadata
     * writes it back whenever the supplied state is not embedded.
     */
    private double embeddedAtSeconds = -1.0;
    private int supportingBlockX;
    private int supportingBlockY;
    private int supportingBlockZ;

    Projectile(
        Type type,
        Vector3f position,
        Vector3f velocity,
        float radius,
        int damage,
        double createdAtSeconds,
        double ttlSeconds,
        float spin
    ) {
        // Both ids default to zero, which passes the non-negative check in the full constructor.
        this(0L, 0L, type, position, velocity, radius, damage, createdAtSeconds, ttlSeconds, spin);
    }

    Projectile(
        long id,
        long ownerUserId,
        Type type,
        Vector3f position,
        Vector3f velocity,
        float radius,
        int damage,
        double createdAtSeconds,
        double ttlSeconds,
        float spin
    ) {
        // Zero is accepted; only negative ids are rejected.
        if (id < 0L || ownerUserId < 0L) {
            throw new IllegalArgumentException("projectile ids must not be negative");
        }
        this.id = id;
        this.ownerUserId = ownerUserId;
        this.type = type;
        // The vector is stored, not copied, so position() and velocity() hand back the live
        // vectors, and any change to them moves this projectile.
        this.position = position;
        // Copies are taken so that later set() calls on position leave the spawn and previous
        // points unchanged.
        this.spawnPosition = new Vector3f(position);
        this.previousPosition = new Vector3f(position);
        this.velocity = velocity;
        this.radius = radius;
        this.damage = damage;
        this.createdAtSeconds = createdAtSeconds;
        // Example: created at 10.0 with a 5.0 second lifetime gives 15.0, and expired(15.0) is
        // already true because the test uses >=.
        this.expiresAtSeconds = createdAtSeconds + ttlSeconds;
        this.spin = spin;
    }

    public long id() { return id; }
    public long ownerUserId() { return ownerUserId; }
    public Type type() { return type; }
    public Vector3f position() { return position; }
    public Vector3f spawnPosition() { return spawnPosition; }
    public Vector3f previousPosition() { return previousPosition; }
    public Vector3f velocity() { return velocity; }
    public float radius() { return radius; }
    public int damage() { return damage; }
    public double createdAtSeconds() { return createdAtSeconds; }
    public float spin() { return spin; }
    public boolean embedded() { return embedded; }
    double embeddedAtSeconds() { return embeddedAtSeconds; }
    int supportingBlockX() { return supportingBlockX; }
    int supportingBlockY() { return supportingBlockY; }
    int supportingBlockZ() { return supportingBlockZ; }

    boolean expired(double nowSeconds) {
        return nowSeconds >= expiresAtSeconds;
    }

    boolean hasSupportingBlock(ElroLia world) {
        // Returns false whenever the projectile is not embedded, even though the block coordinates
        // keep their default zeros.
        return embedded && world.isSolid(supportingBlockX, supportingBlockY, supportingBlockZ);
    }

    void embedInBlock(int blockX, int blockY, int blockZ, double nowSeconds, double ttlSeconds) {
        embedded = true;
        embeddedAtSeconds = nowSeconds;
        supportingBlockX = blockX;
        supportingBlockY = blockY;
        supportingBlockZ = blockZ;
        // Expiry is measured from the impact rather than from creation: embedding at 12.0 with a
        // 30.0 second lifetime moves expiry to 42.0.
        expiresAtSeconds = nowSeconds + ttlSeconds;
    }

    void rememberPreviousPosition() {
        previousPosition.set(position);
    }

    void applyAuthoritativePresentation(Vector3f presentedPosition, Vector3f presentedVelocity) {
        // The old position is copied before it is overwritten, so previousPosition ends up holding
        // the last value rather than the new one.
        previousPosition.set(position);
        position.set(presentedPosition);
        velocity.set(presentedVelocity);
    }

    void applyAuthoritativeMetadata(
        double authoritativeExpiresAtSeconds,
        boolean authoritativeEmbedded,
        double authoritativeEmbeddedAtSeconds,
        int blockX,
        int blockY,
        int blockZ
    ) {
        expiresAtSeconds = authoritativeExpiresAtSeconds;
        embedded = authoritativeEmbedded;
        if (authoritativeEmbedded) {
            embeddedAtSeconds = authoritativeEmbeddedAtSeconds;
            supportingBlockX = blockX;
            supportingBlockY = blockY;
            supportingBlockZ = blockZ;
        } else {
            embeddedAtSeconds = -1.0;
            supportingBlockX = 0;
            supportingBlockY = 0;
            supportingBlockZ = 0;
        }
    }
}
