/*
 * Manages every dropped item: it spawns them from broken blocks, explicit drops and player throws,
 * and it can replace all of them with a list of replicas. Each update first resets three per-frame
 * budgets shared by all items. It then walks the list, expiring old items and trying to collect
 * each into the inventory before and after its physics step. Physics either pulls an item toward a
 * point below the camera or applies gravity and clamps it to the ground. Once a budget runs out,
 * later items in the list wait for a later frame.
 */
package com.elrolia.item;

import com.elrolia.engine.Camera;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joml.Vector3f;

public final class DroppedItemManager {
    /**
     * Flat copy of one drop's state; only the item type and count of its stack are carried.
     */
    public record Replica(long id, ItemType item, int count, float x, float y, float z, float velocityX, float velocityY, float velocityZ, double createdAtSeconds, double pickupAllowedAtSeconds) {
    }
    /**
     * 300 seconds, counted from createdAtSeconds; for example, an item created at 100.0 is removed
     * once nowSeconds reaches 400.0.
     */
    private static final double ITEM_TTL_SECONDS = 5.0 * 60.0;
    private static final double BROKEN_BLOCK_PICKUP_DELAY_SECONDS = 0.35;
    private static final double THROWN_ITEM_PICKUP_DELAY_SECONDS = 0.80;
    private static final int MAX_DROPPED_ITEMS = 512;
    private static final float ITEM_GRAVITY = 28.0f;
    /**
     * World ground heights are eye heights, so settleOnGround subtracts this offset and adds
     * GROUND_FLOAT_HEIGHT to get the item's rest height.
     */
    private static final float ITEM_COLLISION_HEIGHT = ElroLia.EYE_HEIGHT;
    private static final float GROUND_FLOAT_HEIGHT = 0.80f;
    private static final float GROUND_FRICTION = 9.0f;
    private static final float MAGNET_RADIUS = 6.0f;
    private static final float COLLECT_RADIUS = 1.10f;
    private static final float MAGNET_STEER_SPEED = 12.0f;
    private static final float MAX_MAGNET_SPEED = 15.0f;
    private static final float SETTLED_HORIZONTAL_SPEED = 0.04f;
    /**
     * Together with the jitter, a settled item rechecks the ground 0.55 to 1.10 seconds after it
     * settles.
     */
    private static final double SETTLED_GROUND_RECHECK_BASE_SECONDS = 0.55;
    private static final double SETTLED_GROUND_RECHECK_JITTER_SECONDS = 0.55;
    /**
     * The three budgets below limit how much work update does per call, not per item.
     */
    private static final int SETTLED_GROUND_RECHECKS_PER_FRAME = 24;
    private static final int MOVING_GROUND_CHECKS_PER_FRAME = 16;
    private static final int PICKUPS_PER_FRAME = 32;
    private static final float THROW_FORWARD_SPEED = 16.0f;
    private static final float THROW_UP_SPEED = 3.5f;
    private static final float INITIAL_DROP_UP_SPEED = 2.2f;
    private static final float INITIAL_DROP_SIDE_SPEED = 1.1f;

    /**
     * Pre-sized to the cap; outside code sees it only through the read-only itemsView.
     */
    private final ArrayList<DroppedItem> items = new ArrayList<>(MAX_DROPPED_ITEMS);
    private final List<DroppedItem> itemsView = Collections.unmodifiableList(items);
    /**
     * Reused scratch vectors; pickupTarget writes into pickupTargetScratch, so its result is
     * overwritten on the next update.
     */
    private final Vector3f magnetScratch = new Vector3f();
    private final Vector3f pickupTargetScratch = new Vector3f();
    /**
     * Reset at the start of each update and decremented by updatePhysics and by the pickup steps.
     */
    private int settledGroundRechecksRemainingThisFrame;
    private int movingGroundChecksRemainingThisFrame;
    private int pickupsRemainingThisFrame;

    public List<DroppedItem> items() {
        return itemsView;
    }

