package com.elrolia.engine;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ElroLia;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;

public final class VoxelGame {
    private enum GameState {
        SPLASH,
        LOGIN,
        START_SCREEN,
        PLAYING
    }

    private record Spawn(Vector3f position, float yawDegrees) {
    }

    private record StabilityProbeTarget(float worldX, float worldY, float worldZ, float yawDegrees, float pitchDegrees) {
    }

    private final Input input = new Input();
    private final int smokeFrames = Integer.getInteger("elrolia.smokeFrames", 0);
    /**
     * NaN is the default and means "not set". A malformed value makes Float.parseFloat throw,
     * which fails construction.
     */
    private final float smokeBowCharge = Float.parseFloat(System.getProperty("elrolia.smokeBowCharge", "NaN"));
    private final float smokeCameraYawDegrees = Float.parseFloat(System.getProperty("elrolia.smokeCameraYawDegrees",
            "NaN"));
    private final float smokeCameraPitchDegrees = Float.parseFloat(System.getProperty("elrolia.smokeCameraPitchDegrees",
            "NaN"));
    private final String smokeSpawn = System.getProperty("elrolia.smokeSpawn", "").trim();
    private final boolean stabilityProbe = Boolean.getBoolean("elrolia.stabilityProbe");
    private final String stabilityProbeMode = System.getProperty("elrolia.stabilityProbeMode", "mixed").trim()
            .toLowerCase(Locale.ROOT);
    private final int stabilityProbeWarmupFrames = Integer.getInteger(
            "elrolia.stabilityProbeWarmupFrames", 180);
    private long window;
    private int renderedFrames;
    private int stabilityProbeMeasuredFrames;
    private int stabilityProbeSlowFrames;
    private int stabilityProbeCpuSlowFrames;
    private int stabilityProbeGameWorkSlowFrames;
    private double stabilityProbeWorstFrameMs;
    private double stabilityProbeWorstCpuFrameMs;
    private double stabilityProbeWorstGameWorkFrameMs;
    private double stabilityProbeTotalFrameMs;
    private double stabilityProbeTotalCpuFrameMs;
    private double stabilityProbeTotalGameWorkFrameMs;
    private final int[] stabilityProbeFrameMsHistogram = new int[201];
    private final int[] stabilityProbeCpuFrameMsHistogram = new int[201];
    private final int[] stabilityProbeGameWorkFrameMsHistogram = new int[201];
    private String stabilityProbeWorstFrameSummary = "none";
    private String stabilityProbeWorstCpuFrameSummary = "none";
    private String stabilityProbeWorstGameWorkFrameSummary = "none";
    private String stabilityProbeLastSlowFrameSummary = "none";
    private String stabilityProbeLastCpuSlowFrameSummary = "none";
    private String stabilityProbeLastGameWorkSlowFrameSummary = "none";
    private String stabilityProbeFailure;
    private boolean stabilityProbeBossExplosionStarted;
    private Camera camera;
    private boolean grounded;
    private float verticalVelocity;
    private boolean ladderMantleActive;
    private ElroLia world;
    private Inventory inventory = new Inventory(9);
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private double lastSpaceTapTime = -1.0;
    private double jumpBufferedUntil = -1.0;
    private double groundedGraceUntil = -1.0;
    private boolean spacePressUsedForFlyToggle;
    private boolean flyCommandEnabled;
    private Boolean pendingAuthoritativeFlyMode;
    private double fpsWindowStartTime;
    private int fpsFrameCount;
    private int currentFps = 60;
    private final Vector3f originScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final PlayerHunger playerHunger = new PlayerHunger();
    private final AuthoritativeSurvivalState authoritativeSurvival = new AuthoritativeSurvivalState();
    private float underwaterSeconds;
    private float drowningFadeAlpha;
    private boolean cameraUnderwater;
    private boolean breathUnderwater;
    private int currentHp = 20;
    private float crouchViewOffset;
    private double damageFeedbackStartedAt = -1.0;
    private float damageFeedbackIntensity;
    private BlockSelection breakingBlockSelection = BlockSelection.empty();
    private final ArrayList<ElroLia.TerrainExplosionJob> terrainExplosionJobs = new ArrayList<>();
    private double lastBlockPlacedAt = -1.0;
    private double swordSwingStartedAt = -1.0;
    private double eatingSince = -1.0;
    private int eatBitesConsumed;
    private double bowChargeStartedAt = -1.0;
    private float blockBreakProgress;
    private GameState gameState = GameState.SPLASH;

