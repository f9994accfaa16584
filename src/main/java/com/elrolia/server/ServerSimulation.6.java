package com.elrolia.server;

import com.elrolia.net.AuthProtocol;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class ServerSimulation {

    /**
     * Evaluates to 96.
     */
    private static final int MAX_PROJECTILES_PER_INSTANCE = Math.min(96, 256);
    private final ElroLia world;
    /**
     * TreeMaps iterate in ascending id order, which keeps each tick's update order fixed.
     */
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<Long, PlayerRuntime>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<Long, ProjectileRuntime>();
    private final TreeMap<Long, MobRuntime> mobs = new TreeMap<Long, MobRuntime>();
    private final TreeMap<Long, BossInstanceRuntime> bossInstances = new TreeMap<Long, BossInstanceRuntime>();
    private long serverTick;

    private static final class MobRuntime {
        private final long id;
        private final AuthProtocol.EntityKind kind;
        private final float homeX;
        private final float homeZ;
        private final float baseY;
        private float x;
        private float y;
        private float z;
        private float yaw;
        private int health;
        private final int maxHealth;
        private int flags;
        private long stateStartedTick;

        private MobRuntime(long id, AuthProtocol.EntityKind kind, float x, float y, float z, int maxHealth, long tick) {
            this.id = id;
            this.kind = kind;
            this.homeX = x;
            this.homeZ = z;
            this.baseY = y;
            this.x = x;
            this.y = y;
            this.z = z;
            this.health = maxHealth;
            this.maxHealth = maxHealth;
            this.stateStartedTick = tick;
        }

        private AuthProtocol.MobState snapshot() {
            return new AuthProtocol.MobState(id, kind, x, y, z, yaw, health, maxHealth, flags, stateStartedTick);
        }
    }

    private static final class AttackTarget {
        private final AttackTargetType type;
        private final PlayerRuntime player;
        private final MobRuntime mob;
        private final float distance;

        private AttackTarget(AttackTargetType type, PlayerRuntime player, MobRuntime mob, float distance) {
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

    private void integrateDrop(DropRuntime drop) {
        drop.revision++;
        drop.vy -= 1.4F;
        float nextX = drop.x + drop.vx * 0.05F;
        float nextY = drop.y + drop.vy * 0.05F;
        float nextZ = drop.z + drop.vz * 0.05F;
        int bx = ElroLia.worldToBlock(nextX);
        int by = ElroLia.worldToBlock(nextY - 0.8F);
        int bz = ElroLia.worldToBlock(nextZ);
        // A private drop uses its owner's instance terrain, and that instance is created if it
        // does not exist yet.
        ElroLia dropWorld = drop.scopeUserId == 0L
                ? world
                : bossInstances.computeIfAbsent(Long.valueOf(drop.scopeUserId), this::createBossInstance).terrain;
        // Ground contact counts only while falling. The probe sits 0.8 below the next position,
        // and the drop is snapped so that point rests on the block top.
        if (drop.vy <= 0.0F && dropWorld.blockAt(bx, by, bz).isSolid()) {
            drop.y = ElroLia.blockTopToWorld(by) + 0.8F;
            drop.vy = 0.0F;
            drop.vx *= 0.58F;
            drop.vz *= 0.58F;
            // Horizontal speed is cut to 58% on each landing. For example, vx 0.06 becomes 0.0348,
            // which is under 0.04, so the drop settles if vz is also small.
            drop.settled = Math.abs(drop.vx) < 0.04F && Math.abs(drop.vz) < 0.04F;
            // Settled drops recheck their support every 20 ticks; moving drops every tick.
            drop.nextGroundCheckTick = serverTick + (drop.settled ? 20L : 1L);
        } else {
            drop.x = nextX;
            drop.y = nextY;
            drop.z = nextZ;
            drop.settled = false;
            drop.nextGroundCheckTick = serverTick + 1L;
        }
        containPrivateDropWithinArena(drop);
    }

    private static void containPrivateDropWithinArena(DropRuntime drop) {
        // Only positive scopes are private arenas. Shared-world drops are not contained.
        if (drop.scopeUserId <= 0L) {
            return;
        }
        float centerX = BossInstanceBoundary.centerWorldX();
        float centerZ = BossInstanceBoundary.centerWorldZ();
        float dx = drop.x - centerX;
        float dz = drop.z - centerZ;
        // The drop is kept 0.8 inside the wall, and the radius never goes below 0.
        float maximumRadius = Math.max(0.0F, BossInstanceBoundary.radiusWorld() - 0.8F);
        float distanceSquared = dx * dx + dz * dz;
        if (distanceSquared <= maximumRadius * maximumRadius) {
            return;
        }
        float distance = (float) Math.sqrt(distanceSquared);
        // A drop exactly at the center has no direction, so it is pushed along +X.
        float normalX = distance <= 0.0001F ? 1.0F : dx / distance;
        float normalZ = distance <= 0.0001F ? 0.0F : dz / distance;
        drop.x = centerX + normalX * maximumRadius;
        drop.z = centerZ + normalZ * maximumRadius;
        float outwardVelocity = drop.vx * normalX + drop.vz * normalZ;
        if (outwardVelocity > 0.0F) {
            // Reflecting 1.35 times the outward part sends the drop back inward. For example,
            // outward 2.0 becomes -0.7, then -0.504 after the 0.72 damping.
            float reflected = 1.35F * outwardVelocity;
            drop.vx -= reflected * normalX;
            drop.vz -= reflected * normalZ;
        }
        drop.vx *= 0.72F;
        drop.vz *= 0.72F;
    }

    private PlayerRuntime nearestCollector(DropRuntime drop) {
        PlayerRuntime nearest = null;
        // Squared distances are compared, so the pickup radius is 1.4. Because of <=, on a tie the
        // later player in id order wins.
        float nearestDistance = 1.4F * 1.4F;
        for (PlayerRuntime player : players.values()) {
            if (scopeUserId(player) != drop.scopeUserId) {
                continue;
            }
            float distance = distanceSquared(drop.x, drop.y, drop.z, player.x, player.y - 1.3260001F, player.z);
            if (distance <= nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void updateMobs() {
        for (MobRuntime mob : mobs.values()) {
            if (mob.kind == AuthProtocol.EntityKind.FIREFLY) {
                // Fireflies bob within ±0.6 of their base height. The id offset puts neighbours
                // out of phase.
                mob.y = mob.baseY + 0.6F * (float) Math.sin((serverTick + mob.id * 11L) * 0.045D);
                continue;
            }
            // Other mobs circle their home at radius 2.5, one lap about every 785 ticks. The yaw
            // follows the tangent and y snaps to the ground.
            float phase = (serverTick + mob.id * 37L) * 0.008F;
            mob.x = mob.homeX + (float) Math.cos(phase) * 1.25F * 2.0F;
            mob.z = mob.homeZ + (float) Math.sin(phase) * 1.25F * 2.0F;
            mob.yaw = (float) Math.toDegrees(phase + Math.PI * 0.5D);
            int ground = world.highestSolidYAt(ElroLia.worldToBlock(mob.x), ElroLia.worldToBlock(mob.z));
            mob.y = ElroLia.blockTopToWorld(ground);
        }
    }

    private void updateBossInstances() {
        for (BossInstanceRuntime instance : bossInstances.values()) {
            // An instance is only simulated while its owner is connected.
            PlayerRuntime player = players.get(Long.valueOf(instance.ownerUserId));
            if (player == null || !instance.active) {
                continue;
            }
            updateBoss(instance, player);
        }
    }

    private void updateBoss(BossInstanceRuntime instance, PlayerRuntime target) {
        BossRuntime boss = instance.boss;
        if (boss == null || !boss.present) {
            return;
        }
        if (boss.health <= 0) {
            // A defeated boss is no longer updated while it waits to despawn.
            return;
        }
        if (serverTick < boss.activationTick) {
            return;
        }

        // Bit 2 of flags marks aggro. Aggro starts within 360 units and is kept out to 480, so the
        // boss does not flicker at a single threshold.
        boolean aggro = (boss.flags & 2) != 0;
        float targetDistance = (float) Math.sqrt(distanceSquared(boss.x, boss.y, boss.z, target.x, target.y, target.z));
        float aggroRange = aggro ? 480.0F : 360.0F;
        if (targetDistance > aggroRange) {
            boss.flags &= ~2;
            return;
        }

        // On first aggro the timers are staggered: contact after 7 ticks, ranged after 11, knives
        // after 15.
        if (!aggro) {
            boss.flags |= 2;
            boss.stateStartedTick = serverTick;
            boss.nextAttackTick = serverTick + 11L;
            boss.nextKnifeTick = serverTick + 15L;
            boss.nextContactTick = serverTick + 7L;
        }

        // Face the current target on the horizontal plane.
        float dx = target.x - boss.x;
        float dz = target.z - boss.z;
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 0.001F) {
            boss.yaw = (float) Math.toDegrees(Math.atan2(dz, dx));
        }

        float distance = (float) Math.sqrt(dx * dx + (target.y - boss.y) * (target.y - boss.y) + dz * dz);
        if (distance <= 15.0F && serverTick >= boss.nextContactTick) {
            damagePlayer(target, 20);
            // damagePlayer can deactivate the instance, so stop before rescheduling on a boss that
            // is no longer active.
            if (!instance.active) {
                return;
            }
            boss.nextContactTick = serverTick + 11L;
        }
        if (distance <= 48.0F) {
            // A volley adds three projectiles, so it needs room for three under both caps. That
            // means at most 93 in the instance (cap 96) and at most 4093 in total (cap 4096).
            if (serverTick >= boss.nextKnifeTick
                    && scopedProjectileCount(instance.ownerUserId) <= MAX_PROJECTILES_PER_INSTANCE - 3
                    && projectiles.size() <= 4093) {
                spawnBossKnifeVolley(instance, target);
                // A volley contains three projectiles.
                boss.nextKnifeTick = serverTick + 11L;
            }
            // Inside 48 units the boss only uses contact damage and knives, never ranged shots.
            return;
        }

        if (serverTick >= boss.nextAttackTick
                && projectiles.size() < 4096
                && scopedProjectileCount(instance.ownerUserId) < MAX_PROJECTILES_PER_INSTANCE) {
            boss.rangedAttackCount++;
            // The counter is incremented before the test, so the 4th, 8th, 12th... ranged attacks
            // are row bombs.
            AuthProtocol.ProjectileKind kind = boss.rangedAttackCount % 4 == 0
                    ? AuthProtocol.ProjectileKind.ROW_BOMB
                    : AuthProtocol.ProjectileKind.ROCK;
            spawnBossRangedProjectile(instance, target, kind);
            boss.nextAttackTick = serverTick + 24L;
        }
    }

    private void spawnBossRangedProjectile(BossInstanceRuntime instance, PlayerRuntime target, AuthProtocol.ProjectileKind kind) {
        BossRuntime boss = instance.boss;
        // Launch from above the boss anchor.
        float originX = boss.x;
        float originY = boss.y + 13.339999F;
        float originZ = boss.z;
        float targetY = target.y - 1.5249001F;
        // These gravities must match integrateProjectile, because the launch velocity is solved
        // for them.
        float gravity = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 7.5F : 8.5F;
        float speed = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 54.0F : 45.0F;
        float minFlight = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 0.50F : 0.65F;
        float maxFlight = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 1.90F : 2.40F;
        float[] velocity = ballisticVelocity(originX, originY, originZ, target.x, targetY, target.z, speed, gravity, minFlight, maxFlight);
        // Lifetime is 120 ticks for bombs (6 × 20) and 160 for rocks. Damage is 10 or 12.
        ProjectileRuntime projectile = new ProjectileRuntime(
                allocateEntityId(), kind, 0L, instance.ownerUserId, originX, originY, originZ,
                velocity[0], velocity[1], velocity[2], serverTick,
                serverTick + (kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 6 : 8) * 20,
                kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 10 : 12);
        projectiles.put(Long.valueOf(projectile.id), projectile);
    }

    private void spawnBossKnifeVolley(BossInstanceRuntime instance, PlayerRuntime target) {
        float targetY = target.y - 1.5249001F;
        spawnBossKnife(instance, target.x, target.y + 34.0F, target.z, target.x, targetY, target.z);
        spawnBossKnife(instance, target.x + 5.2F, target.y + 32.0F, target.z - 2.8F, target.x, targetY, target.z);
        spawnBossKnife(instance, target.x - 4.8F, target.y + 33.2F, target.z + 3.2F, target.x, targetY, target.z);
    }

    private void spawnBossKnife(BossInstanceRuntime instance, float originX, float originY, float originZ,
                                 float targetX, float targetY, float targetZ) {
        float dx = targetX - originX;
        float dy = targetY - originY;
        float dz = targetZ - originZ;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Each knife checks the caps on its own, so a volley near a cap can spawn fewer than three
        // knives.
        if (length <= 0.001F || projectiles.size() >= 4096
                || scopedProjectileCount(instance.ownerUserId) >= MAX_PROJECTILES_PER_INSTANCE) {
            return;
        }
        float speed = 38.0F;
        // The knife flies along the aimed direction at 38 units/s plus an extra 16 downward.
        // SKY_KNIFE has no gravity, so the path stays straight.
        ProjectileRuntime projectile = new ProjectileRuntime(
                allocateEntityId(), AuthProtocol.ProjectileKind.SKY_KNIFE, 0L, instance.ownerUserId,
                originX, originY, originZ,
                dx / length * speed, dy / length * speed - 16.0F, dz / length * speed,
                serverTick, serverTick + Math.round(84.0F), 8);
        projectiles.put(Long.valueOf(projectile.id), projectile);
    }

    private void updateProjectiles() {
        Iterator<Map.Entry<Long, ProjectileRuntime>> iterator = projectiles.entrySet().iterator();
        while (iterator.hasNext()) {
            ProjectileRuntime projectile = iterator.next().getValue();
            // Expiry is checked first, so embedded arrows also time out.
            if (serverTick >= projectile.expiresTick) {
                iterator.remove();
                continue;
            }
            // An embedded arrow is dropped as soon as its support block is no longer solid, a
            // ladder, a campfire or a breakable prop.
            if (projectile.embedded) {
                ElroLia.Block support = worldForProjectile(projectile)
                        .blockAt(projectile.supportX, projectile.supportY, projectile.supportZ);
                if (!support.isSolid() && support != ElroLia.Block.LADDER && support != ElroLia.Block.CAMPFIRE && !support.isBreakableProp()) {
                    iterator.remove();
                }
                continue;
            }
            if (!integrateProjectile(projectile)) {
                iterator.remove();
            }
        }
    }

    private boolean integrateProjectile(ProjectileRuntime projectile) {
        // This switch expression has no default, so every ProjectileKind needs a case here or the
        // class stops compiling. The ROCK and ROW_BOMB values must stay equal to the gravities
        // passed to ballisticVelocity, or aimed shots miss.
        float gravity = switch (projectile.kind) {
            case ARROW, MAGICAL_ARROW -> 9.0F;
            case ROCK -> 8.5F;
            case ROW_BOMB -> 7.5F;
            case SKY_KNIFE -> 0.0F;
        };
        projectile.vy -= gravity * 0.05F;
        float frameDx = projectile.vx * 0.05F;
        float frameDy = projectile.vy * 0.05F;
        float frameDz = projectile.vz * 0.05F;
        float distance = (float) Math.sqrt(frameDx * frameDx + frameDy * frameDy + frameDz * frameDz);
        // Each tick's movement is split into substeps of at most 0.44 units so hits are not
        // skipped. For example, a rock at 45 units/s moves 2.25 per tick, which gives ceil(5.11) =
        // 6 substeps.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.44F));
        float stepX = frameDx / steps;
        float stepY = frameDy / steps;
        float stepZ = frameDz / steps;
        for (int step = 0; step < steps; step++) {
            float previousX = projectile.x;
            float previousY = projectile.y;
            float previousZ = projectile.z;
            projectile.x += stepX;
            projectile.y += stepY;
            projectile.z += stepZ;
            // Keep projectiles inside the same playable pose envelope used for players.
            if (!PlayableWorldBounds.containsPose(projectile.x, clamp(projectile.y, PlayableWorldBounds.minimumEyeWorldY(), PlayableWorldBounds.maximumEyeWorldY()), projectile.z)) {
                return false;
            }
            // Projectiles inside a private boss instance are consumed by its wall.
            if (projectile.scopeUserId > 0L && BossInstanceBoundary.segmentCrossesWall(worldForProjectile(projectile), previousX, previousY, previousZ,
                    projectile.x, projectile.y, projectile.z, 0.4F)) {
                return false;
            }
            // Shared-world projectiles striking the boss instance wall are consumed; a magical arrow
            // from the instance owner unlocks the instance.
            if (projectile.scopeUserId == 0L && BossInstanceBoundary.segmentCrossesWall(world, previousX, previousY, previousZ,
                    projectile.x, projectile.y, projectile.z, 0.4F)) {
                // A magical arrow can only unlock the instance belonging to its own shooter.
                BossInstanceRuntime ownerInstance = bossInstances.get(projectile.ownerUserId);
                if (projectile.kind == AuthProtocol.ProjectileKind.MAGICAL_ARROW && ownerInstance != null) {
                    unlockBossInstance(ownerInstance);
                }
                return false;
            }

            // Living targets are tested before blocks at every substep, so a target standing in
            // front of a block takes the hit.
            if (projectileHitsLivingTarget(projectile)) {
                return false;
            }

            int bx = ElroLia.worldToBlock(projectile.x);
            int by = ElroLia.worldToBlock(projectile.y);
            int bz = ElroLia.worldToBlock(projectile.z);
            ElroLia.Block block = worldForProjectile(projectile).blockAt(bx, by, bz);
            // Air and water do not stop projectiles.
            if (block == ElroLia.Block.AIR || block == ElroLia.Block.WATER) {
                continue;
            }
            if (projectile.kind == AuthProtocol.ProjectileKind.ARROW || projectile.kind == AuthProtocol.ProjectileKind.MAGICAL_ARROW) {
                projectile.embedded = true;
                projectile.supportX = bx;
                projectile.supportY = by;
                projectile.supportZ = bz;
                // The arrow stays stuck for 1200 ticks and returning true keeps it. From here on
                // only its support block is checked.
                projectile.expiresTick = serverTick + 1200L;
                return true;
            }
            if (projectile.kind == AuthProtocol.ProjectileKind.ROW_BOMB) {
                queueRowBombTerrainExplosions(projectile);
            }
            // Any kind other than an arrow is consumed on block contact. Row bombs queue their
            // explosions first.
            return false;
        }
        return true;
    }

    private void queueRowBombTerrainExplosions(ProjectileRuntime projectile) {
        BossInstanceRuntime instance = bossInstances.get(Long.valueOf(projectile.scopeUserId));
        // A row bomb only breaks terrain while its instance's boss is present and alive.
        if (instance == null || instance.boss == null || !instance.boss.present || instance.boss.health <= 0) {
            return;
        }
        if (!instanceTerrainHasCapacity(instance)) {
            return;
        }
        float length = (float) Math.sqrt(projectile.vx * projectile.vx + projectile.vy * projectile.vy + projectile.vz * projectile.vz);
        float directionX = length <= 0.0001F ? 0.0F : projectile.vx / length;
        // With no usable velocity the row points straight down.
        float directionY = length <= 0.0001F ? -1.0F : projectile.vy / length;
        float directionZ = length <= 0.0001F ? 0.0F : projectile.vz / length;
        // Start the row of explosions slightly behind the contact point and step along the flight direction.
        float centerX = projectile.x - directionX * 0.65F * 2.0F;
        float centerY = projectile.y - directionY * 0.65F * 2.0F;
        float centerZ = projectile.z - directionZ * 0.65F * 2.0F;
        for (int index = 0; index < 6; index++) {
            instance.terrainJobs.add(instance.terrain.beginTerrainExplosion(centerX, centerY, centerZ, 2.15F, false));
            centerX += directionX * 0.95F * 2.0F;
            centerY += directionY * 0.95F * 2.0F;
            centerZ += directionZ * 0.95F * 2.0F;
        }
    }

    private void updateBossInstanceTerrainJobs() {
        for (BossInstanceRuntime instance : bossInstances.values()) {
            if (instance.terrainJobs.isEmpty()) {
                continue;
            }
            if (!instanceTerrainHasCapacity(instance)) {
                instance.terrainJobs.clear();
                continue;
            }
            // Up to 4096 units of work per instance per tick, shared round-robin in slices of at
            // most 512, so one large job cannot starve the others.
            int budget = 4096;
            int index = 0;
            while (!instance.terrainJobs.isEmpty() && budget > 0) {
                if (index >= instance.terrainJobs.size()) {
                    index = 0;
                }
                ElroLia.TerrainExplosionJob job = instance.terrainJobs.get(index);
                // Once the instance's block override limit is reached, all pending jobs are
                // dropped rather than partly applied.
                int remainingOverrides = instanceTerrainMutationLimit(instance) - instance.terrain.bossInstanceBlockOverrideCount();
                if (remainingOverrides <= 0) {
                    instance.terrainJobs.clear();
                    break;
                }
                int slice = Math.min(Math.min(512, budget), remainingOverrides);
                ElroLia.BlockEditResult result = job.step(
                        slice, waterSimulationSeconds(), (x, y, z, seconds) -> {
                            // Water spawned by the explosion is only scheduled for columns inside
                            // the arena.
                            if (BossInstanceBoundary.containsBlockColumn(x, z)) {
                                instance.waterFlowScheduler.enqueue(x, y, z, seconds, instance.ownerUserId);
                            }
                        }, slice);
                if (result.changed()) {
                    markInstanceTerrainChanged(instance);
                }
                budget -= slice;
                if (!instanceTerrainHasCapacity(instance)) {
                    instance.terrainJobs.clear();
                    break;
                }
                // After removal the next job shifts into this index, so the index is not advanced.
                if (job.done()) {
                    instance.terrainJobs.remove(index);
                } else {
                    index++;
                }
            }
        }
    }

    private void finalizeCompletedBossDeaths() {
        for (BossInstanceRuntime instance : bossInstances.values()) {
            BossRuntime boss = instance.boss;
            if (boss == null || !boss.present || boss.health > 0 || serverTick < boss.despawnAtTick) {
                continue;
            }
            // Do not remove the dead boss until its terrain jobs have fully drained.
            if (instance.terrainJobs.isEmpty()) {
                boss.present = false;
                instance.defeated = true;
                instance.stateRevision++;
            }
        }
    }

    private boolean projectileHitsLivingTarget(ProjectileRuntime projectile) {
        for (PlayerRuntime player : players.values()) {
            // A projectile never hits its shooter, nor anyone in a different scope.
            if (player.profile.userId() == projectile.ownerUserId
                    || scopeUserId(player) != projectile.scopeUserId) {
                continue;
            }
            float radius = 1.72F;
            if (distanceSquared(projectile.x, projectile.y, projectile.z, player.x,
                    player.y - 1.3260001F, player.z) <= radius * radius) {
                damagePlayer(player, projectile.damage);
                return true;
            }
        }
        // Projectiles without an owner (boss volleys) only damage players.
        if (projectile.ownerUserId == 0L) {
            return false;
        }
        // Mobs exist only in the shared world. A copy is iterated because damageMob may change the
        // mob map.
        if (projectile.scopeUserId == 0L) {
            for (MobRuntime mob : new ArrayList<MobRuntime>(mobs.values())) {
                float radius = mob.kind == AuthProtocol.EntityKind.FIREFLY ? 0.9F : 1.6F;
                if (distanceSquared(projectile.x, projectile.y, projectile.z, mob.x, mob.y + 1.1F, mob.z) <= radius * radius) {
                    damageMob(mob, projectile.damage);
                    return true;
                }
            }
        }
        BossInstanceRuntime instance = bossInstances.get(Long.valueOf(projectile.scopeUserId));
        // Only a plain ARROW fired by the instance owner damages the boss. Magical arrows do not.
        if (instance != null && instance.boss != null && instance.boss.present
                && instance.boss.health > 0
                && projectile.ownerUserId == instance.ownerUserId
                && projectile.kind == AuthProtocol.ProjectileKind.ARROW
                && bossContains(instance, projectile.x, projectile.y, projectile.z, 0.55F)) {
            damageBoss(instance, projectile.damage);
            return true;
        }
        return false;
    }

    private AttackTarget firstMeleeTarget(PlayerRuntime attacker) {
        float[] forward = direction(attacker.yaw, attacker.pitch);
        AttackTarget best = null;

        for (PlayerRuntime player : players.values()) {
            // Melee picks the lowest ray score among players, mobs and the boss. Negative scores
            // count as misses.
            if (player == attacker || scopeUserId(player) != scopeUserId(attacker)) {
                continue;
            }
            float score = targetRayDistance(attacker, forward, player.x, player.y - 1.3260001F,
                    player.z, 1.8F);
            if (score >= 0.0F && (best == null || score < best.distance)) {
                best = AttackTarget.player(player, score);
            }
        }

        if (scopeUserId(attacker) == 0L) {
            for (MobRuntime mob : mobs.values()) {
                float radius = mob.kind == AuthProtocol.EntityKind.FIREFLY ? 1.0F : 1.8F;
                float score = targetRayDistance(attacker, forward, mob.x, mob.y + 1.1F, mob.z, radius);
                if (score >= 0.0F && (best == null || score < best.distance)) {
                    best = AttackTarget.mob(mob, score);
                }
            }
        }

        BossInstanceRuntime instance = instanceFor(attacker);
        BossRuntime boss = instance.active ? instance.boss : null;
        if (boss != null && boss.present && boss.health > 0) {
            // The aim point is clamped to the boss's 23-unit height, so the boss can be hit
            // anywhere along its body.
            float targetY = clamp(attacker.y, boss.y, boss.y + 23.0F);
            float score = targetRayDistance(attacker, forward, boss.x, targetY, boss.z, 8.3F);
            if (score >= 0.0F && (best == null || score < best.distance)) {
                best = AttackTarget.boss(score);
            }
        }
        return best;
    }

}