    /**
     * Clears first, so a null list leaves no items. Replicas with a non-positive id, a missing or
     * empty item or a non-positive count are skipped. Replicas keep their own times, and this list
     * is not trimmed to MAX_DROPPED_ITEMS.
     */
    public void applyAuthoritativeSnapshot(List<Replica> replicas) {
        items.clear();
        if (replicas == null) return;
        for (Replica replica : replicas) {
            if (replica == null || replica.id() <= 0 || replica.item() == null || replica.item().isEmpty() || replica.count() <= 0) continue;
            items.add(new DroppedItem(
                    replica.id(),
                    new ItemStack(replica.item(), replica.count()),
                    new Vector3f(replica.x(), replica.y(), replica.z()),
                    new Vector3f(replica.velocityX(), replica.velocityY(), replica.velocityZ()),
                    replica.createdAtSeconds(),
                    replica.pickupAllowedAtSeconds()));
        }
    }

    public void clear() {
        items.clear();
    }

    /**
     * Drops one unit of the block's item at the block centre. The sideways direction comes from
     * hashAngle, so a given block position always scatters its drop the same way.
     */
    public void spawnFromBrokenBlock(ElroLia.Block block, int x, int y, int z, double nowSeconds) {
        ItemType item = ItemType.dropForBlock(block);
        if (item.isEmpty()) return;
        float centerX = ElroLia.blockCenterToWorld(x);
        float centerY = ElroLia.blockCenterToWorld(y);
        float centerZ = ElroLia.blockCenterToWorld(z);
        float angle = hashAngle(x, y, z);
        // Moves 1.1 units/s sideways in the hashed direction and 2.2 units/s upward.
        Vector3f velocity = new Vector3f((float) Math.cos(angle) * INITIAL_DROP_SIDE_SPEED, INITIAL_DROP_UP_SPEED, (float) Math.sin(angle) * INITIAL_DROP_SIDE_SPEED);
        spawn(new ItemStack(item, 1), new Vector3f(centerX, centerY, centerZ), velocity, nowSeconds, BROKEN_BLOCK_PICKUP_DELAY_SECONDS);
    }

    /**
     * Uses the same short pickup delay as broken blocks; the position and velocity are copied.
     */
    public void spawnDrop(ItemType item, int amount, Vector3f position, Vector3f velocity, double nowSeconds) {
        if (item == null || item.isEmpty() || amount <= 0) return;
        spawn(new ItemStack(item, amount), new Vector3f(position), new Vector3f(velocity), nowSeconds, BROKEN_BLOCK_PICKUP_DELAY_SECONDS);
    }

    /**
     * The given stack object itself is stored in the new item.
     */
    public void throwFromPlayer(ItemStack stack, Vector3f origin, Vector3f direction, double nowSeconds) {
        if (stack == null || stack.isEmpty()) return;
        Vector3f forward = new Vector3f(direction);
        // A direction of near-zero length (squared length ≤ 0.0001) falls back to -Z.
        if (forward.lengthSquared() <= 0.0001f) {
            forward.set(0.0f, 0.0f, -1.0f);
        } else {
            forward.normalize();
        }
        // Starts 1.24 units ahead of the origin, moving 16 units/s forward plus 3.5 units/s
        // upward.
        Vector3f position = new Vector3f(origin).add(new Vector3f(forward).mul(0.62f * 2.0f));
        Vector3f velocity = new Vector3f(forward).mul(THROW_FORWARD_SPEED);
        velocity.y += THROW_UP_SPEED;
        spawn(stack, position, velocity, nowSeconds, THROWN_ITEM_PICKUP_DELAY_SECONDS);
    }

    public void update(ElroLia world, Inventory inventory, Camera camera, float deltaSeconds, double nowSeconds) {
        // Returns before the budgets are reset, which is harmless because nothing would use them.
        if (items.isEmpty()) return;
        Vector3f pickupTarget = pickupTarget(camera);
        settledGroundRechecksRemainingThisFrame = SETTLED_GROUND_RECHECKS_PER_FRAME;
        movingGroundChecksRemainingThisFrame = MOVING_GROUND_CHECKS_PER_FRAME;
        pickupsRemainingThisFrame = PICKUPS_PER_FRAME;
        // Uses an explicit iterator so items can be removed while the loop walks the list.
        for (Iterator<DroppedItem> iterator = items.iterator(); iterator.hasNext(); ) {
            DroppedItem item = iterator.next();
            if (item.createdAtSeconds() + ITEM_TTL_SECONDS <= nowSeconds) {
                iterator.remove();
                continue;
            }
            // The value returned by addItem is treated as the count that did not fit. If it is
            // zero or less, the item is removed. If it is smaller than the count, the stack
            // shrinks. Otherwise the item is unchanged. In every case this item skips physics this
            // frame.
            if (pickupsRemainingThisFrame > 0 && canCollect(item, pickupTarget, nowSeconds)) {
                int leftover = inventory.addItem(item.stack().item(), item.stack().count());
                pickupsRemainingThisFrame--;
                if (leftover <= 0) {
                    iterator.remove();
                } else if (leftover < item.stack().count()) {
                    item.setStack(new ItemStack(item.stack().item(), leftover));
                }
                continue;
            }
            // A second attempt after moving lets an item that enters range this frame be collected
            // without waiting a frame.
            updatePhysics(item, world, pickupTarget, deltaSeconds, nowSeconds);
            if (pickupsRemainingThisFrame > 0 && canCollect(item, pickupTarget, nowSeconds)) {
                int leftover = inventory.addItem(item.stack().item(), item.stack().count());
                pickupsRemainingThisFrame--;
                if (leftover <= 0) {
                    iterator.remove();
                } else if (leftover < item.stack().count()) {
                    item.setStack(new ItemStack(item.stack().item(), leftover));
                }
            }
        }
    }