    private void setWindowIcon() {
        try (InputStream iconStream = VoxelGame.class.getResourceAsStream("/launcher/voxel-slop-icon.png")) {
            // The icon is optional: a missing, undecodable or unreadable resource only logs a
            // message.
            if (iconStream == null) {
                System.err.println("Voxel Slop window icon is missing; continuing without it.");
                return;
            }
            BufferedImage icon = ImageIO.read(iconStream);
            if (icon == null) {
                System.err.println("Voxel Slop window icon could not be decoded; continuing without it.");
                return;
            }
            // GLFW expects RGBA bytes, BufferedImage yields packed ARGB.
            ByteBuffer pixels = BufferUtils.createByteBuffer(icon.getWidth() * icon.getHeight() * 4);
            for (int y = 0; y < icon.getHeight(); y++) {
                for (int x = 0; x < icon.getWidth(); x++) {
                    int argb = icon.getRGB(x, y);
                    pixels.put((byte) (argb >> 16 & 0xff));
                    pixels.put((byte) (argb >> 8 & 0xff));
                    pixels.put((byte) (argb & 0xff));
                    pixels.put((byte) (argb >> 24 & 0xff));
                }
            }
            // flip sets the limit to the bytes written and rewinds; without it, GLFW would see no
            // remaining pixels.
            pixels.flip();
            // GLFW copies the pixels during the call, so the image struct can be freed right
            // after.
            try (GLFWImage.Buffer images = GLFWImage.calloc(1)) {
                images.width(icon.getWidth());
                images.height(icon.getHeight());
                images.pixels(pixels);
                GLFW.glfwSetWindowIcon(window, images);
            }
        } catch (IOException exception) {
            System.err.println("Voxel Slop window icon could not be loaded; continuing without it: "
                    + exception.getMessage());
        }
    }

    private ItemType heldItem() {
        ItemStack stack = inventory.stackForHotbarSlot(inventory.hotbar().selectedSlot());
        return stack.isEmpty() ? ItemType.AIR : stack.item();
    }

    private ItemType equippedBowAmmo() {
        ItemStack stack = inventory.ammoStack();
        // Anything other than an arrow in the ammo slot counts as no ammo.
        return stack.item().isArrow() ? stack.item() : ItemType.AIR;
    }

    private float heldBlockBreakAnimation() {
        // Shown only while the left button is held on a selected block.
        return breakingBlockSelection.isEmpty() || !input.isMouseDown(0)
                ? 0.0F
                : blockBreakProgress;
    }

    private float heldBlockPlaceAnimation(float now) {
        if (lastBlockPlacedAt < 0.0) {
            return 0.0F;
        }
        // Fades from 1 to 0 over 0.20 s after a placement; 0.05 s in, it gives 0.75.
        return 1.0F - clamp((float) ((now - lastBlockPlacedAt) / 0.20), 0.0F, 1.0F);
    }

    private float heldSwordSwingAnimation(float now) {
        if (swordSwingStartedAt < 0.0) {
            return 0.0F;
        }
        // Rises from 0 to 1 over 0.42 s, then stays at 1; 0.21 s in, it gives 0.5.
        return clamp((float) ((now - swordSwingStartedAt) / 0.42), 0.0F, 1.0F);
    }

    private float heldEatSeconds(float now) {
        // -1 means not eating.
        return eatingSince < 0.0 ? -1.0F : (float) (now - eatingSince);
    }

    private float heldBowCharge(float now) {
        if (heldItem() != ItemType.BOW) {
            return 0.0F;
        }
        // The smoke value wins over the mouse state, but only while the bow is held.
        if (!Float.isNaN(smokeBowCharge)) {
            return clamp(smokeBowCharge, 0.0F, 1.0F);
        }
        if (bowChargeStartedAt < 0.0 || !input.isMouseDown(1)) {
            return 0.0F;
        }
        // Charge is full after holding the right button for 1 s.
        return clamp((float) ((now - bowChargeStartedAt) / 1.0), 0.0F, 1.0F);
    }

