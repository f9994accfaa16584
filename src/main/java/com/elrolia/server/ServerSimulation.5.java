package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.VoxelInteractionRaycaster;
import com.elrolia.world.ElroLia;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ServerSimulation {
    private static final int MAX_PROJECTILES_PER_INSTANCE = 96;

    private final long seed;
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<>();
    private final Map<Cell, CampfireRuntime> campfires = new HashMap<>();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private long serverTick;
    private double worldTimeSeconds;

    // Weather (server-authoritative schedule; client replicates only).
    private AuthProtocol.WeatherType weather = AuthProtocol.WeatherType.CLEAR;
    private float weatherIntensity;
    /**
     * The world starts clear, and the first weather change comes at tick 6000.
     */
    private long weatherEndsAtTick = 6000L;

    private static final class CampfireRuntime {
        private final CampfireCookery.Station station = new CampfireCookery.Station();
        private long revision;
    }

    /**
     * Only the field that matches the type is set. A boss target carries only a distance.
     */
    private static final class AttackTarget {
        private final AttackTargetType type;
        private final PlayerRuntime player;
        private final MobRuntime mob;
        private final float distance;

        private AttackTarget(
                AttackTargetType type, PlayerRuntime player, MobRuntime mob, float distance
        ) {
            this.type = type;
            this.player = player;
            this.mob = mob;
            this.distance = distance;
        }

        private static AttackTarget player(PlayerRuntime player, float distance) {
            return new AttackTarget(AttackTargetType.PLAYER, player, null, distance);
        }

        private static AttackTarget mob(MobRuntime mob, float distance) {
            return new AttackTarget(AttackTargetType.MOB, null, mob, distance);
        }

        private static AttackTarget boss(float distance) {
            return new AttackTarget(AttackTargetType.BOSS, null, null, distance);
        }
    }

    public record ActionOutcome(
            long requestId, boolean accepted, boolean duplicate, String message,
            List<AuthProtocol.BlockEdit> blockEdits, AuthProtocol.GameStateSnapshot snapshot
    ) {
        public ActionOutcome {
            if (requestId < 0) {
                throw new IllegalArgumentException("Request id must not be negative");
            }
            // A null message becomes empty, and the block edits are copied into an unmodifiable
            // list.
            message = Objects.requireNonNullElse(message, "");
            blockEdits = List.copyOf(Objects.requireNonNull(blockEdits, "blockEdits"));
        }

        public String error() {
            return message;
        }
    }

    private ActionOutcome useBucket(PlayerRuntime player, AuthProtocol.GameAction action) {
        BossInstanceRuntime instance = instanceFor(player);
        ElroLia targetWorld = worldFor(player);
        WaterFlowScheduler targetWaterScheduler = waterSchedulerFor(player);
        int selected = player.inventory.hotbar().selectedSlot();
        if (action.area() != AuthProtocol.InventoryArea.HOTBAR || action.slot() != selected) {
            return actionRejected(player, "Bucket use must name the selected hotbar slot");
        }
        ItemStack heldStack = player.inventory.stackForHotbarSlot(selected);
        if (!heldStack.item().isBucket()) {
            return actionRejected(player, "The selected item is not a bucket");
        }
        // Checked before anything is collected or placed, so a full instance rejects the action
        // without touching the world or the inventory.
        if (instance.active && !instanceTerrainHasCapacity(instance)) {
            return actionRejected(player, "The private crater cannot hold more terrain changes right now");
        }

        if (heldStack.item() == ItemType.BUCKET) {
            // Collecting water targets the water block itself, so no support face is sent.
            if (action.faceX() != 0 || action.faceY() != 0 || action.faceZ() != 0) {
                return actionRejected(player, "Water collection does not use a support face");
            }
            VoxelInteractionRaycaster.Hit hit = firstInteractionHit(player, true);
            if (hit == null || hit.x() != action.x() || hit.y() != action.y() || hit.z() != action.z()
                    || targetWorld.blockAt(hit.x(), hit.y(), hit.z()) != ElroLia.Block.WATER) {
                return actionRejected(player, "The claimed water source is not under the crosshair");
            }
            if (!cellMatchesPlayerScope(player, hit.x(), hit.z())) {
                return actionRejected(player, "Water across an instance boundary cannot be collected");
            }
            if (SpawnProtection.containsColumn(hit.x(), hit.z())) {
                return actionRejected(player, "A magical force is preventing you from changing the spawn.");
            }
            if (!targetWorld.canCollectWaterSource(hit.x(), hit.y(), hit.z())) {
                return actionRejected(player, "Only a still water source can fill a bucket");
            }
            // Checked before the source is removed. With more than one empty bucket, the filled
            // one has to go into free storage, and failing later would mean putting the water
            // back.
            if (heldStack.count() > 1 && !hasPlayerStorageSpaceFor(player.inventory, ItemType.WATER_BUCKET)) {
                return actionRejected(player, "No inventory space is available for the filled bucket");
            }
            // A false return means the cell no longer holds a collectable source, so the inventory
            // is left alone.
            if (!targetWorld.collectWaterSource(hit.x(), hit.y(), hit.z())) {
                return actionRejected(player, "The water source changed before collection");
            }
            if (!replaceSelectedBucket(player.inventory, selected, heldStack, ItemType.WATER_BUCKET)) {
                // Put the collected source back so the world stays consistent with the inventory.
                targetWorld.placeWaterSource(hit.x(), hit.y(), hit.z());
                return actionRejected(player, "The bucket could not be filled safely");
            }
            markInventoryChanged(player);
            targetWaterScheduler.enqueueIfNeeded(
                    targetWorld, hit.x(), hit.y(), hit.z(),
                    waterSimulationSeconds(), player.profile.userId());
            // In an active instance no block edit is returned. The change is recorded as instance
            // terrain instead.
            if (instance.active) {
                markInstanceTerrainChanged(instance);
                return actionAccepted(player);
            }
            AuthProtocol.BlockEdit edit = nextBlockEdit(
                    action.requestId(), player.profile.userId(),
                    AuthProtocol.BlockEditAction.REMOVE, hit.x(), hit.y(), hit.z(),
                    ElroLia.Block.AIR, 0, 0);
            return actionAccepted(player, List.of(edit));
        }

        if (heldStack.item() != ItemType.WATER_BUCKET) {
            return actionRejected(player, "Unsupported bucket contents");
        }
        // Exactly one axis may be nonzero, and only by 1. For example, (0,1,0) passes, while
        // (1,1,0) and (0,2,0) fail.
        if (Math.abs(action.faceX()) + Math.abs(action.faceY()) + Math.abs(action.faceZ()) != 1) {
            return actionRejected(player, "Water placement requires one support face");
        }
        VoxelInteractionRaycaster.Hit hit = firstInteractionHit(player, false);
        if (hit == null || hit.x() != action.x() || hit.y() != action.y() || hit.z() != action.z()
                || hit.normalX() != action.faceX() || hit.normalY() != action.faceY()
                || hit.normalZ() != action.faceZ()) {
            return actionRejected(player, "The claimed placement face is not under the crosshair");
        }
        // Water goes into the neighbouring cell across the hit face. A hit at (4,10,7) with normal
        // (0,1,0) places water at (4,11,7).
        int targetX = hit.x() + hit.normalX();
        int targetY = hit.y() + hit.normalY();
        int targetZ = hit.z() + hit.normalZ();
        if (!cellMatchesPlayerScope(player, targetX, targetZ)) {
            return actionRejected(player, "Water across an instance boundary cannot be placed");
        }
        if (SpawnProtection.containsColumn(targetX, targetZ)) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        if (!PlayableWorldBounds.containsBlockCell(targetX, targetY, targetZ)) {
            return actionRejected(player, "Water placement is outside server bounds");
        }
        if (!targetWorld.placeWaterSource(targetX, targetY, targetZ)) {
            return actionRejected(player, "Water can only be placed into a dry, replaceable cell");
        }
        if (!replaceSelectedBucket(player.inventory, selected, heldStack, ItemType.BUCKET)) {
            // Undoes the placement so the world matches the unchanged inventory.
            targetWorld.collectWaterSource(targetX, targetY, targetZ);
            return actionRejected(player, "The water bucket could not be emptied safely");
        }
        if (instance.active) {
            targetWorld.applyAuthoritativeBlockState(targetX, targetY, targetZ, ElroLia.Block.WATER, 0, 0);
        }
        markInventoryChanged(player);
        targetWaterScheduler.enqueueIfNeeded(
                targetWorld, targetX, targetY, targetZ,
                waterSimulationSeconds(), player.profile.userId());
        if (instance.active) {
            markInstanceTerrainChanged(instance);
            return actionAccepted(player);
        }
        AuthProtocol.BlockEdit edit = nextBlockEdit(
                action.requestId(), player.profile.userId(),
                AuthProtocol.BlockEditAction.PLACE, targetX, targetY, targetZ,
                ElroLia.Block.WATER, 0, 0);
        return actionAccepted(player, List.of(edit));
    }

    /**
     * Swaps the selected bucket for {@code replacement}. A single bucket is replaced in place;
     * from a stack, one bucket is taken and a filled one goes into free player storage.
     */
    private boolean replaceSelectedBucket(
            Inventory inventory, int selected, ItemStack original, ItemType replacement
    ) {
        ItemStack current = inventory.stackForHotbarSlot(selected);
        // Fails if the slot changed since the caller read it. Swapping from a stale stack could
        // duplicate or lose items.
        if (!current.equals(original) || current.isEmpty() || !replacement.isBucket()) {
            return false;
        }
        if (current.count() == 1) {
            inventory.setHotbarSlot(selected, new ItemStack(replacement, 1));
            return true;
        }
        // From a stack, only filling is supported. Emptying a stack of water buckets returns false
        // here, so its caller rolls the placement back.
        if (replacement != ItemType.WATER_BUCKET || !hasPlayerStorageSpaceFor(inventory, replacement)) {
            return false;
        }
        // One empty bucket leaves the slot before the filled one is stored.
        inventory.setHotbarSlot(selected, current.remove(1));
        int leftover = inventory.insertIntoPlayerSlots(replacement, 1);
        if (leftover == 0) {
            return true;
        }
        // The filled bucket did not fit, so the slot is set back to the stack read at the start.
        inventory.setHotbarSlot(selected, current);
        return false;
    }

    /** True when a hotbar or main inventory slot is empty or can take one more {@code item}. */
    private boolean hasPlayerStorageSpaceFor(Inventory inventory, ItemType item) {
        for (int slot = 0; slot < inventory.hotbarSlotCount(); slot++) {
            ItemStack stack = inventory.stackForHotbarSlot(slot);
            if (stack.isEmpty() || stack.item() == item && stack.count() < item.maxStackSize()) {
                return true;
            }
        }
        // Main inventory slots are counted as 27 here, separately from the hotbar.
        for (int slot = 0; slot < 27; slot++) {
            ItemStack stack = inventory.stackForInventorySlot(slot);
            if (stack.isEmpty() || stack.item() == item && stack.count() < item.maxStackSize()) {
                return true;
            }
        }
        return false;
    }

    private ActionOutcome startBowDraw(PlayerRuntime player) {
        if (heldItem(player) != ItemType.BOW) {
            return actionRejected(player, "A bow must be selected before drawing");
        }
        player.bowDrawStartedTick = serverTick;
        return actionAccepted(player);
    }

    private ActionOutcome releaseBow(PlayerRuntime player) {
        long started = player.bowDrawStartedTick;
        // Cleared before any check, so every release ends the draw, even a rejected one. A new
        // draw must start before the next shot.
        player.bowDrawStartedTick = -1L;
        // A draw shorter than 3 ticks is rejected.
        if (started < 0L || serverTick - started < 3L) {
            return actionRejected(player, "Bow was not drawn long enough");
        }
        if (heldItem(player) != ItemType.BOW) {
            return actionRejected(player, "A bow is no longer selected");
        }
        long projectileScope = scopeUserId(player);
        // Scope 0 is the shared world, allowing 256 projectiles. Each private instance allows 96.
        // Across all scopes the cap is 4096.
        int projectileScopeLimit = projectileScope == 0L ? 256 : MAX_PROJECTILES_PER_INSTANCE;
        if (projectiles.size() >= 4096 || scopedProjectileCount(projectileScope) >= projectileScopeLimit) {
            return actionRejected(player, "The projectile limit has been reached");
        }
        ItemType ammunition = player.inventory.ammoStack().item();
        if (!ammunition.isArrow()) {
            return actionRejected(player, "No arrow is available in the ammo slot");
        }
        // The arrow type is checked again on what was actually taken, since the ammo slot could
        // differ from what was peeked.
        ItemType taken = player.inventory.takeOneAmmo();
        if (!taken.isArrow()) {
            return actionRejected(player, "No arrow is available in the ammo slot");
        }
        markInventoryChanged(player);
        // Full charge after one second of drawing.
        float charge = clamp((serverTick - started) / 20.0f, 0.0f, 1.0f);
        float[] forward = direction(player.yaw, player.pitch);
        // Speed has a floor of 0.18 charge. A 10-tick draw gives 68.75 * 0.5 = 34.375. The
        // shortest allowed draw of 3 ticks gives 68.75 * 0.18 = 12.375.
        float speed = 68.75f * Math.max(0.18f, charge);
        // The arrow spawns 1.48 units ahead along the view direction, not at the eye.
        float originX = player.x + forward[0] * 0.74f * 2.0f;
        float originY = player.y + forward[1] * 0.74f * 2.0f;
        float originZ = player.z + forward[2] * 0.74f * 2.0f;
        // Magical arrows always deal 6. Plain arrows deal 3 + round(charge * 3), from 3 at a
        // 3-tick draw to 6 at full charge. Projectiles expire 480 ticks after launch.
        ProjectileRuntime projectile = new ProjectileRuntime(
                allocateEntityId(),
                taken.isMagicalArrow()
                        ? AuthProtocol.ProjectileKind.MAGICAL_ARROW
                        : AuthProtocol.ProjectileKind.ARROW,
                player.profile.userId(),
                instanceFor(player).active ? player.profile.userId() : 0L,
                originX, originY, originZ,
                forward[0] * speed, forward[1] * speed, forward[2] * speed,
                serverTick, serverTick + 480L,
                taken.isMagicalArrow() ? 6 : 3 + Math.round(charge * 3.0f));
        projectiles.put(projectile.id, projectile);
        return actionAccepted(player);
    }

    private ActionOutcome meleeAttack(PlayerRuntime attacker) {
        if (serverTick < attacker.nextMeleeTick) {
            return actionRejected(attacker, "Melee attack is still on cooldown");
        }
        int damage = meleeDamage(heldItem(attacker));
        if (damage <= 0) {
            return actionRejected(attacker, "Selected item cannot make a melee attack");
        }
        // The cooldown starts before the target lookup, so a swing that hits nothing still costs 9
        // ticks.
        attacker.nextMeleeTick = serverTick + 9L;
        AttackTarget target = firstMeleeTarget(attacker);
        if (target == null) {
            return actionAccepted(attacker);
        }
        switch (target.type) {
            case PLAYER:
                damagePlayer(target.player, damage);
                break;
            case MOB:
                damageMob(target.mob, damage);
                break;
            case BOSS:
                damageBoss(instanceFor(attacker), damage);
                break;
            default:
                break;
        }
        return actionAccepted(attacker);
    }

    private ActionOutcome eatHeld(PlayerRuntime player) {
        if (player.flyMode) {
            return actionRejected(player, "Hunger is disabled while flying");
        }
        if (player.hunger.isFull()) {
            return actionRejected(player, "Hunger is already full");
        }
        int selected = player.inventory.hotbar().selectedSlot();
        ItemStack held = player.inventory.stackForHotbarSlot(selected);
        if (held.item() != ItemType.COOKED_MEAT || held.isEmpty()) {
            return actionRejected(player, "Cooked meat must be selected");
        }
        // Hunger is applied first. Removal of the meat runs only if eating succeeded.
        if (!player.hunger.eat(4, worldTimeSeconds) || !player.inventory.removeFromHotbarSlot(selected, 1)) {
            return actionRejected(player, "Food could not be consumed");
        }
        markInventoryChanged(player);
        player.stateRevision += 1L;
        return actionAccepted(player);
    }

    private ActionOutcome setAdminTime(PlayerRuntime player, boolean day) {
        if (!player.profile.roles().contains("ADMIN")) {
            return actionRejected(player, "Administrator role is required");
        }
        // These are fixed values for day and night.
        worldTimeSeconds = day ? 180.0 : 766.8;
        return actionAccepted(player);
    }

    private ActionOutcome setAdminFlyMode(PlayerRuntime player, boolean enabled) {
        if (!player.profile.roles().contains("ADMIN")) {
            return actionRejected(player, "Administrator role is required");
        }
        if (player.flyMode != enabled) {
            // Switching flight clears any block being broken and resets pose authority. Enabling
            // it also refills air and cancels drowning.
            player.flyMode = enabled;
            player.breaking = null;
            if (enabled) {
                player.airTicks = 200;
                player.nextDrownDamageTick = -1L;
            }
            resetPoseAuthority(player);
        }
        return actionAccepted(player);
    }

    private void updateHunger() {
        for (PlayerRuntime player : players.values()) {
            int oldHunger = player.hunger.current();
            int oldHealth = player.health;
            // 0.05 is the per-tick step, and 20 is the health cap, matching the clamp below.
            int healthDelta = player.hunger.update(0.05f, player.health, 20, player.flyMode);
            if (healthDelta != 0) {
                // Starvation never takes the last point of health.
                player.health = clamp(player.health + healthDelta, 1, 20);
            }
            // The revision only advances when hunger or health actually changed, so unchanged
            // players are not resent.
            if (oldHunger != player.hunger.current() || oldHealth != player.health) {
                player.stateRevision += 1L;
            }
        }
    }

    private void updatePlayerSurvival() {
        for (PlayerRuntime player : players.values()) {
            // Falling to the minimum eye height respawns the player and skips drowning for this
            // tick.
            if (player.y <= PlayableWorldBounds.minimumEyeWorldY()) {
                respawn(player);
                continue;
            }
            if (!playerHeadUnderwater(player)) {
                // Out of water, air is refilled to 200 ticks at once. The revision is bumped only
                // when something was reset.
                if (player.airTicks != 200 || player.nextDrownDamageTick != -1L) {
                    player.airTicks = 200;
                    player.nextDrownDamageTick = -1L;
                    player.stateRevision += 1L;
                }
                continue;
            }
            if (player.airTicks > 0) {
                player.airTicks--;
                // When air runs out, the first drowning damage lands 20 ticks later.
                if (player.airTicks == 0) {
                    player.nextDrownDamageTick = serverTick + 20L;
                }
                player.stateRevision += 1L;
                continue;
            }
            // Air is exhausted but no deadline is set, so one is scheduled instead of damaging
            // immediately.
            if (player.nextDrownDamageTick < 0L) {
                player.nextDrownDamageTick = serverTick + 20L;
                player.stateRevision += 1L;
                continue;
            }
            if (serverTick >= player.nextDrownDamageTick) {
                // Advancing from the old deadline keeps a steady 2 damage every 20 ticks, even if
                // a tick is late.
                player.nextDrownDamageTick += 20L;
                damagePlayer(player, 2);
            }
        }
    }

    private boolean playerHeadUnderwater(PlayerRuntime player) {
        // Players with the fly override never count as underwater.
        return !mayUseFlyOverride(player) && worldFor(player).isUnderwater(player.x, player.y, player.z);
    }

    private void updatePlayerBurning() {
        for (PlayerRuntime player : players.values()) {
            // Water is checked before fire. A player touching both ends the tick not burning.
            if (playerBodyTouchesWater(player)) {
                clearBurning(player);
                continue;
            }
            if (playerTouchesFireAt(instanceFor(player), player.x, player.y, player.z)) {
                ignitePlayer(player);
            }
            if (!isBurning(player)) {
                clearBurning(player);
                continue;
            }
            // Burning deals 1 damage every 40 ticks while the deadline holds.
            if (player.nextBurnDamageTick >= 0L && serverTick >= player.nextBurnDamageTick) {
                player.nextBurnDamageTick += 40L;
                damagePlayer(player, 1);
            }
        }
    }

    private boolean playerTouchesFireAt(BossInstanceRuntime instance, float x, float eyeY, float z) {
        ElroLia playerWorld = worldForBlock(instance, ElroLia.worldToBlock(x), ElroLia.worldToBlock(z));
        return craterFireManager.isPlayerTouchingFire(playerWorld, x, eyeY, z, 0.24f)
                || playerWorld.isTouchingCampfire(x, eyeY - 3.315f, z, 0.24f);
    }

    private void ignitePlayer(PlayerRuntime player) {
        boolean wasBurning = isBurning(player);
        // Each touch keeps the player burning until 200 ticks from now. The max below only ever
        // extends the deadline.
        long nextDeadline = serverTick + 200L;
        boolean changed = player.burningUntilTick < nextDeadline;
        if (!wasBurning) {
            // A fresh ignition waits 40 ticks before the first damage. Re-touching while burning
            // does not reset that timer.
            player.nextBurnDamageTick = serverTick + 40L;
            changed = true;
        }
        player.burningUntilTick = Math.max(player.burningUntilTick, nextDeadline);
        if (changed) {
            player.stateRevision += 1L;
        }
    }

    private boolean playerBodyTouchesWater(PlayerRuntime player) {
        ElroLia playerWorld = worldFor(player);
        // The body spans from 3.315 below the eye to 0.18 above it. The tolerance widens that
        // range by 0.08 at each end.
        float bodyBottomY = player.y - 3.315f;
        float bodyTopY = player.y + 0.18f;
        float tolerance = 0.08f;
        // The 0.24 half-width is shrunk by 0.001 on each side. A body edge lying exactly on a
        // block boundary then does not reach into the next column.
        int minX = ElroLia.worldToBlock(player.x - 0.24f + 0.001f);
        int maxX = ElroLia.worldToBlock(player.x + 0.24f - 0.001f);
        int minZ = ElroLia.worldToBlock(player.z - 0.24f + 0.001f);
        int maxZ = ElroLia.worldToBlock(player.z + 0.24f - 0.001f);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                if (playerWorld.waterInColumnRange(x, z, bodyBottomY - tolerance, bodyTopY + tolerance)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBurning(PlayerRuntime player) {
        // The check is inclusive, so the deadline tick itself still burns. A value of -1 never
        // burns once ticks start at 0.
        return player.burningUntilTick >= serverTick;
    }

    private void clearBurning(PlayerRuntime player) {
        // Already clear, so the revision is not bumped again.
        if (player.burningUntilTick == -1L && player.nextBurnDamageTick == -1L) {
            return;
        }
        player.burningUntilTick = -1L;
        player.nextBurnDamageTick = -1L;
        player.stateRevision += 1L;
    }

    private void updateWeather() {
        if (serverTick < weatherEndsAtTick) {
            return;
        }
        if (weather == AuthProtocol.WeatherType.CLEAR) {
            // One clear spell in four turns into a storm, the rest into rain.
            long mixed = mix64(seed ^ serverTick);
            weather = (mixed & 3L) == 0L ? AuthProtocol.WeatherType.STORM : AuthProtocol.WeatherType.RAIN;
            weatherIntensity = weather == AuthProtocol.WeatherType.STORM ? 1.0f : 0.72f;
            // Storms last 1200 ticks, rain lasts 1800, and clear spells last 6000.
            weatherEndsAtTick = serverTick + (weather == AuthProtocol.WeatherType.STORM ? 1200 : 1800);
        } else {
            weather = AuthProtocol.WeatherType.CLEAR;
            weatherIntensity = 0.0f;
            weatherEndsAtTick = serverTick + 6000L;
        }
    }

    private void updateCampfires() {
        for (CampfireRuntime campfire : campfires.values()) {
            if (CampfireCookery.updateStation(campfire.station, 0.05f)) {
                campfire.revision += 1L;
            }
        }
    }

    private void updateDrops() {
        Iterator<Map.Entry<Long, DropRuntime>> iterator = drops.entrySet().iterator();
        while (iterator.hasNext()) {
            DropRuntime drop = iterator.next().getValue();
            // Expired drops are removed before they move or can be picked up.
            if (serverTick >= drop.expiresTick) {
                iterator.remove();
                continue;
            }
            integrateDrop(drop);
            // During the pickup delay the drop still moves but cannot be collected.
            if (serverTick < drop.pickupAllowedTick) {
                continue;
            }
            PlayerRuntime collector = nearestCollector(drop);
            if (collector == null) {
                continue;
            }
            int leftover = collector.inventory.insertIntoPlayerSlots(drop.item, drop.count);
            // Nothing fit, so neither the drop nor the inventory changed.
            if (leftover == drop.count) {
                continue;
            }
            markInventoryChanged(collector);
            if (leftover <= 0) {
                iterator.remove();
                continue;
            }
            // On a partial pickup the remainder stays on the ground with a new revision.
            drop.count = leftover;
            drop.revision += 1L;
        }
    }
}
