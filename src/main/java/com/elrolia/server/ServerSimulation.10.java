package com.elrolia.server;

import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public final class ServerSimulation {
    private record InventoryFingerprint(Inventory.State inventory,
                                        InventoryScreenController.TransientState transientState) {
    }

    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;

        private ChestRuntime(int slotCount) {
            this.slots = new ItemStack[slotCount];
            Arrays.fill(this.slots, ItemStack.empty());
        }
    }

    private static final class CampfireRuntime {
        private final CampfireCookery.Station station = new CampfireCookery.Station();
        private long revision;
    }

    private record ChestFingerprint(List<ItemStack> slots) {
        private static final ChestFingerprint NONE = new ChestFingerprint(List.of());

        private ChestFingerprint {
            slots = List.copyOf(slots);
        }
    }

    private record CampfireFingerprint(List<ItemStack> slots) {
        private static final CampfireFingerprint NONE = new CampfireFingerprint(List.of());

        private CampfireFingerprint {
            slots = List.copyOf(slots);
        }
    }

    public record PlayerPoseState(
            long userId,
            long acknowledgedSequence,
            long movementEpoch,
            float x,
            float y,
            float z,
            float yaw,
            float pitch
    ) {
        public PlayerPoseState {
            // User ids must be positive, sequence and epoch must be non-negative, and all
            // coordinates and angles must be finite.
            if (userId <= 0L || acknowledgedSequence < 0L || movementEpoch < 0L || !finite(x, y, z, yaw, pitch)) {
                throw new IllegalArgumentException("Authoritative player pose is invalid");
            }
        }
    }

    public record PoseOutcome(
            boolean accepted,
            boolean duplicate,
            String error,
            PlayerPoseState pose
    ) {
        public PoseOutcome {
            error = Objects.requireNonNullElse(error, "");
        }
    }

    public record ActionOutcome(
            long requestId,
            boolean accepted,
            boolean duplicate,
            String message,
            List<AuthProtocol.BlockEdit> blockEdits,
            AuthProtocol.GameStateSnapshot snapshot
    ) {
        public ActionOutcome {
            if (requestId < 0L) {
                throw new IllegalArgumentException("Request id must not be negative");
            }
            message = Objects.requireNonNullElse(message, ""); blockEdits = List.copyOf(Objects.requireNonNull(blockEdits, "blockEdits"));
        }

        /**
         * Another name for message. It is empty on success.
         */
        public String error() {
            return message;
        }
    }

    private final ElroLia world;
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, BossInstanceRuntime> bossInstances = new TreeMap<>();
    private final ArrayList<AuthProtocol.BlockEdit> pendingWorldEdits = new ArrayList<>();
    private long serverTick;
    private long worldRevision;
    private long nextEntityId = 1L;


    /**
     * Eye heights are in world units and one block is 2 units, so the drop is halved. Under 4
     * blocks does no damage. A 10-unit drop is 5 blocks, giving floor(2.001) = 2. The 0.001 keeps
     * an exact 4-block fall from rounding down to 0 instead of the minimum 1.
     */
    private int fallDamage(float peakEyeY, float landingEyeY) {
        float fallBlocks = (peakEyeY - landingEyeY) / 2.0F;
        return fallBlocks < 4.0F
                ? 0
                : Math.max(1, (int) Math.floor(fallBlocks - 3.0F + 0.001F));
    }

    // Movement credit refills over wall-clock time and is capped at a short burst.
    private static void refillPoseMovementCredit(PlayerRuntime player, long nowNanos, float allowedHorizontalSpeed, long ticksSinceInput) {
        float maxCredit = 0.4F + allowedHorizontalSpeed * 1.5F;
        long elapsedNanos;
        float elapsedSeconds;
        if (!player.poseMovementBudgetInitialized) {
            player.poseMovementBudgetInitialized = true;
            player.poseMovementBudgetUpdatedNanos = nowNanos;
            // The first refill has no stored timestamp, so elapsed time comes from input ticks at
            // 0.05 s each, between 1 tick and 1.5 s. With speed 4 and 10 ticks, credit is 0.4 + 4
            // * 0.5 = 2.4, under the 6.4 cap.
            elapsedSeconds = Math.min(1.5F, Math.max(1L, ticksSinceInput) * 0.05F);
            player.poseMovementCredit = Math.min(maxCredit, 0.4F + allowedHorizontalSpeed * elapsedSeconds);
            return;
        }
        // A clock reading earlier than the stored one adds nothing instead of draining credit.
        elapsedNanos = Math.max(0L, nowNanos - player.poseMovementBudgetUpdatedNanos);
        // The stored timestamp never moves backwards, so a later correct reading is not counted
        // twice.
        player.poseMovementBudgetUpdatedNanos = Math.max(player.poseMovementBudgetUpdatedNanos, nowNanos);
        elapsedSeconds = Math.min(1.5F, elapsedNanos / 1_000_000_000F);
        player.poseMovementCredit = Math.min(maxCredit, player.poseMovementCredit + allowedHorizontalSpeed * elapsedSeconds);
    }

    private boolean bodyClear(BossInstanceRuntime instance, float eyeX, float eyeY, float eyeZ) {
        // The centre and two opposite corners must all lie in the playable bounds before any block
        // is read.
        if (!PlayableWorldBounds.containsPose(eyeX, eyeY, eyeZ)
                || !PlayableWorldBounds.containsPose(eyeX - 0.24F, eyeY, eyeZ - 0.24F)
                || !PlayableWorldBounds.containsPose(eyeX + 0.24F, eyeY, eyeZ + 0.24F)) return false;
        // The feet sit 3.315 units below the eye. The body is a 0.48-wide column from feet + 0.12
        // to eye + 0.18. The 0.001 insets keep a body lying flush against a block face from
        // counting that neighbour block.
        float footY = eyeY - 3.315F;
        int min = ElroLia.worldToBlock(eyeX - 0.24F + 0.001F);
        int max = ElroLia.worldToBlock(eyeX + 0.24F - 0.001F);
        int minY = ElroLia.worldToBlock(footY + 0.12F);
        int maxY = ElroLia.worldToBlock(eyeY + 0.18F - 0.001F);
        int minZ = ElroLia.worldToBlock(eyeZ - 0.24F + 0.001F);
        int maxZ = ElroLia.worldToBlock(eyeZ + 0.24F - 0.001F);
        for (int z = minZ; z <= maxZ; z++) for (int x = min; x <= max; x++) for (int y = minY; y <= maxY; y++)
            if (worldForBlock(instance, x, z).isSolid(x, y, z)) return false;
        return true;
    }

    private boolean poseHasGroundSupport(BossInstanceRuntime instance, float eyeX, float eyeY, float eyeZ) {
        float footY = eyeY - 3.315F;
        float half = Math.max(0F, 0.22F);
        // The centre and four points 0.22 out along each axis are sampled. Any one of them
        // standing on solid ground is enough.
        float[][] offsets = {{0F, 0F}, {half, 0F}, {-half, 0F}, {0F, half}, {0F, -half}};
        for (float[] offset : offsets) {
            int x = ElroLia.worldToBlock(eyeX + offset[0]);
            int startY = ElroLia.worldToBlock(footY + 0.22F);
            int z = ElroLia.worldToBlock(eyeZ + offset[1]);
            // The block at feet + 0.22 and the one below it are checked. A top face within 0.44 of
            // the feet counts as support, which allows small steps and settling.
            for (int y = startY; y >= startY - 1; y--)
                if (worldForBlock(instance, x, z).isSolid(x, y, z)
                        && Math.abs(footY - ElroLia.blockTopToWorld(y)) <= 0.44F)
                    return true;
        }
        return false;
    }

    private boolean poseTouchesWaterOrLadder(BossInstanceRuntime instance, float eyeX, float eyeY, float eyeZ) {
        float footY = eyeY - 3.315F;
        int minX = ElroLia.worldToBlock(eyeX - 0.24F);
        int maxX = ElroLia.worldToBlock(eyeX + 0.24F);
        int minY = ElroLia.worldToBlock(footY);
        int maxY = ElroLia.worldToBlock(eyeY);
        int minZ = ElroLia.worldToBlock(eyeZ - 0.24F);
        int maxZ = ElroLia.worldToBlock(eyeZ + 0.24F);
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++) {
                ElroLia.Block block = worldForBlock(instance, x, z).blockAt(x, y, z);
                if (block == ElroLia.Block.WATER || block == ElroLia.Block.LADDER) return true;
            }
        return false;
    }

    private ElroLia worldForBlock(BossInstanceRuntime instance, int worldX, int worldZ) {
        // Columns inside the boundary use the instance terrain only after the instance is
        // unlocked. Until then they read the shared world.
        return instance.unlocked && BossInstanceBoundary.containsBlockColumn(worldX, worldZ) ? instance.terrain : world;
    }

    private boolean occupiedByPlayer(PlayerRuntime editor, int x, int y, int z) {
        float minX = ElroLia.blockToWorld(x), minY = ElroLia.blockToWorld(y), minZ = ElroLia.blockToWorld(z);
        float maxX = minX + 2.0F, maxY = minY + 2.0F, maxZ = minZ + 2.0F;
        for (PlayerRuntime player : players.values()) {
            // Only players in the editor's scope block placement, so bodies in another instance
            // never block edits here.
            if (scopeUserId(player) != scopeUserId(editor)) continue;
            float playerMinY = player.y - 3.315F;
            // The strict comparisons mean a player exactly touching a block face does not occupy
            // it. The 0.72 half-width is wider than the 0.24 collision body.
            if (player.x + 0.72F > minX && player.x - 0.72F < maxX
                    && player.z + 0.72F > minZ && player.z - 0.72F < maxZ
                    && player.y > minY && playerMinY < maxY) return true;
        }
        return false;
    }

    private void spawnBrokenDrop(PlayerRuntime player, ItemType item, int count, int x, int y, int z) {
        float angle = hashAngle(x, y, z);
        spawnDrop(item, count, ElroLia.blockCenterToWorld(x), ElroLia.blockCenterToWorld(y),
                ElroLia.blockCenterToWorld(z), (float) Math.cos(angle) * 1.1F, 2.2F,
                (float) Math.sin(angle) * 1.1F, 7, player.profile.userId());
    }

    // Deterministic angle in [0, 2*PI) derived from the block position.
    private static float hashAngle(int x, int y, int z) {
        // Each int coordinate is widened to long before the multiply, so the products wrap in 64
        // bits rather than 32.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 1609587929392839161L;
        h = mix64(h);
        // The top 53 bits times 2^-53 give a double in [0, 1). The same block therefore always
        // throws its drop in the same direction.
        return (float) ((h >>> 11) * 0x1.0p-53 * Math.PI * 2.0);
    }

    private void spawnDrop(ItemType item, int count, float x, float y, float z, float vx, float vy, float vz, int pickupDelayTicks) {
        spawnDrop(item, count, x, y, z, vx, vy, vz, pickupDelayTicks, 0L);
    }

    private void spawnDrop(ItemType item, int count, float x, float y, float z, float vx, float vy, float vz, int pickupDelayTicks, long requestedOwnerId) {
        if (item == null || item.isEmpty() || count <= 0) return;
        BossInstanceRuntime owner = bossInstances.get(requestedOwnerId);
        // The drop is scoped to an instance only if the requested id names an active boss
        // instance. Otherwise it lands in the shared scope 0, though ownerUserId still records the
        // requested id.
        long ownerId = owner != null && owner.active ? requestedOwnerId : 0L;
        int limit = ownerId == 0L ? ordinaryDropLimit() : 512;
        // Items are split into stacks of at most maxStackSize. Once the 16,384 global cap or the
        // scope limit is reached, the remaining count is dropped with no error.
        for (int remaining = count; remaining > 0 && drops.size() < 16_384 && scopedDropCount(ownerId) < limit;) {
            int amount = Math.min(remaining, item.maxStackSize());
            long id = allocateEntityId();
            DropRuntime drop = new DropRuntime(id, item, amount, x, y, z, vx, vy, vz,
                    serverTick, serverTick + Math.max(0, pickupDelayTicks), serverTick + 20L * 300L);
            drop.ownerUserId = requestedOwnerId;
            drop.scopeUserId = ownerId;
            containPrivateDropWithinArena(drop); drop.nextGroundCheckTick = serverTick;
            drops.put(id, drop); remaining -= amount;
        }
    }

    private PlayerRuntime nearestPlayer(float x, float y, float z, float maxDistance) {
        PlayerRuntime best = null;
        float bestDistance = maxDistance * maxDistance;
        for (PlayerRuntime player : players.values()) {
            float distance = distanceSquared(x, y, z, player.x, player.y, player.z);
            // The strict comparison leaves out a player exactly at maxDistance. On a tie, the
            // lower user id wins because the TreeMap iterates in key order.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }

    private AuthProtocol.BlockEdit nextBlockEdit(long requestId, long playerId,
                                                AuthProtocol.BlockEditAction action,
                                                int x, int y, int z,
                                                ElroLia.Block block, int supportX, int supportZ) {
        // The revision is bumped before building the edit, so every queued edit carries a
        // distinct, increasing revision.
        worldRevision++;
        AuthProtocol.BlockEdit edit = new AuthProtocol.BlockEdit(
                requestId, worldRevision, playerId, action, x, y, z, block.name(), supportX, supportZ);
        pendingWorldEdits.add(edit);
        return edit;
    }

    private void markInventoryChanged(PlayerRuntime player) {
        // Any inventory change also bumps the overall state revision.
        player.inventoryRevision++;
        player.stateRevision++;
    }

    private ActionOutcome actionAccepted(PlayerRuntime player) {
        return actionAccepted(player, List.of());
    }

    private ActionOutcome actionAccepted(PlayerRuntime player, List<AuthProtocol.BlockEdit> edits) {
        // The outcome reports the last processed action id, which must be non-negative or
        // ActionOutcome throws.
        return new ActionOutcome(player.lastProcessedActionId, true, false, "",
                edits, snapshotForPlayer(player));
    }

    private ActionOutcome actionRejected(PlayerRuntime player, String error) {
        return new ActionOutcome(player.lastProcessedActionId, false, false, error,
                List.of(), snapshotForPlayer(player));
    }

    private PoseOutcome poseRejected(PlayerRuntime player, String error) {
        // Only epoch-aware clients get a new movement epoch on rejection. The returned pose
        // carries it.
        if (player.epochAwareMovement) player.movementEpoch++;
        return new PoseOutcome(false, false, error, poseState(player));
    }

    private PoseOutcome poseRejectedWithoutEpoch(PlayerRuntime player, String error) {
        return new PoseOutcome(false, false, error, poseState(player));
    }

    private static PlayerPoseState poseState(PlayerRuntime player) {
        return new PlayerPoseState(player.profile.userId(), player.ackPoseSequence,
                player.movementEpoch, player.x, player.y, player.z, player.yaw, player.pitch);
    }

    private PlayerRuntime requirePlayer(long userId) {
        PlayerRuntime player = players.get(userId);
        if (player == null) {
            throw new IllegalArgumentException("Player is not connected");
        }
        return player;
    }

    private InventoryFingerprint fingerprint(PlayerRuntime player) {
        // Inventory and open-screen state are captured together, so a change in either one shows
        // up as a difference.
        return new InventoryFingerprint(player.inventory.snapshotState(), player.screen.snapshotTransientState());
    }

    private ChestFingerprint fingerprint(ChestRuntime chest) {
        return chest == null ? ChestFingerprint.NONE
                : new ChestFingerprint(List.copyOf(Arrays.asList(chest.slots)));
    }

    private CampfireFingerprint fingerprint(CampfireRuntime campfire) {
        return campfire == null ? CampfireFingerprint.NONE
                : new CampfireFingerprint(List.copyOf(Arrays.asList(campfire.station.slots())));
    }

    private long allocateEntityId() {
        // Id allocation stops rather than wrapping to negative. Ids start at 1, so 0 is never
        // allocated.
        if (nextEntityId == Long.MAX_VALUE) {
            throw new IllegalStateException("Entity id space exhausted");
        }
        return nextEntityId++;
    }

    private static AuthProtocol.ItemStackState toWire(ItemStack stack) {
        // Null and empty stacks both go out as the empty wire state.
        return stack == null || stack.isEmpty() ? AuthProtocol.ItemStackState.empty()
                : new AuthProtocol.ItemStackState(stack.item().id(), stack.count());
    }

    private static float[] direction(float yawDegrees, float pitchDegrees) {
        float yaw = (float) Math.toRadians(yawDegrees);
        float pitch = (float) Math.toRadians(pitchDegrees);
        float cosPitch = (float) Math.cos(pitch);
        // Yaw 0 points along +X and positive yaw turns toward +Z. Positive pitch points up. The
        // result is a unit vector.
        return new float[]{
                (float) Math.cos(yaw) * cosPitch,
                (float) Math.sin(pitch),
                (float) Math.sin(yaw) * cosPitch
        };
    }

    private static float[] ballisticVelocity(float eyeX, float eyeY, float eyeZ,
                                             float targetX, float targetY, float targetZ,
                                             float horizontalSpeed, float gravity,
                                             float minFlightSeconds, float maxFlightSeconds) {
        float dx = targetX - eyeX;
        float dy = targetY - eyeY;
        float dz = targetZ - eyeZ;
        float distance = (float) Math.sqrt(dx * dx + dz * dz);
        // Flight time is horizontal distance over speed, clamped to the given range. The 0.001
        // floor avoids dividing by zero speed.
        float flightSeconds = clamp(distance / Math.max(0.001F, horizontalSpeed),
                minFlightSeconds, maxFlightSeconds);

        return new float[]{
                dx / flightSeconds,
                (dy + 0.5F * gravity * flightSeconds * flightSeconds) / flightSeconds,
                dz / flightSeconds
        };
    }

    private static int meleeDamage(ItemType held) {
        // The iron sword is checked before the general sword test so it gets 4, not 3. Empty hand,
        // picks and block items deal 1. Any other item deals 0.
        if (held == ItemType.IRON_SWORD) return 4;
        if (held != null && held.isSwordTool()) return 3;
        if (held != null && !held.isEmpty() && !held.isPickTool() && !held.isBlockItem()) return 0;
        return 1;
    }

    private static ItemType heldItem(PlayerRuntime player) {
        return player.inventory.hotbar().selectedStack().item();
    }

    private static boolean canMine(ItemType heldItem, ElroLia.Block block) {
        if (block == null || !(block.isSolid() || block == ElroLia.Block.LADDER
                || block == ElroLia.Block.CAMPFIRE || block.isBreakableProp())) return false;
        ItemType held = heldItem == null ? ItemType.AIR : heldItem;
        // Bare hands and block items mine at power 2. Wood and stone picks are fixed at 3 whatever
        // their miningPower says.
        int power = held == ItemType.AIR || held.isBlockItem() ? 2
                : held == ItemType.WOOD_PICK || held == ItemType.STONE_PICK ? 3 : held.miningPower();
        return power >= block.toughness();
    }

    private static double breakSeconds(ItemType heldItem, int toughness, double baseSeconds) {
        ItemType held = heldItem == null ? ItemType.AIR : heldItem;
        double seconds = baseSeconds;
        // The first matching rule wins, so the narrower iron-pick rule must stay above the general
        // one. A 1.0 s block of toughness 3 takes 0.65 s with an iron pick.
        if ((held == ItemType.AIR || held.isBlockItem()) && toughness == 2) seconds *= 2.0;
        else if (held == ItemType.WOOD_PICK && toughness == 3) seconds *= 2.0;
        else if (held == ItemType.IRON_PICK && toughness <= 2) seconds *= 0.40;
        else if (held == ItemType.IRON_PICK) seconds *= 0.65;
        else if (held == ItemType.STONE_PICK && toughness <= 1) seconds *= 0.50;
        else if (held == ItemType.WOOD_PICK && toughness <= 1) seconds *= 0.65;
        return seconds;
    }

    private static float normalizeYaw(float yaw) {
        // Java's % keeps the dividend's sign, so both ends are corrected. The result lies in
        // (-180, 180]: 540 becomes 180 and -540 also becomes 180.
        float yawDegrees = yaw % 360F;
        if (yawDegrees > 180F) yawDegrees -= 360F;
        else if (yawDegrees <= -180F) yawDegrees += 360F;
        return yawDegrees;
    }

    private static float distanceSquared(float ax, float ay, float az, float bx, float by, float bz) {
        float dx = ax - bx;
        float dy = ay - by;
        float dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static boolean finite(float... values) {
        for (float value : values) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record ContainerPersistence(
            List<PersistedContainer> containers) {
        public ContainerPersistence {
            containers = List.copyOf(Objects.requireNonNull(containers, "containers"));
            if (containers.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Persisted container set contains a null entry");
            }
        }
    }

    public record PersistedContainer(
            int x,
            int y,
            int z,
            AuthProtocol.ContainerKind kind,
            long revision,
            double burnRemainingSeconds,
            double burnTotalSeconds,
            double cookProgressSeconds,
            List<ItemStack> slots) {

        public PersistedContainer(int x, int y, int z,
                                  long revision, List<ItemStack> slots) {
            // The short form always builds a chest with no cooking progress.
            this(x, y, z, AuthProtocol.ContainerKind.CHEST, revision, 0D, 0D, 0D, slots);
        }

        public PersistedContainer {
            Objects.requireNonNull(kind, "kind");
            if (kind != AuthProtocol.ContainerKind.CHEST
                    && kind != AuthProtocol.ContainerKind.CAMPFIRE) {
                throw new IllegalArgumentException("Only chests and campfires are durable containers");
            }
            if (revision < 0L) {
                throw new IllegalArgumentException("Persisted container revision must not be negative");
            }
            if (!Double.isFinite(burnRemainingSeconds)
                    || !Double.isFinite(burnTotalSeconds)
                    || !Double.isFinite(cookProgressSeconds)
                    || burnRemainingSeconds < 0D || burnTotalSeconds < 0D
                    || burnRemainingSeconds > burnTotalSeconds
                    || cookProgressSeconds < 0D
                    || cookProgressSeconds > 8.0) {
                throw new IllegalArgumentException("Persisted campfire progress is outside its valid range");
            }
            if (kind == AuthProtocol.ContainerKind.CHEST
                    && (burnRemainingSeconds != 0D || burnTotalSeconds != 0D
                    || cookProgressSeconds != 0D)) {
                throw new IllegalArgumentException("Chest persistence cannot contain cooking progress");
            }
            slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
            // A chest persists exactly 50 slots and a campfire exactly 3. Empty slots must be
            // empty stacks, not null.
            int expected = kind == AuthProtocol.ContainerKind.CHEST
                    ? 50 : 3;
            if (slots.size() != expected) {
                throw new IllegalArgumentException("Persisted " + kind + " must contain exactly "
                        + expected + " slots");
            }
            if (slots.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Persisted container contains a null item stack");
            }
        }
    }
}