    private void requestFlyMode(boolean enabled) {
        // With an authenticated session, fly mode is only requested here and no local state
        // changes. A repeat request for the mode already pending is not sent again.
        if (hasAuthenticatedSession()) {
            if (pendingAuthoritativeFlyMode != null && pendingAuthoritativeFlyMode == enabled) {
                return;
            }
            pendingAuthoritativeFlyMode = enabled;
            sendGameAction(AuthProtocol.ActionKind.ADMIN_FLY,
                    AuthProtocol.InventoryArea.NONE,
                    -1,
                    enabled ? 8 : 0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0);
            return;
        }
        // Without a session the change applies at once, snapping to the ground when flying turns
        // off.
        applyFlyMode(enabled, true);
    }

    private void applyFlyMode(boolean enabled, boolean snapToGroundWhenDisabling) {
        // If already in the requested mode, nothing is reset and the title is left alone.
        if (camera.isFlyMode() == enabled) {
            return;
        }
        camera.setFlyMode(enabled);
        ladderMantleActive = false;
        clearFallTracking();
        clearBossWindState();
        if (enabled) {
            crouchViewOffset = 0.0F;
            camera.setViewYOffset(0.0F);
            grounded = false;
            verticalVelocity = 0.0F;
            jumpBufferedUntil = -1.0;
            groundedGraceUntil = -1.0;
            underwaterSeconds = 0.0F;
            drowningFadeAlpha = 0.0F;
        } else if (snapToGroundWhenDisabling) {
            // Landing puts the eye at walk height and gives 0.12 s of grounded grace.
            camera.position().y = world.walkEyeHeightAt(camera.position().x, camera.position().z);
            grounded = true;
            verticalVelocity = 0.0F;
            jumpBufferedUntil = -1.0;
            groundedGraceUntil = GLFW.glfwGetTime() + 0.12;
        } else {
            grounded = false;
            verticalVelocity = 0.0F;
            jumpBufferedUntil = -1.0;
            groundedGraceUntil = -1.0;
        }
        updateWindowTitle();
    }

    private void setFlyCommandEnabled(boolean enabled) {
        flyCommandEnabled = enabled;
        // The flag is set even when the mode change is only requested from the server.
        requestFlyMode(enabled);
        // Turning off clears the double-tap state, so an earlier tap cannot pair with the next
        // one.
        if (!enabled) {
            lastSpaceTapTime = -1.0;
            spacePressUsedForFlyToggle = false;
        }
    }

    private void resetPlayerCamera() {
        Spawn spawn = findSpawn();
        // findSpawn supplies only the yaw here. spawnPositionFor builds its own spawn and sets y.
        // The smoke yaw and pitch overrides apply only when smokeFrames > 0.
        Vector3f start = spawnPositionFor(world);
        float yawDegrees = smokeFrames > 0 && !Float.isNaN(smokeCameraYawDegrees)
                ? smokeCameraYawDegrees
                : spawn.yawDegrees();
        float pitchDegrees = smokeFrames > 0 && !Float.isNaN(smokeCameraPitchDegrees)
                ? smokeCameraPitchDegrees
                : -8.0F;
        camera = new Camera(start, yawDegrees, pitchDegrees);
        crouchViewOffset = 0.0F;
        camera.setViewYOffset(0.0F);
        grounded = true;
        verticalVelocity = 0.0F;
        ladderMantleActive = false;
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = GLFW.glfwGetTime() + 0.12;
        underwaterSeconds = 0.0F;
        drowningFadeAlpha = 0.0F;
        cameraUnderwater = false;
        breathUnderwater = false;
        authoritativeSurvival.reset();
        currentHp = 20;
        playerHunger.reset();
        eatingSince = -1.0;
        eatBitesConsumed = 0;
        damageFeedbackStartedAt = -1.0;
        damageFeedbackIntensity = 0.0F;
        clearBurning();
        clearBossWindState();
        clearFallTracking();
        // This is cleared directly rather than through setFlyCommandEnabled, so a reset sends no
        // fly request.
        flyCommandEnabled = false;
    }