    /**
     * For example, a throw at 12.0 becomes collectible at 12.8.
     */
    private void spawn(ItemStack stack, Vector3f position, Vector3f velocity, double nowSeconds, double pickupDelaySeconds) {
        if (stack == null || stack.isEmpty()) return;
        items.add(new DroppedItem(stack, position, velocity, nowSeconds, nowSeconds + pickupDelaySeconds));
        trimOverflow();
    }

    /**
     * Repeats a linear scan for the smallest createdAtSeconds while the list is over the cap; on
     * ties, the item with the lowest index is removed.
     */
    private void trimOverflow() {
        while (items.size() > MAX_DROPPED_ITEMS) {
            int oldestIndex = 0;
            double oldestCreatedAt = items.get(0).createdAtSeconds();
            for (int i = 1; i < items.size(); i++) {
                double createdAt = items.get(i).createdAtSeconds();
                if (createdAt < oldestCreatedAt) {
                    oldestCreatedAt = createdAt;
                    oldestIndex = i;
                }
            }
            items.remove(oldestIndex);
        }
    }

    private void updatePhysics(DroppedItem item, ElroLia world, Vector3f pickupTarget, float deltaSeconds, double nowSeconds) {
        Vector3f position = item.position();
        Vector3f velocity = item.velocity();
        // Attraction needs pickup to be allowed and the item within 6 units, compared squared
        // against 36.
        boolean attracting = item.canPickupAt(nowSeconds) && position.distanceSquared(pickupTarget) <= MAGNET_RADIUS * MAGNET_RADIUS;
        if (attracting) {
            item.clearSettled();
            Vector3f toPlayer = magnetScratch.set(pickupTarget).sub(position);
            float distance = toPlayer.length();
            // Within 1.32 units the item snaps onto the target and stops. That puts it inside
            // COLLECT_RADIUS, so the second canCollect in update succeeds if the pickup budget
            // allows.
            if (distance <= COLLECT_RADIUS + 0.22f) {
                position.set(pickupTarget);
                velocity.zero();
                return;
            }
            if (distance > 0.0001f) {
                // The desired speed is 5 + 2.4 × distance, capped at 15. For example, 4 units away
                // gives 14.6, and 5 units away gives 17, which is capped to 15.
                float desiredSpeed = Math.min(MAX_MAGNET_SPEED, 5.0f + distance * 2.4f);
                toPlayer.mul(desiredSpeed / distance);
                // Moves velocity this fraction of the way toward the desired velocity. At 1/60 s
                // it covers 0.2 of the gap; from 1/12 s up, it jumps straight to the desired
                // velocity.
                float steer = Math.min(1.0f, MAGNET_STEER_SPEED * deltaSeconds);
                velocity.x += (toPlayer.x - velocity.x) * steer;
                velocity.y += (toPlayer.y - velocity.y) * steer;
                velocity.z += (toPlayer.z - velocity.z) * steer;
            }
        } else {
            // Settled items skip physics entirely until their recheck time.
            if (item.shouldSkipSettledPhysics(nowSeconds)) {
                return;
            }
            // When the recheck budget is spent, the recheck is pushed to a new future time instead
            // of running now.
            if (item.settled() && settledGroundRechecksRemainingThisFrame <= 0) {
                item.markSettled(nextSettledGroundRecheckAt(item, nowSeconds));
                return;
            }
            // Beyond the moving ground-check budget, the drop is deferred and does not move.
            if (movingGroundChecksRemainingThisFrame <= 0) {
                return;
            }
            // Only items that were settled use the recheck budget; every item that gets this far
            // uses a moving ground check below.
            if (item.settled()) {
                settledGroundRechecksRemainingThisFrame--;
            }
            item.clearSettled();
            velocity.y -= ITEM_GRAVITY * deltaSeconds;
        }
        position.fma(deltaSeconds, velocity);
        // Attracted drops are not clamped to the ground this frame.
        if (!attracting && movingGroundChecksRemainingThisFrame > 0) {
            movingGroundChecksRemainingThisFrame--;
            // Ground clamping consumes one moving check, so the check at the top of the else
            // branch guarantees budget remains here.
            settleOnGround(item, world, deltaSeconds, nowSeconds);
        }
    }

