package com.elrolia.engine;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class VoxelGame {
    private static final double WIZARD_INTRO_SPAWN_DELAY_SECONDS = 0.75;
    private static final double WIZARD_INTRO_RED_LINE_DELAY_SECONDS = 5.35;
    private static final double WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS = 8.9;
    private static final double WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS = 10.95;
    private static final double WIZARD_INTRO_FADE_OUT_DELAY_SECONDS = 14.4;

    private final Input input = new Input();
    private final CommandConsole commandConsole = new CommandConsole();
    private final Matrix4f projection = new Matrix4f();
    private final boolean smokeSkipIntro = Boolean.getBoolean("elrolia.smokeSkipIntro");
    private final int smokeEatAtFrame = Integer.getInteger("elrolia.smokeEatAtFrame", -1);
    private final boolean stabilityProbe = Boolean.getBoolean("elrolia.stabilityProbe");
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;
    private int renderedFrames;
    private Camera camera;
    private ElroLia world;
    private ChunkManager chunkManager;
    private Inventory inventory = new Inventory(9);
    private AerialLifeLayer aerialLifeLayer;
    private PigRenderer pigRenderer;
    private ProjectileRenderer projectileRenderer;
    private CommandOverlay commandOverlay;
    private double splashStartedAt = -1.0;
    private final Camera splashCamera = new Camera(new Vector3f(-9.0f, 2.8f, 0.0f), 0.0f, 0.0f);
    private final Vector3f splashPigPosition = new Vector3f();
    private final Vector3f splashArrowPosition = new Vector3f();
    private final Vector3f splashArrowDirection = new Vector3f(0.0f, 0.0f, 1.0f);
    private final CraterBossManager craterBossManager = new CraterBossManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private boolean inventoryOpen;
    private final PlayerHunger playerHunger = new PlayerHunger();
    private int currentHp = 20;
    private double damageFeedbackStartedAt = -1.0;
    private float damageFeedbackIntensity;
    private double burningUntilSeconds = -1.0;
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private double eatingSince = -1.0;
    private int eatBitesConsumed;
    private boolean bossReminderShown;
    private double bossReminderStartedAt = -1.0;
    private boolean wizardIntroRequestedForWorld;
    private boolean wizardIntroActive;
    private double wizardIntroStartedAt = -1.0;
    private boolean wizardIntroSkyEventStarted;
    private boolean smokeVisibleChunkWarmupPending;
    private boolean craterFirewallLocked = true;
    private double craterFirewallMessageStartedAt = -1.0;
    private double craterFirewallDroppedAt = -1.0;
    private double craterFirewallRevealAt = Double.POSITIVE_INFINITY;

    private void finishSmokeVisibleChunkWarmupWhenReady(double now) {
        if (!smokeVisibleChunkWarmupPending || chunkManager == null) {
            return;
        }
        int ready = chunkManager.renderableChunkCountForDiagnostics();
        int target = chunkManager.maxRenderableChunkCountForDiagnostics();
        // This check runs every frame and returns until the ready count reaches the target.
        if (ready < target) {
            return;
        }
        // The frame counter is reset here, so frame-based smoke triggers such as smokeEatAtFrame
        // count from the moment every visible chunk is renderable.
        smokeVisibleChunkWarmupPending = false;
        renderedFrames = 0;
        System.out.println("[smoke] visible chunks ready: " + ready + "/" + target + "; starting frame clock");
        // The intro waits for the chunk warmup and is suppressed by both the skip-intro property
        // and the stability probe.
        if (wizardIntroRequestedForWorld && !smokeSkipIntro && !stabilityProbe) {
            beginWizardIntro(now);
        }
    }

    /**
     * The intro stops counting as active at 14.4 s elapsed, even before updateWizardIntro clears
     * the flag.
     */
    private boolean isWizardIntroActive(double now) {
        return wizardIntroActive
            && wizardIntroStartedAt >= 0.0
            && now - wizardIntroStartedAt < WIZARD_INTRO_FADE_OUT_DELAY_SECONDS;
    }

    private void updateWizardIntro(double now) {
        if (!wizardIntroActive || wizardIntroStartedAt < 0.0) {
            return;
        }
        double elapsed = now - wizardIntroStartedAt;
        if (elapsed < WIZARD_INTRO_FADE_OUT_DELAY_SECONDS) {
            return;
        }
        wizardIntroActive = false;
        wizardIntroRequestedForWorld = false;
        // This flag keeps the spawn event and the reveal schedule from running a second time.
        if (!wizardIntroSkyEventStarted) {
            aerialLifeLayer.startSpawnEvent(camera, now);
            // Schedules the crater firewall reveal roughly eight seconds after the sky spawn event
            // starts. Until then the reveal time stays at positive infinity.
            craterFirewallRevealAt = now + 4.9999998092651365 + 3.0;
            wizardIntroSkyEventStarted = true;
        }
    }

    /**
     * Single-player always plays the intro. Multiplayer plays it only when the server requests it.
     */
    static boolean shouldStartWizardIntroForWorld(boolean multiplayer, boolean serverRequestsIntro) {
        return !multiplayer || serverRequestsIntro;
    }

    // Skips the intro forward to the start of its next stage.
    private void advanceWizardIntro(double now) {
        if (!wizardIntroActive || wizardIntroStartedAt < 0.0) {
            return;
        }
        double elapsed = now - wizardIntroStartedAt;
        double nextElapsed;
        if (elapsed < WIZARD_INTRO_SPAWN_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_SPAWN_DELAY_SECONDS;
        } else if (elapsed < WIZARD_INTRO_RED_LINE_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_RED_LINE_DELAY_SECONDS;
        } else if (elapsed < WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS;
        } else if (elapsed < WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS;
        } else {
            nextElapsed = WIZARD_INTRO_FADE_OUT_DELAY_SECONDS;
        }
        // Rewinds the start time so the elapsed time lands exactly on the next stage boundary. For
        // example, a skip at 6.0 s elapsed moves the start so elapsed reads 8.9 s.
        wizardIntroStartedAt = now - nextElapsed;
        // Called right away so that a skip from the last stage, which jumps to 14.4 s, ends the
        // intro and starts the sky event in the same frame.
        updateWizardIntro(now);
    }

    // Shows the boss reminder once, when the player first travels far enough west.
    private void updateBossReminder(double now) {
        if (bossReminderShown || craterBossManager.isDefeated()) {
            return;
        }
        // The reminder triggers once the camera's block x reaches -550 or below.
        if (ElroLia.worldToBlock(camera.position().x) > -550) {
            return;
        }
        bossReminderShown = true;
        bossReminderStartedAt = now;
    }

    private void renderWizardIntroDialogue(double now) {
        if (!isWizardIntroActive(now)) {
            return;
        }
        double elapsed = now - wizardIntroStartedAt;
        // The dialogue windows are 0.75–5.1 s, 5.35–8.65 s and 8.9–10.95 s. No line shows in the
        // gaps. The float argument is the number of seconds since the current line appeared.
        if (elapsed >= WIZARD_INTRO_SPAWN_DELAY_SECONDS && elapsed <= 5.1) {
            commandOverlay.renderWizardIntroDialogue(
                "BLUE WIZARD",
                "Oh wow that spell actually worked.",
                "Should we delete it?",
                true,
                (float) (elapsed - WIZARD_INTRO_SPAWN_DELAY_SECONDS),
                framebufferWidth,
                framebufferHeight);
        } else if (elapsed >= WIZARD_INTRO_RED_LINE_DELAY_SECONDS && elapsed <= 8.65) {
            commandOverlay.renderWizardIntroDialogue(
                "RED WIZARD",
                "Lmao, let's spawn in some monsters",
                "",
                false,
                (float) (elapsed - WIZARD_INTRO_RED_LINE_DELAY_SECONDS),
                framebufferWidth,
                framebufferHeight);
        } else if (elapsed >= WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS && elapsed <= WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS) {
            commandOverlay.renderWizardIntroDialogue(
                "BLUE WIZARD",
                "Lmao, okay",
                "",
                true,
                (float) (elapsed - WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS),
                framebufferWidth,
                framebufferHeight);
        }
    }

    private void renderCraterFirewallMessage(double now) {
        String message = null;
        if (craterFirewallLocked
                && camera != null
                && !inventoryOpen
                && !commandConsole.isOpen()
                && !isWizardIntroActive(now)
                && craterFirewallHasStarted(now)
                && CraterFirewall.nearOuterWall(camera.position(), 16.0f)) {
            message = "A magical force is preventing you from entering";
        } else if (craterFirewallDroppedAt >= 0.0 && now - craterFirewallDroppedAt <= 2.6) {
            message = "THE FIREWALL FALLS";
        }
        if (message == null) {
            craterFirewallMessageStartedAt = -1.0;
            return;
        }
        // The timer starts on the first frame a message shows and is cleared when none shows, so
        // each reappearance animates from zero. Switching straight from one message to the other
        // keeps the same start time.
        if (craterFirewallMessageStartedAt < 0.0) {
            craterFirewallMessageStartedAt = now;
        }
        commandOverlay.renderCartoonyCenterMessage(
            message,
            (float) (now - craterFirewallMessageStartedAt),
            framebufferWidth,
            framebufferHeight);
    }

    private void updateHunger(double deltaSeconds, double now) {
        // A positive delta heals, capped at 20. A negative delta is routed through damagePlayer.
        int hungerHpDelta = playerHunger.update(deltaSeconds, currentHp, 20, camera.isFlyMode());
        if (hungerHpDelta > 0) {
            currentHp = Math.min(20, currentHp + hungerHpDelta);
        } else if (hungerHpDelta < 0) {
            damagePlayer(-hungerHpDelta);
        }
    }

    private boolean updateEating(double now) {
        if (camera.isFlyMode()) {
            eatingSince = -1.0;
            eatBitesConsumed = 0;
            return false;
        }
        // Since && binds tighter than ||, either the smoke frame trigger or the mouse condition
        // counts as holding. The mouse condition is a captured mouse with right held and left not
        // held.
        boolean inputHeld = smokeEatAtFrame >= 0 && renderedFrames >= smokeEatAtFrame
            || input.isMouseCaptured() && input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_RIGHT) && !input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        if (!inputHeld || !heldItem().isCookedMeat() || playerHunger.isFull() || aimingAtEatBlocker()) {
            eatingSince = -1.0;
            eatBitesConsumed = 0;
            return false;
        }
        // The first held frame only starts the timer. For example, holding for 3.3 s makes 2 bites
        // due.
        if (eatingSince < 0.0) {
            eatingSince = now;
            eatBitesConsumed = 0;
            return true;
        }
        // One bite every 1.6 seconds of holding.
        int bitesDue = (int) ((now - eatingSince) / 1.6);
        // This loop catches up on several bites after a long frame. It stops at the first failed
        // bite and retries that bite next frame.
        while (eatBitesConsumed < bitesDue && tryEatHeldCookedMeat(now)) {
            eatBitesConsumed++;
        }
        return true;
    }

    private boolean aimingAtEatBlocker() {
        if (currentBlockSelection.isEmpty()) {
            return false;
        }
        ElroLia.Block target = world.blockAt(
            currentBlockSelection.x(),
            currentBlockSelection.y(),
            currentBlockSelection.z()
        );
        return target == ElroLia.Block.CHEST
            || target == ElroLia.Block.CAMPFIRE
            || target == ElroLia.Block.WORKBENCH;
    }

    private boolean tryEatHeldCookedMeat(double now) {
        if (camera.isFlyMode() || !heldItem().isCookedMeat() || playerHunger.isFull()) {
            return false;
        }
        // With a session, the request goes to the server and counts as a bite locally. The
        // inventory and hunger are left unchanged here.
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.EAT_HELD);
            return true;
        }
        int slot = inventory.hotbar().selectedSlot();
        if (!inventory.removeFromHotbarSlot(slot, 1)) {
            return false;
        }
        playerHunger.eat(4, now);
        return true;
    }

    private void damagePlayer(int amount) {
        if (amount <= 0) {
            return;
        }
        // With an authenticated session, damage is left to the server.
        if (hasAuthenticatedSession()) {
            return;
        }
        // HP never drops below 0. Feedback is triggered after the respawn, so the flash still
        // plays on death.
        currentHp = Math.max(0, currentHp - amount);
        if (currentHp == 0) {
            respawnAfterDeath();
        }
        triggerDamageFeedback(amount);
    }

    private void respawnAfterDeath() {
        double now = GLFW.glfwGetTime();
        craterBossManager.reset(now);
        projectileManager.clear();
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
        resetPlayerCamera();
        updateChunksIfNeeded();
        updateWindowTitle();
    }

    private void triggerDamageFeedback(int amount) {
        damageFeedbackStartedAt = GLFW.glfwGetTime();
        // The amount is divided by 6 and clamped to 0.55–1.0. Damage of 1 to 3 gives 0.55, 4 gives
        // about 0.67, and 6 or more gives 1.0.
        damageFeedbackIntensity = clamp(amount / 6.0f, 0.55f, 1.0f);
    }

    private float damageFlashAlpha(double now) {
        if (damageFeedbackStartedAt < 0.0) {
            return 0.0f;
        }
        // The flash lasts 0.48 s and fades quadratically. At 0.24 s it is a quarter of the
        // starting intensity.
        float progress = (float) ((now - damageFeedbackStartedAt) / 0.48);
        if (progress >= 1.0f) {
            return 0.0f;
        }
        float fade = 1.0f - progress;
        return damageFeedbackIntensity * fade * fade;
    }

    private boolean isBurning(double now) {
        // The end instant still counts as burning. The initial -1 reads as not burning for any
        // non-negative time.
        return burningUntilSeconds >= now;
    }

    private float burningPulse(double now) {
        if (!isBurning(now)) {
            return 0.0f;
        }
        float primary = (float) Math.sin(now * 15.0) * 0.5f + 0.5f;
        float secondary = (float) Math.sin(now * 27.0 + 1.4) * 0.5f + 0.5f;
        // The two sines run at different rates. The weighted sum spans 0.25–1.0 before the clamp.
        return clamp(0.25f + primary * 0.55f + secondary * 0.20f, 0.0f, 1.0f);
    }

    private boolean tryMoveVertically(float deltaY) {
        float remaining = deltaY;
        while (Math.abs(remaining) > 0.0001f) {
            // Movement happens in steps of at most 0.12 so clearance is checked along the path. On
            // a blocked step the camera stays at the last clear position and the method returns
            // false.
            float step = Math.min(0.12f, Math.abs(remaining));
            if (remaining < 0.0f) {
                step = -step;
            }
            float targetY = camera.position().y + step;
            if (!hasAirborneBodyClearance(camera.position().x, targetY, camera.position().z)) {
                return false;
            }
            camera.position().y = targetY;
            remaining -= step;
        }
        return true;
    }

    private void renderSplash(DayNightCycle.State skyState) {
        SplashTimeline.Frame frame = SplashTimeline.sample(GLFW.glfwGetTime() - splashStartedAt);
        commandOverlay.renderSplashBackdrop(frame, framebufferWidth, framebufferHeight);

        splashPigPosition.set(0.0f, -1.45f + frame.pigLift() * 4.0f, frame.pigHorizontal() * 4.8f);
        pigRenderer.renderDisplayPig(
            splashPigPosition,
            0.0f,
            1L,
            frame.pigHitFlash(),
            splashCamera,
            projection,
            skyState,
            frame.pigStrideTime()
        );

        if (frame.arrowVisible()) {
            splashArrowPosition.set(0.0f, -0.5500001f + frame.arrowHeight(), frame.arrowHorizontal() * 4.8f);
            projectileRenderer.renderDisplayArrow(
                splashArrowPosition,
                splashArrowDirection,
                false,
                splashCamera,
                projection,
                skyState
            );
        }

        commandOverlay.renderSplashForeground(frame, framebufferWidth, framebufferHeight);
        // The black overlay draws only when the scene alpha is below 0.999.
        if (frame.sceneAlpha() < 0.999f) {
            commandOverlay.renderBlackFade(1.0f - frame.sceneAlpha(), framebufferWidth, framebufferHeight);
        }
    }
}