    /**
     * The spawn is always the center of block (0, 0) facing yaw -90; y is left at 0 for
     * spawnPositionFor to fill.
     */
    private Spawn findSpawn() {
        return new Spawn(
                new Vector3f(ElroLia.blockCenterToWorld(0), 0.0F, ElroLia.blockCenterToWorld(0)),
                -90.0F);
    }

    private Vector3f spawnPositionFor(ElroLia targetWorld) {
        Spawn spawn = findSpawn();
        Vector3f start = spawn.position();
        // smokeSpawn is "x,z" in block coordinates and is read only in smoke runs. A malformed
        // value throws NumberFormatException, or ArrayIndexOutOfBoundsException when there is only
        // one part.
        if (smokeFrames > 0 && !smokeSpawn.isEmpty()) {
            String[] parts = smokeSpawn.split(",");
            start.x = ElroLia.blockCenterToWorld(Integer.parseInt(parts[0].trim()));
            start.z = ElroLia.blockCenterToWorld(Integer.parseInt(parts[1].trim()));
        }
        start.y = targetWorld.walkEyeHeightAt(start.x, start.z);
        return start;
    }

    private void updateFps(double now) {
        fpsFrameCount++;
        double elapsed = now - fpsWindowStartTime;
        if (elapsed >= 0.5) {
            // FPS is recomputed once at least 0.5 s has passed. For example, 31 frames over 0.52 s
            // gives 59.6, which rounds to 60. The result is never below 1.
            currentFps = Math.max(1, (int) Math.round(fpsFrameCount / elapsed));
            fpsFrameCount = 0;
            fpsWindowStartTime = now;
        }
    }

    private void updateStabilityProbeGameplay(double now) {
        // The probe acts only while playing, with a camera and a world present.
        if (!stabilityProbe || gameState != GameState.PLAYING || camera == null || world == null) {
            return;
        }

        // Probe positions are overwritten every frame, so fly mode is forced on and the fall state
        // is cleared below.
        if (!camera.isFlyMode()) {
            setFlyCommandEnabled(true);
        }

        StabilityProbeTarget target = stabilityProbeTarget(renderedFrames);
        camera.position().set(target.worldX(), target.worldY(), target.worldZ());
        camera.setRotation(target.yawDegrees(), target.pitchDegrees());
        camera.setViewYOffset(0.0F);
        crouchViewOffset = 0.0F;
        grounded = false;
        verticalVelocity = 0.0F;
        ladderMantleActive = false;
        clearFallTracking();

        // One block is broken every 18 frames. In a smoke run, breaking stops 360 frames before
        // the end: with smokeFrames = 1000, no break happens from frame 640 on.
        if (renderedFrames % 18 == 0 && (smokeFrames <= 0 || renderedFrames < smokeFrames - 360)) {
            breakStabilityProbeBlockNear(ElroLia.worldToBlock(target.worldX()), ElroLia.worldToBlock(target.worldZ()), now);
        }

        // An arrow fires every 31 frames. 31 and 18 share no factor, so an arrow and a block break
        // land on the same frame only once every 558 frames.
        if (renderedFrames % 31 == 0) {
            projectileManager.spawnArrow(camera.viewPosition(originScratch), camera.forward(directionScratch), 1.0F, ItemType.ARROW, now);
        }

        // Row bombs fire at frames 120, 360, 600 and so on. They stop 720 frames before a smoke
        // run ends; when smokeFrames <= 0, neither cutoff applies.
        if (renderedFrames % 240 == 120 && (smokeFrames <= 0 || renderedFrames < smokeFrames - 720)) {
            spawnStabilityProbeRowBombNear(ElroLia.worldToBlock(target.worldX()), ElroLia.worldToBlock(target.worldZ()), now);
        }

        // The crater explosion fires once, after the warmup frames. resetStabilityProbeMetrics
        // clears the flag, so a reset arms it again.
        if (!stabilityProbeBossExplosionStarted && renderedFrames >= stabilityProbeWarmupFrames) {
            stabilityProbeBossExplosionStarted = true;
            int craterX = 0;
            int craterZ = -300;
            float craterGroundY = ElroLia.blockTopToWorld(world.heightAtIndex(craterX, craterZ));
            terrainExplosionJobs.add(world.beginTerrainExplosion(
                    ElroLia.blockCenterToWorld(craterX),
                    craterGroundY + 7.82F,
                    ElroLia.blockCenterToWorld(craterZ),
                    34.0F,
                    true));
        }
    }

