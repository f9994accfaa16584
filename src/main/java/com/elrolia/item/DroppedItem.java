/*
 * Holds the mutable state of one item lying in the world: its stack, position and velocity
 * vectors, spawn time, the time pickup becomes allowed, and a settled flag with the time of its
 * next ground check. The constructors copy the incoming vectors, but position() and velocity()
 * return the live vectors, so callers move the item by changing them in place.
 */
package com.elrolia.item;

import com.elrolia.inventory.ItemStack;

import org.joml.Vector3f;

public final class DroppedItem {
    private final long id;
    private ItemStack stack;
    private final Vector3f position;
    private final Vector3f velocity;
    private final double createdAtSeconds;
    private final double pickupAllowedAtSeconds;
    private boolean settled;
    private double nextGroundCheckSeconds;

    /**
     * Gives the item id 0; the other constructor accepts 0 but rejects negative ids.
     */
    DroppedItem(ItemStack stack, Vector3f position, Vector3f velocity, double createdAtSeconds, double pickupAllowedAtSeconds) {
        this(0L, stack, position, velocity, createdAtSeconds, pickupAllowedAtSeconds);
    }

    /**
     * A null or empty stack is rejected here and in setStack, so stack() never returns an empty
     * stack.
     */
    DroppedItem(long id, ItemStack stack, Vector3f position, Vector3f velocity, double createdAtSeconds, double pickupAllowedAtSeconds) {
        if (id < 0) throw new IllegalArgumentException("id must not be negative");
        if (stack == null || stack.isEmpty()) throw new IllegalArgumentException("stack is required");
        this.id = id;
        this.stack = stack;
        this.position = new Vector3f(position);
        this.velocity = new Vector3f(velocity);
        this.createdAtSeconds = createdAtSeconds;
        this.pickupAllowedAtSeconds = pickupAllowedAtSeconds;
    }

    public long id() {
        return id;
    }

    public ItemStack stack() {
        return stack;
    }

    void setStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) throw new IllegalArgumentException("stack is required");
        this.stack = stack;
    }

    public Vector3f position() {
        return position;
    }

    Vector3f velocity() {
        return velocity;
    }

    boolean settled() {
        return settled;
    }

    /**
     * While settled, shouldSkipSettledPhysics stays true until nowSeconds reaches the given time,
     * e.g. markSettled(10.5) at time 10.0 skips physics until 10.5.
     */
    void markSettled(double nextGroundCheckSeconds) {
        this.settled = true;
        this.nextGroundCheckSeconds = nextGroundCheckSeconds;
    }

    /**
     * Leaves nextGroundCheckSeconds as it was; shouldSkipSettledPhysics ignores it while settled
     * is false.
     */
    void clearSettled() {
        this.settled = false;
    }

    boolean shouldSkipSettledPhysics(double nowSeconds) {
        return settled && nowSeconds < nextGroundCheckSeconds;
    }

    public double createdAtSeconds() {
        return createdAtSeconds;
    }

    /**
     * Inclusive: pickup is allowed at exactly pickupAllowedAtSeconds.
     */
    boolean canPickupAt(double nowSeconds) {
        return nowSeconds >= pickupAllowedAtSeconds;
    }
}
