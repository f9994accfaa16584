package com.elrolia.server;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.VoxelInteractionRaycaster;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ServerSimulation {
  private final ElroLia world;
  /**
   * TreeMap iterates players and drops in ascending id order.
   */
  private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
  private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
  private final Map<Cell, ChestRuntime> chests = new HashMap<>();
  private final Map<Cell, CampfireRuntime> campfires = new HashMap<>();
  private long serverTick;

  private record MovementSweep(boolean clear, boolean touchesFire) {}

  private static final class ChestRuntime {
    private final ItemStack[] slots;
    private long revision;
    private ChestRuntime(int slotCount) {
      slots = new ItemStack[slotCount];
      // Chest slots start as empty stacks, never null.
      Arrays.fill(slots, ItemStack.empty());
    }
  }

  private static final class CampfireRuntime {
    private final CampfireCookery.Station station = new CampfireCookery.Station();
    private long revision;
  }

  private record Cell(int x, int y, int z) {}

  private CampfireRuntime removeCampfire(Cell origin) {
    CampfireRuntime removed = campfires.remove(origin);
    if (removed == null) return null;
    for (PlayerRuntime player : players.values()) {
      if (player.openContainerKind == AuthProtocol.ContainerKind.CAMPFIRE
          && origin.equals(player.openContainerCell)) closeContainer(player);
    }
    return removed;
  }

  private void invalidateWorkbench(Cell cell) {
    for (PlayerRuntime player : players.values()) {
      if (player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH
          && cell.equals(player.openContainerCell)) closeContainer(player);
    }
  }

  private void reconcileOpenContainer(PlayerRuntime player) {
    if (player.openContainerKind == AuthProtocol.ContainerKind.CHEST) {
      Cell cell = player.openContainerCell;
      // A chest view stays open only while the block is still a chest, in the player's scope,
      // within reach and backed by a runtime entry.
      if (cell == null || world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CHEST
          || !cellMatchesPlayerScope(player, cell.x, cell.z)
          || !withinReach(player, cell.x, cell.y, cell.z) || !chests.containsKey(cell)) closeContainer(player);
      return;
    }
    if (player.openContainerKind == AuthProtocol.ContainerKind.CAMPFIRE) {
      Cell origin = player.openContainerCell;
      if (origin == null || !isCompleteCampfireAt(origin)
          || !withinReachOfCampfire(player, origin) || !campfires.containsKey(origin)) closeContainer(player);
      return;
    }
    if (player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH) {
      Cell cell = player.openContainerCell;
      if (cell == null || world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.WORKBENCH
          || !cellMatchesPlayerScope(player, cell.x, cell.z) || !withinReach(player, cell.x, cell.y, cell.z)) {
        closeContainer(player);
      }
      return;
    }
    InventoryScreenController.TransientState transientState = player.screen.snapshotTransientState();
    // With no container open, a 3x3 grid has no workbench behind it, so the screen is closed.
    if (transientState.craftingColumns() == 3 || transientState.craftingRows() == 3) closeContainer(player);
  }

  private boolean hasValidOpenWorkbench(PlayerRuntime player) {
    Cell cell = player.openContainerCell;
    return player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH && cell != null
        && world.blockAt(cell.x, cell.y, cell.z) == ElroLia.Block.WORKBENCH
        && cellMatchesPlayerScope(player, cell.x, cell.z) && withinReach(player, cell.x, cell.y, cell.z);
  }

  private InventoryScreenController.TransientState emptyPersonalCraftingState() {
    // The personal grid is 2x2: four empty slots and nothing carried.
    int size = 4;
    ArrayList<ItemStack> slots = new ArrayList<>(size);
    for (int slot = 0; slot < size; slot++) slots.add(ItemStack.empty());
    return new InventoryScreenController.TransientState(ItemStack.empty(), 2, 2, slots);
  }

  private void returnTransientStack(PlayerRuntime player, ItemStack stack) {
    if (stack == null || stack.isEmpty()) return;
    int leftover = player.inventory.insertIntoPlayerSlots(stack.item(), stack.count());
    if (leftover <= 0) return;
    // Ceiling division counts the stacks the leftover fills. For example, 100 leftover with a max
    // stack of 64 gives (100 + 63) / 64 = 2.
    int requiredDrops = (leftover + stack.item().maxStackSize() - 1) / stack.item().maxStackSize();
    // Checks both the global drop cap and the per-scope cap before spawning. It throws rather than
    // silently losing crafting items that neither fit the inventory nor can be dropped.
    if (drops.size() + requiredDrops > 16_384
        || scopedDropCount(scopeUserId(player)) + requiredDrops > dropLimitFor(player)) {
      throw new IllegalStateException("Drop capacity cannot safely return crafting items");
    }
    spawnDrop(stack.item(), leftover, player.x, player.y - 1.49175f, player.z,
        0f, 1.5f, 0f, 0, player.profile.userId());
  }

  private int openWorkbenchCountExcluding(PlayerRuntime excluded) {
    int count = 0;
    for (PlayerRuntime candidate : players.values()) {
      if (candidate != excluded
          && candidate.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH) count++;
    }
    return count;
  }

  private int ordinaryDropLimit() {
    long reserved = 0L;
    for (PlayerRuntime player : players.values()) {
      if (player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH) reserved += 10L;
    }
    // Each player with a workbench open reserves 10 of the 512 shared drops. Three open
    // workbenches leave 482, and 52 or more leave 0, never a negative limit.
    return (int) Math.max(0L, 512L - Math.min(512L, reserved));
  }

  private int dropLimitFor(PlayerRuntime player) {
    // Scope 0 shares the pool reduced by workbench reservations; any other scope gets a fixed 512.
    return scopeUserId(player) == 0L ? ordinaryDropLimit() : 512;
  }

  private int scopedDropCount(long scopeUserId) {
    int count = 0;
    for (DropRuntime drop : drops.values()) if (drop.scopeUserId == scopeUserId) count++;
    return count;
  }

  private ChestRuntime openChest(PlayerRuntime player) {
    if (player.openContainerKind != AuthProtocol.ContainerKind.CHEST
        || player.openContainerCell == null) return null;
    return chests.get(player.openContainerCell);
  }

  private CampfireRuntime openCampfire(PlayerRuntime player) {
    if (player.openContainerKind != AuthProtocol.ContainerKind.CAMPFIRE
        || player.openContainerCell == null) return null;
    return campfires.get(player.openContainerCell);
  }

  private static ItemStack campfireStack(CampfireRuntime campfire, int slot) {
    // No campfire or a slot outside 0..2 reads as empty; setCampfireStack ignores such writes and
    // stores null as empty.
    return campfire == null || slot < 0 || slot >= 3
        ? ItemStack.empty() : campfire.station.slots()[slot];
  }

  private static void setCampfireStack(CampfireRuntime campfire, int slot, ItemStack stack) {
    if (campfire == null || slot < 0 || slot >= 3) return;
    campfire.station.slots()[slot] = stack == null ? ItemStack.empty() : stack;
  }

  private ItemStack takeForDrop(PlayerRuntime player, AuthProtocol.InventoryArea area,
      int slot, boolean single) {
    if (area == AuthProtocol.InventoryArea.NONE) return player.screen.takeCarriedForDrop(single);
    ItemStack stack = stackAt(player, area, slot);
    if (stack.isEmpty()) return ItemStack.empty();
    // The remainder from remove replaces the slot, and the returned stack carries exactly the
    // removed amount.
    int amount = single ? 1 : stack.count();
    setStackAt(player, area, slot, stack.remove(amount));
    return new ItemStack(stack.item(), amount);
  }

  private ItemStack stackAt(PlayerRuntime player, AuthProtocol.InventoryArea area, int slot) {
    return switch (area) {
      case NONE -> player.screen.carriedStack();
      case CRAFTING -> player.screen.craftingGrid().stackAt(slot);
      // The result slot is derived from the grid, so it reads as empty here and writes to it are
      // ignored.
      case CRAFTING_RESULT -> ItemStack.empty();
      case INVENTORY -> player.inventory.stackForInventorySlot(slot);
      case HOTBAR -> player.inventory.stackForHotbarSlot(slot);
      case AMMO -> player.inventory.ammoStack();
      case ARMOR -> player.inventory.armorStack(slot);
      case CHEST -> {
        ChestRuntime chest = openChest(player);
        // A missing chest or an out-of-range slot reads as empty instead of throwing.
        yield chest != null && slot >= 0 && slot < chest.slots.length ? chest.slots[slot] : ItemStack.empty();
      }
      case COOKING_FUEL -> campfireStack(openCampfire(player), 0);
      case COOKING_INPUT -> campfireStack(openCampfire(player), 1);
      case COOKING_OUTPUT -> campfireStack(openCampfire(player), 2);
    };
  }

  private void setStackAt(PlayerRuntime player, AuthProtocol.InventoryArea area,
      int slot, ItemStack stack) {
    switch (area) {
      case NONE, CRAFTING_RESULT -> {}
      case CRAFTING -> player.screen.craftingGrid().setStackAt(slot, stack);
      case INVENTORY -> player.inventory.setInventorySlot(slot, stack);
      case HOTBAR -> player.inventory.setHotbarSlot(slot, stack);
      case AMMO -> player.inventory.setAmmoSlot(stack);
      case ARMOR -> player.inventory.setArmorSlot(slot, stack);
      case CHEST -> {
        ChestRuntime chest = openChest(player);
        if (chest != null && slot >= 0 && slot < chest.slots.length) chest.slots[slot] = stack;
      }
      case COOKING_FUEL -> setCampfireStack(openCampfire(player), 0, stack);
      case COOKING_INPUT -> setCampfireStack(openCampfire(player), 1, stack);
      case COOKING_OUTPUT -> setCampfireStack(openCampfire(player), 2, stack);
    }
  }

  private String validateInventoryAreaAccess(PlayerRuntime player,
      AuthProtocol.InventoryArea area, int slot) {
    return switch (area) {
      // The carried stack has no slot index and must be addressed as -1.
      case NONE -> slot == -1 ? null : "Invalid empty inventory area";
      // The slot must fit the active grid, and a 3-column grid also needs a valid open workbench.
      case CRAFTING -> slot >= player.screen.craftingGrid().size()
          ? "Crafting slot is not in the active grid"
          : player.screen.craftingGrid().columns() == 3 && !hasValidOpenWorkbench(player)
          ? "A nearby open workbench is required for 3x3 crafting" : null;
      case CRAFTING_RESULT -> slot != 0 ? "Invalid crafting result slot"
          : player.screen.craftingGrid().columns() == 3 && !hasValidOpenWorkbench(player)
          ? "A nearby open workbench is required for 3x3 crafting" : null;
      case INVENTORY -> slot < 27 ? null : "Invalid inventory slot";
      case HOTBAR -> slot < 9 ? null : "Invalid hotbar slot";
      case AMMO -> slot == 0 ? null : "Invalid ammo slot";
      case ARMOR -> slot < 4 ? null : "Invalid armor slot";
      case CHEST -> {
        ChestRuntime chest = openChest(player);
        yield chest != null && slot < chest.slots.length ? null
            : "No matching chest slot is open";
      }
      case COOKING_FUEL, COOKING_INPUT, COOKING_OUTPUT -> {
        CampfireRuntime campfire = openCampfire(player);
        // Each cooking area is a single slot 0. stackAt maps fuel, input and output to station
        // slots 0, 1 and 2.
        yield campfire != null && slot == 0 ? null : "No matching campfire slot is open";
      }
    };
  }

  private InventorySlotRef.Area toInventoryArea(AuthProtocol.InventoryArea area) {
    // Conversion goes by constant name, so both enums must keep identical names or valueOf throws
    // IllegalArgumentException.
    return InventorySlotRef.Area.valueOf(area.name());
  }

  private AuthProtocol.InventoryArea toWireArea(InventorySlotRef.Area area) {
    return AuthProtocol.InventoryArea.valueOf(area.name());
  }

  private String validateFlags(AuthProtocol.GameAction action) {
    // Only the low four flag bits exist. INVENTORY_CLICK may use bits 0 and 1, DROP_ITEM bit 2 and
    // ADMIN_FLY bit 3; every other kind must send 0.
    if ((action.flags() & ~0xF) != 0) return "Action includes unknown flags";
    int allowed = switch (action.kind()) {
      case INVENTORY_CLICK -> 3;
      case DROP_ITEM -> 4;
      case ADMIN_FLY -> 8;
      default -> 0;
    };
    return (action.flags() & ~allowed) == 0 ? null : "Flags are not valid for this action";
  }

  private boolean requiresInventoryRevision(AuthProtocol.ActionKind kind) {
    // This switch has no default, so a new ActionKind constant fails compilation until it is
    // classified here and in interruptsBlockBreak.
    return switch (kind) {
      case SELECT_HOTBAR, INVENTORY_CLICK, INVENTORY_CLOSE, DROP_ITEM,
          PLACE_BLOCK, USE_BUCKET, BOW_DRAW, BOW_RELEASE, MELEE_ATTACK, EAT_HELD,
          START_BREAK, FINISH_BREAK -> true;
      case OPEN_CONTAINER, CANCEL_BREAK,
          ADMIN_DAY, ADMIN_NIGHT, ADMIN_FLY -> false;
    };
  }

  private boolean interruptsBlockBreak(AuthProtocol.ActionKind kind) {
    return switch (kind) {
      case INVENTORY_CLICK, INVENTORY_CLOSE, OPEN_CONTAINER, DROP_ITEM, SELECT_HOTBAR,
          BOW_DRAW, BOW_RELEASE, MELEE_ATTACK, EAT_HELD,
          PLACE_BLOCK, USE_BUCKET, ADMIN_FLY -> true;
      case START_BREAK, CANCEL_BREAK, FINISH_BREAK, ADMIN_DAY, ADMIN_NIGHT -> false;
    };
  }

  private VoxelInteractionRaycaster.Hit firstInteractionHit(PlayerRuntime player, boolean waterBlocksRay) {
    // Yaw and pitch are in degrees and give a unit direction. Yaw 0, pitch 0 is (1, 0, 0); yaw 90
    // is (0, 0, 1).
    float yawRad = (float) Math.toRadians(player.yaw);
    float pitchRad = (float) Math.toRadians(player.pitch);
    float cosPitch = (float) Math.cos(pitchRad);
    float dx = (float) Math.cos(yawRad) * cosPitch;
    float dy = (float) Math.sin(pitchRad);
    float dz = (float) Math.sin(yawRad) * cosPitch;
    return VoxelInteractionRaycaster.firstHit(worldFor(player),
        player.x, player.y, player.z, dx, dy, dz, 12.0f,
        waterBlocksRay);
  }

  private double waterSimulationSeconds() {
    // One tick is 0.05 s, so tick 200 gives 10 seconds.
    return serverTick * 0.05f;
  }

  private boolean withinReach(PlayerRuntime player, int x, int y, int z) {
    float cx = ElroLia.blockCenterToWorld(x);
    float cy = ElroLia.blockCenterToWorld(y);
    float cz = ElroLia.blockCenterToWorld(z);
    // 144 is 12 squared, the same 12-block length the interaction raycast uses.
    return distanceSquared(player.x, player.y, player.z, cx, cy, cz) <= 144.0f;
  }

  private boolean campfireFootprintWithinBoundsAndReach(PlayerRuntime player, int originX,
      int y, int originZ) {
    for (int x = originX; x <= originX + 1; x++) {
      for (int z = originZ; z <= originZ + 1; z++) {
        if (!PlayableWorldBounds.containsBlockCell(x, y, z) || !withinReach(player, x, y, z)
            || !cellMatchesPlayerScope(player, x, z)) return false;
      }
    }
    return true;
  }

  private boolean campfireFootprintOccupied(PlayerRuntime actor, int originX, int y, int originZ) {
    for (int x = originX; x <= originX + 1; x++) {
      for (int z = originZ; z <= originZ + 1; z++) {
        if (occupiedByPlayer(actor, x, y, z)) return true;
      }
    }
    return false;
  }

  private boolean withinReachOfCampfire(PlayerRuntime player, Cell origin) {
    for (Cell cell : campfireFootprint(origin)) {
      if (withinReach(player, cell.x, cell.y, cell.z)) return true;
    }
    return false;
  }

  private Cell campfireOriginForCell(Cell cell) {
    // Registered origins are checked first. Otherwise the four origins whose footprint covers the
    // cell are tried, accepting one whose four blocks are all CAMPFIRE.
    for (Cell origin : campfires.keySet()) {
      if (origin.y == cell.y && cell.x >= origin.x && cell.x <= origin.x + 1
          && cell.z >= origin.z && cell.z <= origin.z + 1) return origin;
    }
    for (int originX = cell.x - 1; originX <= cell.x; originX++) {
      for (int originZ = cell.z - 1; originZ <= cell.z; originZ++) {
        Cell candidate = new Cell(originX, cell.y, originZ);
        if (isCompleteCampfireAt(candidate)) return candidate;
      }
    }
    return null;
  }

  private boolean isCompleteCampfireAt(Cell origin) {
    for (Cell cell : campfireFootprint(origin)) {
      if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CAMPFIRE) return false;
    }
    return true;
  }

  /**
   * The footprint is 2x2, extending +x and +z from the origin.
   */
  private static List<Cell> campfireFootprint(Cell origin) {
    return List.of(origin, new Cell(origin.x, origin.y, origin.z + 1),
        new Cell(origin.x + 1, origin.y, origin.z),
        new Cell(origin.x + 1, origin.y, origin.z + 1));
  }

  /**
   * Blocks are set to AIR before the runtime is removed; removal then closes every view of this
   * campfire.
   */
  private void clearCampfireFootprint(int originX, int y, int originZ) {
    Cell origin = new Cell(originX, y, originZ);
    for (Cell cell : campfireFootprint(origin)) {
      world.applyAuthoritativeBlockState(cell.x, cell.y, cell.z, ElroLia.Block.AIR, 0, 0);
    }
    removeCampfire(origin);
  }

  /**
   * Counts non-empty carried and crafting stacks held by players viewing this campfire.
   */
  private int transientDropStacksForCampfire(Cell origin) {
    int count = 0;
    for (PlayerRuntime player : players.values()) {
      if (player.openContainerKind != AuthProtocol.ContainerKind.CAMPFIRE
          || !origin.equals(player.openContainerCell)) continue;
      InventoryScreenController.TransientState state = player.screen.snapshotTransientState();
      if (!state.carriedStack().isEmpty()) count++;
      count += (int) state.craftingSlots().stream().filter(stack -> !stack.isEmpty()).count();
    }
    return count;
  }

  private boolean mayUseFlyOverride(PlayerRuntime player) {
    return player.flyMode && player.profile.roles().contains("ADMIN");
  }

  private boolean mayBreakInFly(PlayerRuntime player, int x, int y, int z) {
    // Canonical starter-chest cells are never breakable through the fly override, even for admins.
    return !StarterChestPolicy.isCanonicalCell(world, x, y, z) && mayUseFlyOverride(player);
  }

  private MovementSweep inspectMovementSweep(BossInstanceRuntime instance, float startX,
      float startY, float startZ, float endX, float endY, float endZ,
      boolean requireBodyClear) {
    // Movement is checked along x first, then z, then vertically. It stops at the first blocked
    // leg, but fire touched on earlier legs is still reported.
    MovementSweep xSweep = inspectMovementSegment(instance, startX, startY, startZ,
        endX, startY, startZ, requireBodyClear);
    if (!xSweep.clear()) return xSweep;
    MovementSweep zSweep = inspectMovementSegment(instance, endX, startY, startZ,
        endX, startY, endZ, requireBodyClear);
    if (!zSweep.clear()) return new MovementSweep(false, xSweep.touchesFire() || zSweep.touchesFire());
    MovementSweep vertical = inspectMovementSegment(instance, endX, startY, endZ,
        endX, endY, endZ, requireBodyClear);
    return new MovementSweep(vertical.clear(),
        xSweep.touchesFire() || zSweep.touchesFire() || vertical.touchesFire());
  }

  private MovementSweep inspectMovementSegment(BossInstanceRuntime instance, float startX,
      float startY, float startZ, float endX, float endY, float endZ, boolean requireBodyClear) {
    float dx = endX - startX;
    float dy = endY - startY;
    float dz = endZ - startZ;
    float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Samples are at most 0.3 apart and include both ends. Length 1.0 gives ceil(3.33) = 4 steps
    // and 5 samples; zero length still gives 1 step.
    int steps = Math.max(1, (int) Math.ceil(length / 0.3f));
    boolean touchesFire = false;
    for (int step = 0; step <= steps; step++) {
      float t = (float) step / steps;
      float x = startX + dx * t;
      float y = startY + dy * t;
      float z = startZ + dz * t;
      // A blocked sample returns before its own fire check, so only earlier samples count toward
      // touchesFire.
      if (requireBodyClear && !bodyClear(instance, x, y, z)) {
        return new MovementSweep(false, touchesFire);
      }
      touchesFire |= playerTouchesFireAt(instance, x, y, z);
    }
    return new MovementSweep(true, touchesFire);
  }

  private long currentAirborneElapsedTicks(PlayerRuntime player) {
    if (!player.airborne) return 0L;
    // Negative clock deltas count as 0. The total is capped at 1200 ticks, which is 60 s at 0.05 s
    // per tick and matches currentAirborneSecondsCap.
    long currentClockTicks = Math.max(0L, serverTick - player.airborneStartedTick);
    return Math.min(1200L,
        player.airborneElapsedTicks + currentClockTicks);
  }

  private static float poseAuthorityElapsedSeconds(PlayerRuntime player, long nowNanos,
      long elapsedTicks) {
    float tickSeconds = elapsedTicks * 0.05f;
    // Long.MIN_VALUE marks that no pose was accepted yet; then only tick time counts. Otherwise
    // the larger of tick time and capped wall time wins.
    if (player.lastPoseAcceptedNanos == Long.MIN_VALUE) return tickSeconds;
    return Math.max(tickSeconds, boundedAuthoritySeconds(nowNanos - player.lastPoseAcceptedNanos));
  }

  private static float airborneAuthorityElapsedSeconds(PlayerRuntime player, long nowNanos) {
    if (player.airborneStartedNanos == Long.MIN_VALUE) return 0f;
    return boundedAuthoritySeconds(nowNanos - player.airborneStartedNanos);
  }

  /**
   * Converts elapsed nanoseconds to seconds, clamped to zero below and to the
   * airborne cap above.
   */
  private static float boundedAuthoritySeconds(long elapsedNanos) {
    // Negative elapsed time reads as 0; for example, 1,500,000,000 ns gives 1.5 s.
    float seconds = Math.max(0L, elapsedNanos) / 1_000_000_000f;
    return Math.min(currentAirborneSecondsCap(), seconds);
  }

  private static float currentAirborneSecondsCap() {
    return 60.0f;
  }

  private static long backdatedNanos(long nowNanos, float elapsedSeconds) {
    // Negative seconds backdate by nothing. For example, 2.5 s subtracts 2,500,000,000 ns from
    // nowNanos.
    long elapsedNanos = (long) (Math.max(0f, elapsedSeconds) * 1_000_000_000f);
    return nowNanos - elapsedNanos;
  }
}