    private StabilityProbeTarget stabilityProbeTarget(int frame) {
        if ("water".equals(stabilityProbeMode)) {
            return stabilityProbeWaterTarget(frame);
        }
        // Each 900-frame cycle has three legs. Frames 0-305 sweep x from 0 to 900 while z swings
        // ±120. Frames 306-593 sweep z from -650 to 650 near x = -300. Frames 594-899 circle
        // radius 170 around block (0, -300), where the crater explosion is placed.
        int cycleFrame = Math.floorMod(frame, 900);
        float t = cycleFrame / 900.0F;
        int blockX;
        int blockZ;
        float yawDegrees;

        if (t < 0.34F) {
            float p = t / 0.34F;
            blockX = Math.round(lerp(0.0F, 900.0F, p));
            blockZ = Math.round((float) Math.sin(p * Math.PI * 5.0) * 120.0F);
            yawDegrees = 0.0F;
        } else if (t < 0.66F) {
            float p = (t - 0.34F) / 0.32F;
            blockX = -300 + Math.round((float) Math.sin(p * Math.PI * 8.0) * 34.0F);
            blockZ = Math.round(lerp(-650.0F, 650.0F, p));
            yawDegrees = 90.0F;
        } else {
            float p = (t - 0.66F) / 0.34F;
            float angle = p * (float) Math.PI * 2.0F;
            blockX = Math.round((float) Math.cos(angle) * 170.0F);
            blockZ = -300 + Math.round((float) Math.sin(angle) * 170.0F);
            // Yaw is the circle angle plus a quarter turn, so at the start of this leg (angle 0)
            // it is 90 degrees.
            yawDegrees = (float) Math.toDegrees(angle + Math.PI * 0.5);
        }

        float worldX = ElroLia.blockCenterToWorld(blockX);
        float worldZ = ElroLia.blockCenterToWorld(blockZ);
        // The camera flies 36 above the walk eye height, pitched 18 degrees down.
        float worldY = world.walkEyeHeightAt(worldX, worldZ) + 36.0F;
        return new StabilityProbeTarget(worldX, worldY, worldZ, yawDegrees, -18.0F);
    }

    private StabilityProbeTarget stabilityProbeWaterTarget(int frame) {
        // Water mode sweeps z from -900 to 900 over a 1200-frame cycle. Meanwhile x weaves ±42
        // around -300 through four sine periods, and yaw swings between 72 and 108 degrees with
        // it.
        int cycleFrame = Math.floorMod(frame, 1200);
        float t = cycleFrame / 1200.0F;
        float wave = (float) Math.sin(t * Math.PI * 8.0);
        int blockX = -300 + Math.round(wave * 42.0F);
        int blockZ = Math.round(lerp(-900.0F, 900.0F, t));
        float worldX = ElroLia.blockCenterToWorld(blockX);
        float worldZ = ElroLia.blockCenterToWorld(blockZ);
        // Where the column has surface water, the height follows the water surface; otherwise it
        // uses the walk eye height. The camera then sits 28 above that.
        float waterAwareY = world.hasSurfaceWater(blockX, blockZ) ? world.waterSurfaceYAt(blockX, blockZ) : world.walkEyeHeightAt(worldX, worldZ);
        float yawDegrees = 90.0F + wave * 18.0F;
        return new StabilityProbeTarget(worldX, waterAwareY + 28.0F, worldZ, yawDegrees, -22.0F);
    }

