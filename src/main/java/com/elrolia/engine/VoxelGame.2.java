package com.elrolia.engine;

import com.elrolia.client.ClientSession;
import com.elrolia.client.ServerEndpoint;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.FireflyManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.entity.SmokePuff;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.ElroLia;
import com.elrolia.world.WorldSave;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class VoxelGame {
    /**
     * The number of background operations allowed per frame. It can be changed with a system
     * property and defaults to 256.
     */
    private static final int BACKGROUND_WORK_OPERATIONS_PER_FRAME = Integer.getInteger(
            "elrolia.backgroundWork.operationsPerFrame",
            256);
    /**
     * Read in milliseconds and stored in nanoseconds. If the first property is unset, the older
     * terrain-explosion property is used, and then 4 ms. For example, 4 ms becomes 4 * 1_000_000 =
     * 4,000,000 ns.
     */
    private static final long BACKGROUND_WORK_FRAME_BUDGET_NANOS =
            Long.getLong(
                    "elrolia.backgroundWork.frameBudgetMs",
                    Long.getLong("elrolia.terrainExplosion.frameBudgetMs", 4L)) * 1_000_000L;
    // --- input + window ---
    private final Input input = new Input();
    /**
     * True only when the property is set to "true", ignoring case; absent or any other value means
     * false.
     */
    private final boolean autoStartWorld = Boolean.getBoolean("elrolia.autoStartWorld");
    private final String clientHost = clientHost();
    private final int clientPort = clientPort();
    private final ClientTransport clientTransport = configuredClientTransport();
    private long window;
    /**
     * Matches the 1280x720 size passed to glfwCreateWindow until the first framebuffer size is
     * read.
     */
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;
    // --- render layers ---
    private ShaderProgram shader;
    private ShaderProgram waterShader;
    private ShaderProgram glassShader;
    private WaterPlacementPreviewRenderer waterPlacementPreviewRenderer;
    private StarLayer starLayer;
    private SkyLayer skyLayer;
    private CloudLayer cloudLayer;
    private AerialLifeLayer aerialLifeLayer;
    private BlockSelectionRenderer blockSelectionRenderer;
    private HeldBlockRenderer heldBlockRenderer;
    private DroppedItemRenderer droppedItemRenderer;
    private PigRenderer pigRenderer;
    private ChickenRenderer chickenRenderer;
    private CraterFireRenderer craterFireRenderer;
    private CraterBossRenderer craterBossRenderer;
    private CraterFirewallRenderer craterFirewallRenderer;
    private WizardIntroRenderer wizardIntroRenderer;

    /**
     * TLS_SRV selects the login screen's TLS_SRV address mode; every other value maps to DIRECT.
     */
    enum ClientTransport {
        DIRECT,
        TLS_SRV
    }

    private record RemovedBlockMask(int x, int y, int z, double createdAtSeconds) {
    }

    private record ChatLine(long messageId, String displayText, double receivedAtSeconds, boolean historical) {
    }
    private ProjectileRenderer projectileRenderer;
    private RemotePlayerRenderer remotePlayerRenderer;
    private PlacedBlockRenderer placedBlockRenderer;
    private ChestRenderer chestRenderer;
    private MagicWallRenderer magicWallRenderer;
    private CommandOverlay commandOverlay;
    /**
     * Built while fields are being initialised, so clientHost, clientPort and clientTransport must
     * stay declared above it. Field initialisers run in source order, and a later declaration
     * would still be null or 0 here.
     */
    private final LoginScreenController loginScreen = new LoginScreenController(
            new ServerEndpoint(clientHost, clientPort),
            clientTransport == ClientTransport.TLS_SRV
                    ? LoginScreenController.ServerAddressMode.TLS_SRV
                    : LoginScreenController.ServerAddressMode.DIRECT);
    private CompletableFuture<ClientSession> loginAttempt;
    private ClientSession clientSession;
    private final RemotePlayerTracker remotePlayers = new RemotePlayerTracker();
    private final LocalPlayerPoseReconciler localPlayerPoses =
            new LocalPlayerPoseReconciler();
    private final ArrayList<SmokePuff> instanceTransitionSmokePuffs = new ArrayList<>();
    private final Set<Long> instanceHiddenRemotePlayers = new HashSet<>();
    private List<AuthProtocol.InstanceBlockState> cachedInstanceTerrain = List.of();
    /**
     * Starts at -1, below any non-negative revision.
     */
    private long cachedInstanceTerrainRevision = -1L;
    /**
     * Boxed so it can be null before any value has been assigned.
     */
    private Boolean authoritativeBossInstanceActive;
    private final Map<BlockCell, AuthProtocol.BlockEdit> authoritativeWorldEdits =
            new HashMap<>();
    private final ArrayDeque<ChatLine> chatLines = new ArrayDeque<>();
    private final Set<Long> seenChatMessageIds = new HashSet<>();
    private long authoritativeWorldRevision;
    private long authoritativeInventoryRevision;
    private AuthProtocol.GameStateSnapshot latestGameState;
    private long latestGameStateRevision = -1L;
    private long latestGameStateServerTick = -1L;
    private final ArrayDeque<PendingGameAction> pendingGameActions = new ArrayDeque<>();
    private long inFlightGameActionRequestId;
    private boolean gameActionAwaitingFreshSnapshot;
    private double authoritativeWorldTimeAnchor;
    private double authoritativeClockReceivedAt = -1.0;
    private AuthProtocol.WeatherType authoritativeWeather = AuthProtocol.WeatherType.CLEAR;
    /**
     * -1.0 lies before any GLFW timestamp, because glfwGetTime counts up from 0 at initialisation.
     * The other -1.0 time fields use the same convention.
     */
    private double lastPoseSentAt = -1.0;
    private long lastPoseCorrectionSequence = -1L;
    private double lastNetworkKeepaliveAt = -1.0;
    private String networkNotice = "";
    private double networkNoticeStartedAt = -1.0;
    private double splashStartedAt = -1.0;
    private final Camera splashCamera = new Camera(new Vector3f(-9.0f, 2.8f, 0.0f), 0.0f, 0.0f);
    private final Vector3f splashPigPosition = new Vector3f();
    private final Vector3f splashArrowPosition = new Vector3f();
    private final Vector3f splashArrowDirection = new Vector3f(0.0f, 0.0f, 1.0f);
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final FireflyManager fireflyManager = new FireflyManager();
    private FireflyRenderer fireflyRenderer;
    private FireflyBurstRenderer fireflyBurstRenderer;
    private SmokePuffRenderer smokePuffRenderer;
    private final ChickenManager chickenManager = new ChickenManager();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private final CraterBossManager craterBossManager = new CraterBossManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private boolean glReady;
    private boolean mouseCapturedBeforeCommand;
    private boolean inventoryOpen;
    private boolean mouseCapturedBeforeInventory;
    private int openChestX;
    private int openChestY;
    private int openChestZ;
    private double chestOpenedAt = -1.0;
    private int pendingChestOpenX;
    private int pendingChestOpenY;
    private int pendingChestOpenZ;
    private double pendingChestOpenStartedAt = -1.0;
    private double lastSpaceTapTime = -1.0;
    private double jumpBufferedUntil = -1.0;
    private double groundedGraceUntil = -1.0;
    private boolean spacePressUsedForFlyToggle;
    private boolean flyCommandEnabled;
    /**
     * Boxed so it can be null when no fly mode is pending.
     */
    private Boolean pendingAuthoritativeFlyMode;
    private double fpsWindowStartTime;
    private int fpsFrameCount;
    /**
     * The initial value shown until the first frame-rate window completes.
     */
    private int currentFps = 60;
    private final FrameProfiler frameProfiler = new FrameProfiler();
    private final Vector3f movementScratch = new Vector3f();
    private final Vector3f waterPushScratch = new Vector3f();
    private final float[] waterFlowScratch = new float[2];
    private final Vector3f originScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    /**
     * Two separate scratch hits, so a ladder test does not overwrite the block-selection result.
     */
    private final RayBoxHit blockSelectionHitScratch = new RayBoxHit();
    private final RayBoxHit ladderCandidateHitScratch = new RayBoxHit();
    private float rayClipMinScratch;
    private float rayClipMaxScratch;
    private int rayClipNormalXScratch;
    private int rayClipNormalYScratch;
    private int rayClipNormalZScratch;
    private boolean rayClipUpdatedNormalScratch;
    private final ChunkRebuildAccumulator chunkRebuilds = new ChunkRebuildAccumulator();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private final PlayerHunger playerHunger = new PlayerHunger();
    private final AuthoritativeSurvivalState authoritativeSurvival = new AuthoritativeSurvivalState();
    private final FrameWorkBudget backgroundWorkBudget = new FrameWorkBudget(
            BACKGROUND_WORK_OPERATIONS_PER_FRAME,
            BACKGROUND_WORK_FRAME_BUDGET_NANOS);
    /**
     * Bound once and kept in a field, so every use passes the same consumer instance.
     */
    private final ElroLia.WaterSeedConsumer terrainExplosionWaterSeedConsumer =
            this::enqueueTerrainExplosionWaterSeed;
    private float underwaterSeconds;
    private float drowningFadeAlpha;
    private boolean cameraUnderwater;
    private boolean breathUnderwater;
    private int currentHp = 20;
    /**
     * NaN makes every ordered comparison false until a real height is stored.
     */
    private float fallStartEyeY = Float.NaN;
    private float crouchViewOffset;
    private double damageFeedbackStartedAt = -1.0;
    private float damageFeedbackIntensity;
    private double burningUntilSeconds = -1.0;
    private double nextBurnDamageAtSeconds = -1.0;
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private BlockSelection breakingBlockSelection = BlockSelection.empty();
    private final ArrayList<PlacedBlockRenderer.BlockPreview> placedBlockPreviews =
            new ArrayList<>();
    private final WaterPlacementPreviewTracker waterPlacementPreviews =
            new WaterPlacementPreviewTracker();
    private List<ElroLia.BlockPosition> renderedWaterPlacementPreviewCells = List.of();
    private final ArrayList<RemovedBlockMask> removedBlockMasks = new ArrayList<>();
    private final ArrayList<ElroLia.TerrainExplosionJob> terrainExplosionJobs =
            new ArrayList<>();
    private double blockBreakStartedAt = -1.0;
    private double lastBlockPlacedAt = -1.0;
    private double swordSwingStartedAt = -1.0;
    private boolean swordSwingHitApplied;
    private double eatingSince = -1.0;
    private int eatBitesConsumed;
    private double bowChargeStartedAt = -1.0;
    private double lastBowShotAt = -1.0;
    private float blockBreakProgress;
    private GameState gameState = GameState.SPLASH;
    private int startScreenSelection;
    private boolean loadWorldAvailable;
    private ElroLia titlePreloadWorld;
    private ChunkManager titlePreloadChunkManager;
    private Vector3f titlePreloadSpawnPosition;
    private long titlePreloadSeed;
    private boolean titlePreloadStarted;
    private boolean titlePreloadLoadExisting;
    private boolean bossReminderShown;
    private double bossReminderStartedAt = -1.0;
    private boolean wizardIntroLoginDecisionConsumed;
    private boolean wizardIntroRequestedForWorld;
    private boolean wizardIntroActive;
    private double wizardIntroStartedAt = -1.0;
    private boolean wizardIntroSkyEventStarted;
    private boolean smokeVisibleChunkWarmupPending;
    private boolean craterFirewallLocked = true;
    private double craterFirewallMessageStartedAt = -1.0;
    private double craterFirewallDroppedAt = -1.0;
    /**
     * Positive infinity keeps any finite time below it until a reveal time is assigned.
     */
    private double craterFirewallRevealAt = Double.POSITIVE_INFINITY;

    private enum GameState {
        SPLASH,
        LOGIN,
        START_SCREEN,
        PLAYING
    }

    private enum CraftingMode {
        PERSONAL,
        WORKBENCH
    }
    private record Point(float x, float y) {
    }

    private record Rect(float x, float y, float width, float height) {
        /**
         * Edges are inclusive. A zero-size rectangle still contains its own corner point.
         */
        private boolean contains(float currentX, float currentY) {
            return currentX >= x
                    && currentX <= x + width
                    && currentY >= y
                    && currentY <= y + height;
        }
    }

    private record Spawn(Vector3f position, float yawDegrees) {
    }

    private record StabilityProbeTarget(
            float worldX,
            float worldY,
            float worldZ,
            float yawDegrees,
            float pitchDegrees) {
    }

    private record LadderContact(int x, int y, int z, int normalX, int normalZ) {
    }

    private record BlockCell(int x, int y, int z) {
    }

    private record PendingGameAction(
            AuthProtocol.ActionKind kind,
            AuthProtocol.InventoryArea area,
            int slot,
            int flags,
            int x,
            int y,
            int z,
            int faceX,
            int faceY,
            int faceZ) {
    }

    /**
     * A mutable, reusable hit holder: set overwrites all four values at once.
     */
    private static final class RayBoxHit {
        private float distance;
        private int normalX;
        private int normalY;
        private int normalZ;

        private void set(float distance, int normalX, int normalY, int normalZ) {
            this.distance = distance;
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
        }

        private float distance() {
            return distance;
        }

        private int normalX() {
            return normalX;
        }

        private int normalY() {
            return normalY;
        }

        private int normalZ() {
            return normalZ;
        }
    }
    /**
     * cleanup runs even when init or loop throws. It must therefore cope with a window, shaders
     * and renderers that were never created.
     */
    public void run() {
        try {
            init();
            loop();
        } finally {
            cleanup();
        }
    }
    private void init() {
        // Installed before glfwInit so that errors raised during initialisation are printed too.
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Unable to initialize GLFW");
        }
        GLFW.glfwDefaultWindowHints();
        // The window stays hidden until the context is set up; it is shown just before GL
        // capabilities are loaded.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        // Requests a 3.3 core, forward-compatible context. macOS only grants core contexts of 3.2
        // and above when forward compatibility is requested.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        // Asks for 4x multisampling, which is switched on below with GL_MULTISAMPLE.
        GLFW.glfwWindowHint(GLFW.GLFW_SAMPLES, 4);

        window = GLFW.glfwCreateWindow(1280, 720, "Voxel Slop", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("Unable to create the GLFW window");
        }
        setWindowIcon();
        // Sizes are clamped to at least 1 because a minimised window can report 0. The viewport is
        // only set once GL capabilities exist and this window's context is current. A call before
        // that would have no usable context.
        GLFW.glfwSetFramebufferSizeCallback(window, (handle, newWidth, newHeight) -> {
            framebufferWidth = Math.max(1, newWidth);
            framebufferHeight = Math.max(1, newHeight);
            if (glReady && GLFW.glfwGetCurrentContext() == handle) {
                GL11.glViewport(0, 0, framebufferWidth, framebufferHeight);
            }
        });
        input.attach(window);

        // The context must be current before createCapabilities. glReady is set only after both,
        // so the resize callback cannot issue GL calls too early.
        GLFW.glfwMakeContextCurrent(window);
        // A swap interval of 1 waits for vertical sync on each buffer swap.
        GLFW.glfwSwapInterval(1);
        GLFW.glfwShowWindow(window);
        GL.createCapabilities();
        glReady = true;
        // A resize that arrived while glReady was false changed only the stored sizes. The size is
        // read again here now that GL calls are allowed.
        updateFramebufferSize();

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL13.GL_MULTISAMPLE);
        GL11.glClearColor(0.53f, 0.73f, 0.92f, 1.0f);

        // Shaders and renderers are created only after the context and its capabilities exist.
        shader = ShaderProgram.createBasic();
        waterShader = ShaderProgram.createWater();
        glassShader = ShaderProgram.createGlass();
        starLayer = new StarLayer();
        skyLayer = new SkyLayer();
        cloudLayer = new CloudLayer();
        aerialLifeLayer = new AerialLifeLayer();
        blockSelectionRenderer = new BlockSelectionRenderer();
        heldBlockRenderer = new HeldBlockRenderer();
        droppedItemRenderer = new DroppedItemRenderer();
        pigRenderer = new PigRenderer();
        chickenRenderer = new ChickenRenderer();
        fireflyRenderer = new FireflyRenderer();
        fireflyBurstRenderer = new FireflyBurstRenderer();
        smokePuffRenderer = new SmokePuffRenderer();
        craterFireRenderer = new CraterFireRenderer();
        craterBossRenderer = new CraterBossRenderer();
        craterFirewallRenderer = new CraterFirewallRenderer();
        wizardIntroRenderer = new WizardIntroRenderer();
        projectileRenderer = new ProjectileRenderer();
        remotePlayerRenderer = new RemotePlayerRenderer();
        placedBlockRenderer = new PlacedBlockRenderer();
        waterPlacementPreviewRenderer = new WaterPlacementPreviewRenderer();
        chestRenderer = new ChestRenderer();
        magicWallRenderer = new MagicWallRenderer();
        commandOverlay = new CommandOverlay();
        // Evaluated before startWorld, which receives it as the load-existing flag.
        loadWorldAvailable = WorldSave.defaultWorldExists();
        splashStartedAt = GLFW.glfwGetTime();
        if (autoStartWorld) {
            startWorld(loadWorldAvailable);
        } else {
            // When the world is not auto-started, the cursor is released so the splash and menus
            // can be used with the mouse.
            input.setMouseCaptured(window, false);
        }
        updateWindowTitle();
    }

}