    private static boolean canCollect(DroppedItem item, Vector3f pickupTarget, double nowSeconds) {
        return item.canPickupAt(nowSeconds) && item.position().distanceSquared(pickupTarget) <= COLLECT_RADIUS * COLLECT_RADIUS;
    }

    private void settleOnGround(DroppedItem item, ElroLia world, float deltaSeconds, double nowSeconds) {
        Vector3f position = item.position();
        Vector3f velocity = item.velocity();
        // Looks for walkable ground in the item's column at or below a point 4 units above the top
        // of its collision height.
        float groundEyeY = world.columnWalkEyeHeightAtOrBelow(position.x, position.z, position.y + ITEM_COLLISION_HEIGHT + 4.0f);
        float targetY = groundEyeY - ITEM_COLLISION_HEIGHT + GROUND_FLOAT_HEIGHT;
        // Items above their rest height keep falling untouched.
        if (position.y < targetY) {
            position.y = targetY;
            if (velocity.y < 0.0f) velocity.y = 0.0f;
            // The damping factor is 1 − 9 × deltaSeconds: 0.85 at 1/60 s, and zero from 1/9 s up.
            float damping = Math.max(0.0f, 1.0f - GROUND_FRICTION * deltaSeconds);
            velocity.x *= damping;
            velocity.z *= damping;
            // Once the horizontal speed is at most 0.04, it is zeroed and the item sleeps until
            // its recheck time.
            if (velocity.x * velocity.x + velocity.z * velocity.z <= SETTLED_HORIZONTAL_SPEED * SETTLED_HORIZONTAL_SPEED) {
                velocity.x = 0.0f;
                velocity.z = 0.0f;
                item.markSettled(nextSettledGroundRecheckAt(item, nowSeconds));
            }
        }
    }

    // Items are pulled towards a point somewhat below the camera's eye position.
    private Vector3f pickupTarget(Camera camera) {
        return camera.viewPosition(pickupTargetScratch).sub(0.0f, 1.3923f, 0.0f);
    }

    // Spreads settled ground rechecks over time using a hash of position and item id.
    private static double nextSettledGroundRecheckAt(DroppedItem item, double nowSeconds) {
        Vector3f position = item.position();
        int hash = Float.floatToIntBits(position.x);
        hash = hash * 31 + Float.floatToIntBits(position.y);
        hash = hash * 31 + Float.floatToIntBits(position.z);
        hash = hash * 31 + item.stack().item().id();
        hash ^= hash >>> 16;
        // Scales the low 16 bits of the mixed hash into a jitter of 0 to 0.55 seconds.
        double jitter = ((hash & 0xFFFF) / 65535.0) * SETTLED_GROUND_RECHECK_JITTER_SECONDS;
        return nowSeconds + SETTLED_GROUND_RECHECK_BASE_SECONDS + jitter;
    }

    private static void limitVelocity(Vector3f velocity, float maxSpeed) {
        float speedSquared = velocity.lengthSquared();
        float maxSquared = maxSpeed * maxSpeed;
        if (speedSquared > maxSquared) {
            velocity.mul(maxSpeed / (float) Math.sqrt(speedSquared));
        }
    }

    /**
     * Mixes the block coordinates and maps the low 16 bits onto an angle from 0 to 2π.
     */
    private static float hashAngle(int x, int y, int z) {
        int hash = x * 73_428_767 ^ y * 912_931 ^ z * 42_349;
        hash ^= hash >>> 16;
        return ((hash & 0xFFFF) / 65535.0f) * (float) Math.PI * 2.0f;
    }

}