    private void spawnStabilityProbeRowBombNear(int centerX, int centerZ, double now) {
        for (int attempt = 0; attempt < 12; attempt++) {
            // Candidate columns lie within ±12 blocks of the center, and the frame count shifts
            // the pattern between calls. Only the first column with a solid top out of 12 tries
            // gets a bomb; if none is solid, nothing spawns.
            int x = centerX + ((attempt * 5 + renderedFrames / 2) % 25) - 12;
            int z = centerZ + ((attempt * 7 + renderedFrames / 5) % 25) - 12;
            int y = world.highestSolidYAt(x, z);
            ElroLia.Block targetBlock = world.blockAt(x, y, z);
            if (targetBlock.isSolid()) {
                // The bomb starts 12 blocks toward -x and 8 blocks above the top of the target, so
                // it comes in at a slant.
                Vector3f origin = new Vector3f(
                        ElroLia.blockCenterToWorld(x - 12),
                        ElroLia.blockTopToWorld(y + 8),
                        ElroLia.blockCenterToWorld(z));
                Vector3f impactTarget = new Vector3f(
                        ElroLia.blockCenterToWorld(x),
                        ElroLia.blockCenterToWorld(y),
                        ElroLia.blockCenterToWorld(z));
                projectileManager.spawnRowBomb(origin, impactTarget, now);
                return;
            }
        }
    }

    private void breakStabilityProbeBlockNear(int centerX, int centerZ, double now) {
        for (int attempt = 0; attempt < 18; attempt++) {
            // Tries up to 18 columns within ±10 blocks. Non-solid tops and obsidian are skipped,
            // and a take that returns AIR moves on to the next try. At most one block breaks per
            // call.
            int x = centerX + ((attempt * 7 + renderedFrames) % 21) - 10;
            int z = centerZ + ((attempt * 11 + renderedFrames / 3) % 21) - 10;
            int y = world.heightAtIndex(x, z);
            ElroLia.Block block = world.blockAt(x, y, z);
            if (!block.isSolid() || block == ElroLia.Block.OBSIDIAN) {
                continue;
            }
            ElroLia.Block removed = world.takeBlock(x, y, z);
            if (removed != ElroLia.Block.AIR) {
                addRemovedBlockMask(x, y, z, now);
                addBrokenBlockNeighborPatches(x, y, z, now);
                droppedItems.spawnFromBrokenBlock(removed, x, y, z, now);
                // Leaf decay is queued only when the removed block is wood.
                if (removed.isWood()) {
                    world.queueLeafDecayAround(x, y, z, now);
                }
                queueChunkRebuildRegion(x, z, x, z);
                waterFlowScheduler.enqueueIfNeeded(world, x, y, z, now);
                return;
            }
        }
    }

    /**
     * Besides the counters, this clears the failure and arms the crater explosion again.
     */
    private void resetStabilityProbeMetrics() {
        stabilityProbeMeasuredFrames = 0;
        stabilityProbeSlowFrames = 0;
        stabilityProbeCpuSlowFrames = 0;
        stabilityProbeGameWorkSlowFrames = 0;
        stabilityProbeWorstFrameMs = 0.0;
        stabilityProbeWorstCpuFrameMs = 0.0;
        stabilityProbeWorstGameWorkFrameMs = 0.0;
        stabilityProbeTotalFrameMs = 0.0;
        stabilityProbeTotalCpuFrameMs = 0.0;
        stabilityProbeTotalGameWorkFrameMs = 0.0;
        Arrays.fill(stabilityProbeFrameMsHistogram, 0);
        Arrays.fill(stabilityProbeCpuFrameMsHistogram, 0);
        Arrays.fill(stabilityProbeGameWorkFrameMsHistogram, 0);
        stabilityProbeWorstFrameSummary = "none";
        stabilityProbeWorstCpuFrameSummary = "none";
        stabilityProbeWorstGameWorkFrameSummary = "none";
        stabilityProbeLastSlowFrameSummary = "none";
        stabilityProbeLastCpuSlowFrameSummary = "none";
        stabilityProbeLastGameWorkSlowFrameSummary = "none";
        stabilityProbeFailure = null;
        stabilityProbeBossExplosionStarted = false;
    }
}
