/*
 * Builds and draws the first-person model of whatever the player holds. render works out an anchor
 * point and a tilted right/up/depth basis from the camera and the animation inputs, then picks one
 * builder by item kind. Each builder writes position, normal and colour triangles into one CPU
 * FloatBuffer through the shared cuboid, tapered-cuboid, ellipsoid and face helpers. The buffer is
 * uploaded to a single dynamic VBO and drawn with the basic shader after the depth buffer is
 * cleared. All builders share scratch vectors and colour arrays held in fields, so a helper must
 * not overwrite scratch its caller still reads.
 */
package com.elrolia.engine;

import com.elrolia.inventory.ItemType;
import com.elrolia.world.BlockColors;
import com.elrolia.world.CampfireGeometry;
import com.elrolia.world.FlowerGeometry;
import com.elrolia.world.GlassGeometry;
import com.elrolia.world.OreDetail;
import com.elrolia.world.ElroLia.Block;
import com.elrolia.world.WindowGeometry;
import com.elrolia.world.WoodDetail;
import com.elrolia.world.WorkbenchGeometry;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

public final class HeldBlockRenderer implements AutoCloseable {
    /**
     * Each vertex is position, normal and colour, three floats each. The constructor's attribute
     * offsets of 0, 3 and 6 floats and the draw count in render both rely on this value.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * The CPU buffer holds 2048 × 9 = 18432 floats, and a model that emits more vertices makes
     * FloatBuffer.put throw BufferOverflowException. For scale, a held cube's tiles alone take 6
     * faces × 16 tiles × 6 vertices = 576 vertices.
     */
    private static final int MAX_VERTEX_COUNT = 2048;
    /**
     * Half the edge length of a held cube along each basis axis, so a plain held block spans 0.56
     * units.
     */
    private static final float HELD_BLOCK_SIZE = 0.28f;
    /**
     * Each cube face is split into a 4 × 4 grid of tiles, and each tile is coloured separately.
     */
    private static final int HELD_BLOCK_TILES = 4;
    /**
     * Fixed base values passed to BlockColors.colorFor together with face and tile offsets, so a
     * held block gets the same tile colours every frame.
     */
    private static final int HELD_BLOCK_HASH_X = 191;
    private static final int HELD_BLOCK_HASH_Y = 53;
    private static final int HELD_BLOCK_HASH_Z = 407;
    /**
     * Normalized once at class load. It is the shader's light direction and also the normal of
     * every tiled cube face and every flat cuboid face.
     */
    private static final org.joml.Vector3f LIGHT_DIRECTION = new org.joml.Vector3f(0.34f, 0.82f, 0.45f).normalize();
    private static final org.joml.Vector3f WHITE_TINT = new org.joml.Vector3f(1.0f, 1.0f, 1.0f);
    private static final float[] LADDER_RAIL_COLOR = new float[] {0.45f, 0.26f, 0.10f};
    private static final float[] LADDER_RUNG_COLOR = new float[] {0.66f, 0.42f, 0.18f};
    private static final float[] LADDER_RUNG_OFFSETS = new float[] {-0.22f, 0.0f, 0.22f};
    private static final float[] COCONUT_HUSK_COLOR = new float[] {0.46f, 0.30f, 0.16f};
    private static final float[] COCONUT_EYE_COLOR = new float[] {0.15f, 0.09f, 0.04f};
    private static final float[] PICK_HANDLE_COLOR = new float[] {0.34f, 0.20f, 0.09f};
    private static final float[] PICK_POMMEL_COLOR = new float[] {0.22f, 0.13f, 0.06f};
    private static final float[] WOOD_PICK_HEAD_COLOR = new float[] {0.52f, 0.34f, 0.16f};
    private static final float[] SWORD_HANDLE_COLOR = new float[] {0.34f, 0.20f, 0.08f};
    private static final float[] SWORD_POMMEL_COLOR = new float[] {0.22f, 0.13f, 0.06f};
    private static final float[] WOOD_SWORD_BLADE_COLOR = new float[] {0.56f, 0.35f, 0.15f};
    private static final float[] STONE_SWORD_BLADE_COLOR = new float[] {0.68f, 0.68f, 0.62f};
    private static final float[] IRON_SWORD_BLADE_COLOR = new float[] {0.72f, 0.76f, 0.84f};
    private static final float[] WOOD_SWORD_EDGE_COLOR = new float[] {0.74f, 0.50f, 0.24f};
    private static final float[] STONE_SWORD_EDGE_COLOR = new float[] {0.90f, 0.90f, 0.86f};
    private static final float[] IRON_SWORD_EDGE_COLOR = new float[] {0.93f, 0.96f, 1.0f};
    private static final float[] BOW_WOOD_COLOR = new float[] {0.48f, 0.29f, 0.12f};
    private static final float[] BOW_GRIP_COLOR = new float[] {0.20f, 0.13f, 0.07f};
    private static final float[] BOW_STRING_COLOR = new float[] {0.82f, 0.78f, 0.66f};
    private static final float[] MAGICAL_ARROW_AURA_COLOR = new float[] {0.12f, 0.46f, 0.95f};
    private static final float[] MAGICAL_ARROW_SHAFT_COLOR = new float[] {0.25f, 0.72f, 1.0f};
    private static final float[] ARROW_SHAFT_COLOR = new float[] {0.42f, 0.25f, 0.10f};
    private static final float[] MAGICAL_ARROW_HEAD_COLOR = new float[] {0.72f, 0.96f, 1.0f};
    private static final float[] ARROW_HEAD_COLOR = new float[] {0.62f, 0.62f, 0.58f};
    private static final float[] MAGICAL_ARROW_FLETCH_COLOR = new float[] {0.72f, 0.92f, 1.0f};
    private static final float[] ARROW_FLETCH_COLOR = new float[] {0.78f, 0.74f, 0.62f};
    private static final float[] ARROW_COLLAR_COLOR = new float[] {0.26f, 0.17f, 0.08f};
    private static final float[] MAGICAL_ARROW_COLLAR_COLOR = new float[] {0.30f, 0.58f, 0.86f};
    private static final float[] ARROW_NOCK_COLOR = new float[] {0.30f, 0.18f, 0.08f};
    private static final float[] MAGICAL_ARROW_NOCK_COLOR = new float[] {0.55f, 0.85f, 1.0f};
    private static final float[] FEATHER_SPINE_COLOR = new float[] {0.86f, 0.76f, 0.52f};
    private static final float[] FEATHER_QUILL_COLOR = new float[] {0.90f, 0.83f, 0.66f};
    private static final float[] FEATHER_TIP_COLOR = new float[] {0.99f, 0.99f, 0.92f};
    private static final float[] RAW_COAL_BASE_COLOR = new float[] {0.31f, 0.295f, 0.26f};
    private static final float[] RAW_COAL_DARK_COLOR = new float[] {0.215f, 0.205f, 0.18f};
    private static final float[] RAW_COAL_LIGHT_COLOR = new float[] {0.52f, 0.485f, 0.385f};
    private static final float[] BUCKET_BODY_COLOR = new float[] {0.60f, 0.65f, 0.73f};
    private static final float[] BUCKET_RIM_COLOR = new float[] {0.88f, 0.92f, 0.98f};
    private static final float[] BUCKET_HANDLE_COLOR = new float[] {0.76f, 0.81f, 0.89f};
    private static final float[] BUCKET_RECESS_COLOR = new float[] {0.20f, 0.24f, 0.30f};
    private static final float[] BUCKET_WATER_COLOR = new float[] {0.10f, 0.46f, 0.84f};
    private static final float[] RAW_MEAT_COLOR = new float[] {0.90f, 0.42f, 0.44f};
    private static final float[] RAW_MEAT_CENTER_COLOR = new float[] {0.97f, 0.63f, 0.62f};
    private static final float[] RAW_MEAT_RIM_COLOR = new float[] {0.64f, 0.24f, 0.27f};
    private static final float[] RAW_MEAT_BONE_COLOR = new float[] {0.94f, 0.90f, 0.82f};
    private static final float[] COOKED_MEAT_COLOR = new float[] {0.68f, 0.40f, 0.18f};
    private static final float[] COOKED_MEAT_CENTER_COLOR = new float[] {0.83f, 0.58f, 0.32f};
    private static final float[] COOKED_MEAT_RIM_COLOR = new float[] {0.42f, 0.22f, 0.08f};
    /**
     * Aspect ratio at which the empty hand's sideways offset is left unscaled; render divides the
     * current aspect by this.
     */
    private static final float REFERENCE_VIEW_ASPECT = 16.0f / 9.0f;
    private static final float[] HAND_SKIN_COLOR = new float[] {0.70f, 0.49f, 0.33f};
    private static final float[] HAND_SKIN_DARK_COLOR = new float[] {0.50f, 0.33f, 0.20f};

    /**
     * Per-barb tables for the feather, read together by index: position along the spine, barb
     * length, base half-width and colour. addHeldFeather loops over FEATHER_VANE_ALONG's length,
     * so all four arrays must keep the same length.
     */
    private static final float[] FEATHER_VANE_ALONG = new float[] {-0.12f, -0.065f, -0.010f, 0.045f, 0.100f, 0.155f, 0.210f, 0.255f};
    private static final float[] FEATHER_VANE_LENGTH = new float[] {0.100f, 0.115f, 0.130f, 0.135f, 0.130f, 0.115f, 0.095f, 0.065f};
    private static final float[] FEATHER_VANE_WIDTH = new float[] {0.040f, 0.046f, 0.049f, 0.051f, 0.049f, 0.046f, 0.038f, 0.030f};
    private static final float[][] FEATHER_VANE_COLORS = new float[][] {
        {0.87f, 0.85f, 0.70f},
        {0.92f, 0.90f, 0.76f},
        {0.90f, 0.89f, 0.75f},
        {0.95f, 0.94f, 0.81f},
        {0.93f, 0.92f, 0.79f},
        {0.97f, 0.96f, 0.85f},
        {0.95f, 0.95f, 0.84f},
        {0.98f, 0.98f, 0.89f}
    };

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    private final FloatBuffer vertexBuffer;
    /**
     * Scratch vectors reused every frame so that building the model allocates nothing. Helpers
     * pass these to each other, so a helper must not overwrite one its caller still reads. For
     * example, the scaled addCuboid and addFlatCuboid overloads write modelX-ZScratch, and the
     * arrow builder writes modelA-IScratch.
     */
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    private final Vector3f depthScratch = new Vector3f();
    private final Vector3f centerScratch = new Vector3f();
    private final Vector3f renderRightScratch = new Vector3f();
    private final Vector3f renderUpScratch = new Vector3f();
    private final Vector3f renderDepthScratch = new Vector3f();
    private final Vector3f modelXScratch = new Vector3f();
    private final Vector3f modelYScratch = new Vector3f();
    private final Vector3f modelZScratch = new Vector3f();
    private final Vector3f modelAScratch = new Vector3f();
    private final Vector3f modelBScratch = new Vector3f();
    private final Vector3f modelCScratch = new Vector3f();
    private final Vector3f modelDScratch = new Vector3f();
    private final Vector3f modelEScratch = new Vector3f();
    private final Vector3f modelFScratch = new Vector3f();
    private final Vector3f modelGScratch = new Vector3f();
    private final Vector3f modelHScratch = new Vector3f();
    private final Vector3f modelIScratch = new Vector3f();
    private final Vector3f modelJScratch = new Vector3f();
    /**
     * Private copies of addHeldArrow's inputs. Its callers pass model scratch vectors that the
     * arrow's own parts overwrite while it builds.
     */
    private final Vector3f arrowCenterScratch = new Vector3f();
    private final Vector3f arrowRightScratch = new Vector3f();
    private final Vector3f arrowUpScratch = new Vector3f();
    private final Vector3f arrowDepthScratch = new Vector3f();
    /**
     * Used only by addBeamBetween, which calls the five-argument addCuboid directly and so leaves
     * every model scratch vector untouched.
     */
    private final Vector3f beamAxisScratch = new Vector3f();
    private final Vector3f beamCenterScratch = new Vector3f();
    private final Vector3f beamWidthScratch = new Vector3f();
    private final Vector3f beamDepthScratch = new Vector3f();
    /**
     * Colour scratch arrays. pickHeadColor may return modelColorScratch itself, so a caller
     * holding that result must not refill it before the colour has been used.
     */
    private final float[] modelColorScratch = new float[3];
    private final float[] modelEdgeColorScratch = new float[3];
    private final float[] modelHighlightColorScratch = new float[3];
    /**
     * Eight corner vectors shared by every box builder. Tiled cube faces use the first four.
     */
    private final Vector3f[] cornerScratch = createCornerScratch();

    /**
     * Creates the VAO, the VBO, the basic shader and a direct CPU buffer, and records the vertex
     * layout in the VAO. Attribute 0 is position at byte 0, 1 is the normal at byte 12 and 2 is
     * colour at byte 24, with a 36-byte stride. This needs a current GL context. No data is
     * uploaded here; render uploads each frame.
     */
    public HeldBlockRenderer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createBasic();
        vertexBuffer = BufferUtils.createFloatBuffer(MAX_VERTEX_COUNT * FLOATS_PER_VERTEX);

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 3, GL_FLOAT, false, stride, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 6L * Float.BYTES);
        glEnableVertexAttribArray(2);
        // Unbinding the VBO here leaves the layout intact, because each glVertexAttribPointer call
        // stored the buffer then bound in the VAO.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    /**
     * Draws the held item for one frame. Break, place, attack and bow charge are clamped to 0..1
     * before use. A negative eatTime means not eating, viewAspectRatio only scales the empty
     * hand's sideways offset, and bowAmmo matters only while a bow is drawn.
     */
    public void render(
            Camera camera,
            Matrix4fc projection,
            ItemType item,
            float breakProgress,
            float placeAnimation,
            float attackAnimation,
            float bowCharge,
            ItemType bowAmmo,
            float eatTime,
            float viewAspectRatio
    ) {
        // A null item and an item whose isEmpty returns true both take the bare-hand path. Every
        // later item test is guarded by this flag, so the else branches can call item methods
        // without a null check.
        boolean emptyHand = item == null || item.isEmpty();
        Vector3f forward = camera.forward(forwardScratch);
        Vector3f right = camera.right(rightScratch);
        // Up is derived as right × forward and normalized, so it is perpendicular to both camera
        // axes used in the offsets below.
        org.joml.Vector3f up = upScratch.set(right).cross(forward).normalize();
        depthScratch.set(forward).negate();

        float clampedBreak = clamp(breakProgress, 0.0f, 1.0f);
        float clampedPlace = clamp(placeAnimation, 0.0f, 1.0f);
        float clampedAttack = clamp(attackAnimation, 0.0f, 1.0f);
        float clampedCharge = clamp(bowCharge, 0.0f, 1.0f);
        // Eating applies only to raw or cooked meat, and only while eatTime is zero or positive.
        boolean eating = !emptyHand && eatTime >= 0.0f && (item.isRawMeat() || item.isCookedMeat());
        // eatPresentation eases from 0 to 1 over the first 0.14 of eatTime: at eatTime 0.07 the
        // ratio is 0.5 and smoothstep gives 0.5, and from 0.14 on it stays at 1. eatBite
        // oscillates as sin(34 × eatTime), completing one cycle about every 0.185.
        float eatPresentation = eating ? smoothstep(clamp(eatTime / 0.14f, 0.0f, 1.0f)) : 0.0f;
        float eatBite = eating ? (float) Math.sin(eatTime * 34.0) : 0.0f;
        // The mining bob runs 2.5 sine cycles over a full break, mapped into 0..1: at progress 0.1
        // it is 1, and at 0.3 it is 0. The explicit zero case matters because the formula gives
        // 0.5 at progress 0, which would offset an idle hand.
        float smoothBreak = clampedBreak <= 0.0f ? 0.0f : (float) Math.sin(clampedBreak * Math.PI * 5.0) * 0.5f + 0.5f;
        // Inline smoothstep of the place animation, easing from 0 to 1.
        float smoothPlace = clampedPlace * clampedPlace * (3.0f - 2.0f * clampedPlace);
        // The attack swing is a half sine, 0 at both ends and 1 at attack 0.5, so the item returns
        // to rest. followAttack rises steadily instead and keeps a follow-through offset at the
        // end of the swing.
        float smoothAttack = clampedAttack <= 0.0f ? 0.0f : (float) Math.sin(clampedAttack * Math.PI);
        float followAttack = smoothstep(clampedAttack);
        float smoothCharge = smoothstep(clampedCharge);
        // Only the empty hand uses this value. A 4:3 view gives 1.333 / 1.778 = 0.75, which is
        // clamped up to 0.86. A 21:9 view gives 1.3125, which is clamped down to 1.18.
        float aspectScale = clamp(viewAspectRatio / REFERENCE_VIEW_ASPECT, 0.86f, 1.18f);

        // The anchor starts at the camera's view position and is pushed forward, right and down.
        // fma(a, v) adds a × v, so each term is an offset along one camera axis. Placing pushes
        // the item further forward and down, and the break bob pulls it back slightly.
        Vector3f center = camera.viewPosition(centerScratch);
        if (emptyHand) {
            center
                    .fma(0.66f + smoothAttack * 0.08f - smoothBreak * 0.04f, forward)
                    .fma((0.64f - smoothBreak * 0.06f) * aspectScale, right)
                    .fma(-(0.50f - smoothAttack * 0.05f - smoothBreak * 0.04f), up);
        } else {
            center
                    .fma(0.74f + smoothPlace * 0.18f - smoothBreak * 0.04f, forward)
                    .fma(0.72f - smoothBreak * 0.06f, right)
                    .fma(-(0.58f + smoothPlace * 0.07f - smoothBreak * 0.04f), up);
        }
        // Tool nudges are added on top of the base pose. The sword's terms follow the attack
        // swing, and the bow's terms pull it inward and back toward the camera as charge grows.
        if (!emptyHand && item.isPickTool()) {
            center.fma(-0.22f, right).fma(0.08f, up);
        } else if (!emptyHand && item.isSwordTool()) {
            center.fma(-(0.18f + smoothAttack * 0.18f), right).fma(0.15f + smoothAttack * 0.09f, up).fma(smoothAttack * 0.20f - followAttack * 0.06f, forward);
        } else if (!emptyHand && item.isBow()) {
            center.fma(-(0.08f + smoothCharge * 0.08f), right).fma(0.05f, up).fma(-smoothCharge * 0.12f, forward);
        }
        // Eating is applied last, so it raises the meat toward the view centre whatever the base
        // pose. bitePulse maps eatBite from -1..1 to 0..1, so the forward term is always a pull
        // toward the camera of between 0.04 and 0.13 times eatPresentation.
        if (eating) {
            float bitePulse = eatBite * 0.5f + 0.5f;
            center
                    .fma(-eatPresentation * 0.24f, right)
                    .fma(eatPresentation * (0.17f + eatBite * 0.03f), up)
                    .fma(-eatPresentation * (0.04f + bitePulse * 0.09f), forward);
        }

        // The model basis starts from the camera right and up, tilted by the place and break
        // animations. The branches below replace it for the hand, sword and bow, and eating
        // replaces whatever was chosen. Each vector is normalized, but right and up are not made
        // perpendicular again, so the basis can be slightly skewed.
        org.joml.Vector3f renderRight = renderRightScratch.set(right).fma(smoothBreak * 0.16f - smoothPlace * 0.08f, up).normalize();
        org.joml.Vector3f renderUp = renderUpScratch.set(up).fma(smoothPlace * 0.10f, forward).fma(-smoothBreak * 0.10f, right).normalize();
        if (emptyHand) {
            renderRight = renderRightScratch.set(right).fma(smoothBreak * 0.16f, up).fma(smoothAttack * 0.28f, forward).normalize();
            renderUp = renderUpScratch.set(up).fma(-smoothBreak * 0.10f - smoothAttack * 0.18f, right).fma(0.08f + smoothAttack * 0.12f, forward).normalize();
        } else if (item.isSwordTool()) {
            renderRight = renderRightScratch.set(right).fma(smoothAttack * 0.62f, forward).fma(-followAttack * 0.24f, up).normalize();
            renderUp = renderUpScratch.set(up).fma(-(0.42f + smoothAttack * 0.58f), right).fma(0.12f + smoothAttack * 0.25f, forward).normalize();
        } else if (item.isBow()) {
            // The bow is held at a fixed tilt regardless of charge; only its anchor moves with the
            // draw.
            renderRight = renderRightScratch.set(right).fma(-0.10f, up).normalize();
            renderUp = renderUpScratch.set(up).fma(0.14f, right).normalize();
        }
        if (eating) {
            renderRight = renderRightScratch.set(right).fma(eatBite * 0.14f * eatPresentation, up).normalize();
            renderUp = renderUpScratch.set(up).fma(-eatBite * 0.16f * eatPresentation, right).fma(eatPresentation * 0.12f, forward).normalize();
        }
        // Depth is rebuilt as right × up, so it is perpendicular to both of the axes the builders
        // draw with.
        org.joml.Vector3f renderDepth = renderDepthScratch.set(renderRight).cross(renderUp).normalize();

        // clear resets position to 0 and the limit to capacity, so each frame's model replaces the
        // last. Builders only append.
        vertexBuffer.clear();
        // Exactly one builder runs per item. The specific block tests come before the generic
        // isBlockItem branch, so any of those blocks that is also a block item gets its own model
        // instead of a plain cube. Anything that matches no branch is drawn as a stick in its icon
        // colour.
        if (emptyHand) {
            addEmptyHand(center, renderRight, renderUp, renderDepth);
        } else if (item.isLadder()) {
            addLadder(center, renderRight, renderUp, renderDepth);
        } else if (item.isFlower()) {
            addHeldFlower(center, renderRight, renderUp, renderDepth, item.block());
        } else if (item.isCampfire()) {
            addHeldCampfire(center, renderRight, renderUp, renderDepth);
        } else if (item.block() == Block.WORKBENCH) {
            addHeldWorkbench(center, renderRight, renderUp, renderDepth);
        } else if (item.block() == Block.COCONUT) {
            addHeldCoconut(center, renderRight, renderUp, renderDepth);
        } else if (item.block() == Block.GLASS) {
            addHeldGlass(center, renderRight, renderUp, renderDepth);
        } else if (item.block() == Block.WINDOW) {
            addHeldWindow(center, renderRight, renderUp, renderDepth);
        } else if (item.isBlockItem()) {
            addCube(center, renderRight, renderUp, renderDepth, item.block(), HELD_BLOCK_SIZE);
        } else if (item.isPickTool()) {
            addPick(center, renderRight, renderUp, renderDepth, item);
        } else if (item.isSwordTool()) {
            addSword(center, renderRight, renderUp, renderDepth, item);
        } else if (item.isBow()) {
            addBow(center, renderRight, renderUp, renderDepth, smoothCharge, bowAmmo);
        } else if (item.isArrow()) {
            // addHeldArrow lays the shaft along its depth argument, so this branch passes a
            // diagonal in the right/up plane, scaled to length 0.75, as that axis. Every length
            // along the arrow shrinks by that factor; for example, the shaft half-length of 0.34
            // becomes 0.255.
            org.joml.Vector3f arrowAxis = modelAScratch.set(renderUp).fma(0.75f, renderRight).normalize().mul(0.75f);
            org.joml.Vector3f arrowCross = modelBScratch.set(renderRight).fma(-0.60f, renderUp).normalize();
            org.joml.Vector3f arrowCenter = modelCScratch.set(center).fma(-0.22f, renderRight).fma(0.30f, renderUp);
            addHeldArrow(arrowCenter, arrowCross, renderDepth, arrowAxis, item);
        } else if (item.isFeather()) {
            addHeldFeather(center, renderRight, renderUp, renderDepth);
        } else if (item.isMagicDust()) {
            addHeldMagicDust(center, renderRight, renderUp, renderDepth);
        } else if (item.isBucket()) {
            addBucket(center, renderRight, renderUp, renderDepth, item.isWaterBucket());
        } else if (item.isIronIngot()) {
            addIronIngot(center, renderRight, renderUp, renderDepth);
        } else if (item.isCoal() || item.isRawIron()) {
            addResourceChunk(center, renderRight, renderUp, renderDepth, item);
        } else if (item.isRawMeat() || item.isCookedMeat()) {
            addHeldMeat(center, renderRight, renderUp, renderDepth, item.isCookedMeat());
        } else {
            addStick(center, renderRight, renderUp, renderDepth, item);
        }

        // flip sets the limit to the number of floats written, so the draw count below is limit /
        // 9.
        vertexBuffer.flip();

        // Only depth is cleared, so the held model is drawn over everything already rendered while
        // the colour image stays intact.
        glClear(GL_DEPTH_BUFFER_BIT);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", LIGHT_DIRECTION);
        // The ambient and diffuse weights add up to 1.0, and the world tint is neutral white.
        shader.setFloat("uAmbientLight", 0.68f);
        shader.setFloat("uDiffuseLight", 0.32f);
        shader.setVector3("uWorldTint", WHITE_TINT);

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // The whole buffer is re-uploaded every frame with GL_DYNAMIC_DRAW, because the geometry
        // moves with the camera and the animations.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
        glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);

        shader.unbind();
    }

    @Override
    public void close() {
        shader.close();
        glDeleteBuffers(vbo);
        glDeleteVertexArrays(vao);
    }

    /**
     * Draws a block cube of half-size `size` on the given basis. Each face is tiled and given a
     * fixed shade factor, and any ore nugget or wood detail boxes are drawn after it. For each
     * face, n is the offset from the centre to the face and p and q are its two in-plane
     * half-extents. The +y face gets the brightest shade, 1.08, and -y the darkest, 0.70. The face
     * index 0..5 also varies the tile colours.
     */
    private void addCube(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, Block block, float size) {
        Vector3f x = modelXScratch.set(right).mul(size);
        Vector3f y = modelYScratch.set(up).mul(size);
        Vector3f z = modelZScratch.set(depth).mul(size);

        // n, p and q live in modelA-CScratch, apart from x, y and z in modelX-ZScratch, because
        // every face call rebuilds them from x, y and z.
        Vector3f n = modelAScratch;
        Vector3f p = modelBScratch;
        Vector3f q = modelCScratch;

        addTiledBlockFace(center, n.set(x), p.set(y), q.set(z), block, false, 0, 0.92f);
        addTiledBlockFace(center, n.set(x).negate(), p.set(y), q.set(z).negate(), block, false, 1, 0.80f);
        addTiledBlockFace(center, n.set(y), p.set(z), q.set(x), block, true, 2, 1.08f);
        addTiledBlockFace(center, n.set(y).negate(), p.set(z).negate(), q.set(x), block, false, 3, 0.70f);
        addTiledBlockFace(center, n.set(z), p.set(y), q.set(x).negate(), block, false, 4, 1.00f);
        addTiledBlockFace(center, n.set(z).negate(), p.set(y), q.set(x), block, false, 5, 0.86f);
        // Detail is drawn after all six faces because addFlatCuboid overwrites modelX-ZScratch,
        // which still holds x, y and z until then.
        addHeldBlockFaceDetail(center, right, up, depth, block, size);
    }

    /**
     * Splits one face into HELD_BLOCK_TILES² tiles. Tile coordinates run from -1 to 1 in steps of
     * 2/4 = 0.5, so tile (i, j) covers p in [-1 + 0.5i, -0.5 + 0.5i] and q likewise. Each tile's
     * colour comes from BlockColors, keyed by fixed base values offset by face and tile index, so
     * the same tile always gets the same colour.
     */
    private void addTiledBlockFace(
            Vector3f center,
            Vector3f n,
            Vector3f p,
            Vector3f q,
            Block block,
            boolean top,
            int face,
            float shade
    ) {
        for (int i = 0; i < HELD_BLOCK_TILES; i++) {
            float p0 = -1.0f + 2.0f * i / HELD_BLOCK_TILES;
            float p1 = -1.0f + 2.0f * (i + 1) / HELD_BLOCK_TILES;
            for (int j = 0; j < HELD_BLOCK_TILES; j++) {
                float q0 = -1.0f + 2.0f * j / HELD_BLOCK_TILES;
                float q1 = -1.0f + 2.0f * (j + 1) / HELD_BLOCK_TILES;
                BlockColors.colorFor(
                        block,
                        HELD_BLOCK_HASH_X + face * 5 + i,
                        HELD_BLOCK_HASH_Y + face * 11 + j,
                        HELD_BLOCK_HASH_Z + i * 3 + j * 7,
                        top,
                        modelColorScratch
                );
                // Small per-tile brightness variation so the held cube looks textured.
                int mottleHash = BlockColors.mixHash((face * 31 + i * 7 + j) * 0x9E3779B9 ^ block.id() * 0x27D4EB2F);
                // The mixed hash combines face and tile index with the block id; multiplication
                // binds tighter than ^, and int overflow in the multiplies wraps. Its low four
                // bits give 0..15, shifted to -7.5..7.5 and scaled by 0.008, so each channel moves
                // by at most ±0.06. A value of 0 gives -0.06 and 15 gives +0.06.
                float mottle = ((mottleHash & 15) - 7.5f) * 0.008f;
                modelColorScratch[0] += mottle;
                modelColorScratch[1] += mottle;
                modelColorScratch[2] += mottle;

                // Corners a, b, c and d walk the tile edge through (p0,q0), (p1,q0), (p1,q1) and
                // (p0,q1), which addFace splits into triangles a-b-c and a-c-d.
                Vector3f a = setFaceCorner(cornerScratch[0], center, n, p, q, p0, q0);
                Vector3f b = setFaceCorner(cornerScratch[1], center, n, p, q, p1, q0);
                Vector3f c = setFaceCorner(cornerScratch[2], center, n, p, q, p1, q1);
                Vector3f d = setFaceCorner(cornerScratch[3], center, n, p, q, p0, q1);
                // Tiles use the light direction as their normal, like flat cuboids, so each face's
                // look comes from its shade factor and tile colour rather than its orientation.
                addFace(a, b, c, d, LIGHT_DIRECTION.x, LIGHT_DIRECTION.y, LIGHT_DIRECTION.z, modelColorScratch, shade);
            }
        }
    }

    private static Vector3f setFaceCorner(
            Vector3f destination,
            Vector3f center,
            Vector3f n,
            Vector3f p,
            Vector3f q,
            float pCoefficient,
            float qCoefficient
    ) {
        // Returns center + n + pCoefficient·p + qCoefficient·q, written into destination.
        return destination.set(center).add(n).fma(pCoefficient, p).fma(qCoefficient, q);
    }

    /**
     * Asks OreDetail and WoodDetail for boxes on each of the six face indices and maps them onto
     * the held cube. It returns at once when the block has neither kind of detail, and a block
     * with both gets both.
     */
    private void addHeldBlockFaceDetail(
            Vector3f center,
            Vector3f right,
            Vector3f up,
            Vector3f depth,
            Block block,
            float size
    ) {
        boolean nuggets = OreDetail.hasNuggets(block);
        boolean wood = WoodDetail.hasDetail(block);
        if (!nuggets && !wood) {
            return;
        }
        final float scale = 2.0f;
        // The mapper sends box coordinate 0 to -size and 2 to +size on each axis. A box from 0.9
        // to 1.1 on x has midpoint 1.0, which becomes (1.0 / 2 - 0.5) × 2 × size = 0, the cube
        // centre. Its half-extent is 0.2 / 2 × 0.28 = 0.028. Boxes are drawn flat-lit like the
        // tiled faces.
        FlowerGeometry.BoxConsumer mapper = (x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelDScratch
                    .set(center)
                    .fma(localX, right)
                    .fma(localY, up)
                    .fma(localZ, depth);
            addFlatCuboid(
                    boxCenter,
                    right,
                    ((x1 - x0) / scale) * size,
                    up,
                    ((y1 - y0) / scale) * size,
                    depth,
                    ((z1 - z0) / scale) * size,
                    color
            );
        };
        for (int face = 0; face < 6; face++) {
            if (nuggets) {
                OreDetail.forEachNugget(block, 0, 0, 0, face, mapper);
            }
            if (wood) {
                WoodDetail.forEachDetail(0, 0, 0, face, mapper);
            }
        }
    }

    /**
     * Fallback model: one thin bar with half-length 0.42, leaning toward right and coloured from
     * the item's icon colour.
     */
    private void addStick(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, ItemType item) {
        org.joml.Vector3f stickUp = modelAScratch.set(up).fma(0.42f, right).normalize();
        org.joml.Vector3f stickRight = modelBScratch.set(right).fma(-0.25f, up).normalize();
        setColor(modelColorScratch, item.iconRed(), item.iconGreen(), item.iconBlue());
        addCuboid(center, stickRight, 0.045f, stickUp, 0.42f, depth, 0.045f, modelColorScratch);
    }

    /**
     * Maps the campfire's structure boxes into a small held model at unit = 0.21 / 2 = 0.105 per
     * source unit. Source coordinate 2 lands on the anchor along right and depth. Along up, the
     * model is shifted down by 0.2 source units and then raised by 0.17. For example, a box from
     * 1.0 to 3.0 on x is centred on the anchor with half-extent 1.0 × 0.105 = 0.105.
     */
    private void addHeldCampfire(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        final float scale = 2.0f;
        final float held = 0.21f;
        float unit = held / scale;
        CampfireGeometry.forEachStructureBox((x0, y0, z0, x1, y1, z1, color) -> {
            Vector3f boxCenter = modelDScratch
                    .set(center)
                    .fma(((x0 + x1) * 0.5f - scale) * unit, right)
                    .fma(((y0 + y1) * 0.5f - 0.1f * scale) * unit + 0.17f, up)
                    .fma(((z0 + z1) * 0.5f - scale) * unit, depth);
            addFlatCuboid(
                    boxCenter,
                    right,
                    ((x1 - x0) * 0.5f) * unit,
                    up,
                    ((y1 - y0) * 0.5f) * unit,
                    depth,
                    ((z1 - z0) * 0.5f) * unit,
                    color
            );
        });
    }

    /**
     * Draws the coconut as a faceted ellipsoid with 7 bands and 12 segments, lifted up and left of
     * the anchor, plus three small flattened eyes on its depth-facing side. The husk emits 7 × 12
     * × 6 = 504 vertices and each eye 4 × 8 × 6 = 192, for 1080 in all.
     */
    private void addHeldCoconut(
            Vector3f center,
            org.joml.Vector3f right,
            org.joml.Vector3f up,
            org.joml.Vector3f depth
    ) {
        float r = 0.1288f;
        org.joml.Vector3f cocoCenter = modelIScratch.set(center)
                .fma(-0.24f, right)
                .fma(0.15f, up);
        addFacetedEllipsoid(cocoCenter, right, up, depth, r, r * 0.95f, r, 7, 12, COCONUT_HUSK_COLOR);
        float e = r * 0.11f;
        addCoconutEye(cocoCenter, right, up, depth, r, -r * 0.22f, r * 0.34f, e);
        addCoconutEye(cocoCenter, right, up, depth, r, r * 0.22f, r * 0.34f, e);
        addCoconutEye(cocoCenter, right, up, depth, r, 0.0f, r * 0.02f, e);
    }

    /**
     * Places an eye at offsets ox and oy in the husk's right/up plane, then pushes it along depth
     * out to the sphere surface of radius r, sunk in by a quarter of its size. For the upper eyes,
     * ox = ±0.0283 and oy = 0.0438, so surf ≈ sqrt(0.01659 - 0.00080 - 0.00192) ≈ 0.1178 and the
     * eye centre sits about 0.114 out. Math.max keeps the root real if an offset falls outside r.
     */
    private void addCoconutEye(
            Vector3f cocoCenter,
            org.joml.Vector3f right,
            org.joml.Vector3f up,
            org.joml.Vector3f depth,
            float r,
            float ox,
            float oy,
            float e
    ) {
        float surf = (float) Math.sqrt(Math.max(0.0f, r * r - ox * ox - oy * oy));
        org.joml.Vector3f ec = modelDScratch.set(cocoCenter)
                .fma(ox, right)
                .fma(oy, up)
                .fma(surf - e * 0.25f, depth);
        // The eye is half as thick along depth as across, so it forms a shallow bump on the shell.
        addFacetedEllipsoid(ec, right, up, depth, e, e, e * 0.5f, 4, 8, COCONUT_EYE_COLOR);
    }

    /**
     * Uses the same mapping as the held-block detail: box coordinate 0 becomes -size and 2 becomes
     * +size on each axis, with half-extents of (x1 - x0) / 2 × size. The workbench therefore fills
     * the space of a held cube.
     */
    private void addHeldWorkbench(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        final float scale = 2.0f;
        final float size = HELD_BLOCK_SIZE;
        WorkbenchGeometry.forEachItemBox((x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelDScratch
                    .set(center)
                    .fma(localX, right)
                    .fma(localY, up)
                    .fma(localZ, depth);
            addFlatCuboid(
                    boxCenter,
                    right,
                    ((x1 - x0) / scale) * size,
                    up,
                    ((y1 - y0) / scale) * size,
                    depth,
                    ((z1 - z0) / scale) * size,
                    color
            );
        });
    }

    /**
     * Draws glass from its structure boxes, using the same held-cube mapping as the workbench,
     * instead of tiled faces.
     */
    private void addHeldGlass(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        final float scale = 2.0f;
        final float size = HELD_BLOCK_SIZE;
        GlassGeometry.forEachStructureBox((x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelDScratch
                    .set(center)
                    .fma(localX, right)
                    .fma(localY, up)
                    .fma(localZ, depth);
            addFlatCuboid(
                    boxCenter,
                    right,
                    ((x1 - x0) / scale) * size,
                    up,
                    ((y1 - y0) / scale) * size,
                    depth,
                    ((z1 - z0) / scale) * size,
                    color
            );
        });
    }

    /**
     * Draws the window from its structure boxes, using the same held-cube mapping as the
     * workbench.
     */
    private void addHeldWindow(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        final float scale = 2.0f;
        final float size = HELD_BLOCK_SIZE;
        WindowGeometry.forEachStructureBox((x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelDScratch
                    .set(center)
                    .fma(localX, right)
                    .fma(localY, up)
                    .fma(localZ, depth);
            addFlatCuboid(
                    boxCenter,
                    right,
                    ((x1 - x0) / scale) * size,
                    up,
                    ((y1 - y0) / scale) * size,
                    depth,
                    ((z1 - z0) / scale) * size,
                    color
            );
        });
    }

    /**
     * Builds a steak from stacked slabs on a basis tilted toward the viewer. meatNormal leans from
     * up toward depth, meatLong leans from right toward up, and meatWide is their cross product.
     * Cooked and raw meat differ only in the slab colours; the bone uses one colour for both.
     */
    private void addHeldMeat(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, boolean cooked) {
        org.joml.Vector3f meatCenter = modelIScratch.set(center)
                .fma(0.16f, up)
                .fma(-0.05f, right);
        org.joml.Vector3f meatNormal = modelAScratch.set(up).fma(0.60f, depth).normalize();
        org.joml.Vector3f meatLong = modelBScratch.set(right).fma(0.22f, up).normalize();
        org.joml.Vector3f meatWide = modelHScratch.set(meatNormal).cross(meatLong).normalize();
        float[] meatColor = cooked ? COOKED_MEAT_COLOR : RAW_MEAT_COLOR;
        setColor(modelColorScratch, meatColor[0], meatColor[1], meatColor[2]);
        addCuboid(meatCenter, meatLong, 0.150f, meatWide, 0.110f, meatNormal, 0.040f, modelColorScratch);

        float[] centerColor = cooked ? COOKED_MEAT_CENTER_COLOR : RAW_MEAT_CENTER_COLOR;
        setColor(modelColorScratch, centerColor[0], centerColor[1], centerColor[2]);
        // The centre slab sits 0.028 along the normal with half-thickness 0.020, so its top at
        // 0.048 rises 0.008 above the main slab's 0.040.
        addCuboid(
                modelCScratch.set(meatCenter).fma(0.028f, meatNormal),
                meatLong,
                0.100f,
                meatWide,
                0.068f,
                meatNormal,
                0.020f,
                modelColorScratch
        );

        float[] rimColor = cooked ? COOKED_MEAT_RIM_COLOR : RAW_MEAT_RIM_COLOR;
        setColor(modelColorScratch, rimColor[0], rimColor[1], rimColor[2]);
        // The rim strip sits 0.095 along the width axis with half-width 0.024, covering
        // 0.071..0.119, so it runs along the main slab's 0.110 edge and overhangs it slightly.
        addCuboid(
                modelDScratch.set(meatCenter).fma(0.095f, meatWide),
                meatLong,
                0.135f,
                meatWide,
                0.024f,
                meatNormal,
                0.036f,
                modelColorScratch
        );

        // The bone points back along -meatLong, bent toward -meatWide, and is placed at the slab's
        // -long end, just past its 0.150 half-length.
        org.joml.Vector3f boneAxis = modelEScratch.set(meatLong).mul(-1.0f).fma(-0.55f, meatWide).normalize();
        org.joml.Vector3f boneSide = modelFScratch.set(meatWide).mul(1.0f).fma(-0.55f, meatLong).normalize();
        setColor(modelColorScratch, RAW_MEAT_BONE_COLOR[0], RAW_MEAT_BONE_COLOR[1], RAW_MEAT_BONE_COLOR[2]);
        addCuboid(
                modelGScratch.set(meatCenter)
                        .fma(-0.165f, meatLong)
                        .fma(-0.070f, meatWide),
                boneAxis,
                0.080f,
                boneSide,
                0.028f,
                meatNormal,
                0.028f,
                modelColorScratch
        );
    }

    /**
     * The ingot body is a trapezoid. The tapered cuboid's length runs along barUp with half-height
     * 0.052, and its half-width is 0.150 at the bottom and 0.108 at the top. A pale strip at
     * +0.054 lies just over the 0.052 top and matches the narrower top width, and a darker
     * 0.150-wide plate at -0.050 lines the base.
     */
    private void addIronIngot(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        org.joml.Vector3f barRight = modelAScratch.set(right).fma(0.12f, up).normalize();
        org.joml.Vector3f barUp = modelBScratch.set(up).fma(-0.10f, depth).normalize();
        org.joml.Vector3f barDepth = modelDScratch.set(depth).fma(0.08f, right).normalize();

        setColor(modelColorScratch, 0.76f, 0.78f, 0.83f);
        addTaperedCuboid(
                modelCScratch.set(center),
                modelEScratch.set(barUp).mul(0.052f),
                modelFScratch.set(barRight).mul(0.150f),
                modelGScratch.set(barRight).mul(0.108f),
                modelHScratch.set(barDepth).mul(0.072f),
                modelColorScratch
        );

        setColor(modelColorScratch, 0.92f, 0.94f, 0.98f);
        addCuboid(
                modelCScratch.set(center).fma(0.054f, barUp),
                barRight,
                0.108f,
                barUp,
                0.013f,
                barDepth,
                0.070f,
                modelColorScratch
        );

        setColor(modelColorScratch, 0.50f, 0.52f, 0.58f);
        addCuboid(
                modelCScratch.set(center).fma(-0.050f, barUp),
                barRight,
                0.150f,
                barUp,
                0.010f,
                barDepth,
                0.073f,
                modelColorScratch
        );
    }

    /**
     * The body tapers the opposite way from the ingot, with half-width 0.100 at the bottom and
     * 0.160 at the top, so it widens toward the rim. A recess, or water when waterFilled is true,
     * sits at +0.145 just above the 0.140 top, and two rim strips at ±0.071 depth cover the front
     * and back edges.
     */
    private void addBucket(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, boolean waterFilled) {
        org.joml.Vector3f bucketCenter = modelIScratch.set(center)
                .fma(0.04f, up)
                .fma(-0.03f, right);
        addTaperedCuboid(
                bucketCenter,
                modelAScratch.set(up).mul(0.140f),
                modelBScratch.set(right).mul(0.100f),
                modelCScratch.set(right).mul(0.160f),
                modelDScratch.set(depth).mul(0.075f),
                BUCKET_BODY_COLOR
        );

        addCuboid(
                modelEScratch.set(bucketCenter).fma(0.145f, up),
                right,
                0.142f,
                up,
                0.008f,
                depth,
                0.058f,
                waterFilled ? BUCKET_WATER_COLOR : BUCKET_RECESS_COLOR
        );
        addCuboid(
                modelEScratch.set(bucketCenter).fma(0.146f, up).fma(0.071f, depth),
                right,
                0.170f,
                up,
                0.014f,
                depth,
                0.012f,
                BUCKET_RIM_COLOR
        );
        addCuboid(
                modelEScratch.set(bucketCenter).fma(0.146f, up).fma(-0.071f, depth),
                right,
                0.170f,
                up,
                0.014f,
                depth,
                0.012f,
                BUCKET_RIM_COLOR
        );

        // The handle is three beams: one from each top corner (±0.160 right, 0.150 up) to a crown
        // point (±0.100, 0.300), and one between the crowns. Each beam's width axis crosses its
        // own direction, so the side beams use right and the top beam, which runs along right,
        // uses up.
        org.joml.Vector3f leftRim = modelEScratch.set(bucketCenter).fma(-0.160f, right).fma(0.150f, up);
        org.joml.Vector3f leftCrown = modelFScratch.set(bucketCenter).fma(-0.100f, right).fma(0.300f, up);
        org.joml.Vector3f rightCrown = modelGScratch.set(bucketCenter).fma(0.100f, right).fma(0.300f, up);
        org.joml.Vector3f rightRim = modelHScratch.set(bucketCenter).fma(0.160f, right).fma(0.150f, up);
        addBeamBetween(leftRim, leftCrown, right, depth, 0.009f, BUCKET_HANDLE_COLOR);
        addBeamBetween(leftCrown, rightCrown, up, depth, 0.009f, BUCKET_HANDLE_COLOR);
        addBeamBetween(rightCrown, rightRim, right, depth, 0.009f, BUCKET_HANDLE_COLOR);
    }

    /**
     * Coal returns early into addRawCoalLump. Any other item reaching here gets an orange chunk
     * built from a tapered body, a light edge block, a dark block and a small dark tapered piece.
     * modelColorScratch is refilled with the dark colour once and serves both of the last two
     * pieces.
     */
    private void addResourceChunk(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, ItemType item) {
        if (item.isCoal()) {
            addRawCoalLump(center, right, up, depth, 1.0f);
            return;
        }

        setColor(modelColorScratch, 0.90f, 0.39f, 0.19f);
        setColor(modelEdgeColorScratch, 1.0f, 0.63f, 0.34f);
        org.joml.Vector3f chunkRight = modelAScratch.set(right).fma(0.24f, up).normalize();
        org.joml.Vector3f chunkUp = modelBScratch.set(up).fma(-0.18f, depth).normalize();
        org.joml.Vector3f chunkDepth = modelDScratch.set(depth).fma(0.16f, right).normalize();
        addTaperedCuboid(
                modelCScratch.set(center).fma(-0.02f, right),
                modelEScratch.set(chunkRight).mul(0.125f),
                modelFScratch.set(chunkUp).mul(0.095f),
                modelGScratch.set(chunkUp).mul(0.050f),
                modelHScratch.set(chunkDepth).mul(0.095f),
                modelColorScratch
        );
        addCuboid(
                modelCScratch.set(center).fma(0.075f, right).fma(0.065f, up).fma(0.015f, depth),
                chunkRight,
                0.055f,
                chunkUp,
                0.040f,
                chunkDepth,
                0.070f,
                modelEdgeColorScratch
        );
        setColor(modelColorScratch, 0.50f, 0.18f, 0.09f);
        addCuboid(
                modelCScratch.set(center).fma(-0.085f, right).fma(-0.045f, up).fma(0.025f, depth),
                chunkRight,
                0.060f,
                chunkUp,
                0.048f,
                chunkDepth,
                0.052f,
                modelColorScratch
        );
        addTaperedCuboid(
                modelCScratch.set(center).fma(0.018f, right).fma(-0.080f, up).fma(-0.030f, depth),
                modelEScratch.set(chunkDepth).mul(0.072f),
                modelFScratch.set(chunkRight).mul(0.052f),
                modelGScratch.set(chunkRight).mul(0.026f),
                modelHScratch.set(chunkUp).mul(0.040f),
                modelColorScratch
        );
    }

    /**
     * Builds a lump from one large faceted ellipsoid and three smaller light and dark ones on a
     * slightly tilted basis. Every offset and radius is multiplied by scale, so scale 1.0 gives a
     * main body with radii 0.142, 0.126 and 0.122. The lump emits (6×18 + 4×12 + 4×12 + 3×10) × 6
     * = 1404 vertices.
     */
    private void addRawCoalLump(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, float scale) {
        org.joml.Vector3f chunkRight = modelAScratch.set(right).fma(0.18f, up).normalize();
        org.joml.Vector3f chunkUp = modelBScratch.set(up).fma(-0.12f, depth).normalize();
        org.joml.Vector3f chunkDepth = modelDScratch.set(depth).fma(0.12f, right).normalize();

        addFacetedEllipsoid(
                modelCScratch.set(center).fma(-0.006f * scale, right),
                chunkRight,
                chunkUp,
                chunkDepth,
                0.142f * scale,
                0.126f * scale,
                0.122f * scale,
                6,
                18,
                RAW_COAL_BASE_COLOR
        );
        addFacetedEllipsoid(
                modelCScratch.set(center).fma(0.050f * scale, right).fma(0.052f * scale, up).fma(0.018f * scale, depth),
                chunkRight,
                chunkUp,
                chunkDepth,
                0.056f * scale,
                0.032f * scale,
                0.044f * scale,
                4,
                12,
                RAW_COAL_LIGHT_COLOR
        );
        addFacetedEllipsoid(
                modelCScratch.set(center).fma(-0.064f * scale, right).fma(-0.038f * scale, up).fma(0.024f * scale, depth),
                chunkRight,
                chunkUp,
                chunkDepth,
                0.052f * scale,
                0.042f * scale,
                0.048f * scale,
                4,
                12,
                RAW_COAL_DARK_COLOR
        );
        addFacetedEllipsoid(
                modelCScratch.set(center).fma(0.012f * scale, right).fma(0.078f * scale, up).fma(-0.030f * scale, depth),
                chunkRight,
                chunkUp,
                chunkDepth,
                0.036f * scale,
                0.018f * scale,
                0.032f * scale,
                3,
                10,
                RAW_COAL_LIGHT_COLOR
        );
    }

    /**
     * Draws a forearm and hand along armAxis, which leans off up. The forearm is centred 0.235
     * back with half-length 0.450, spanning -0.685..0.215. The hand block is centred at +0.265
     * with half-length 0.085, spanning 0.180..0.350, so the two overlap by 0.035. The hand is
     * flat-lit while the forearm gets per-face shading.
     */
    private void addEmptyHand(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        org.joml.Vector3f armAxis = modelAScratch.set(up).fma(-0.14f, right).fma(-0.04f, depth).normalize();
        org.joml.Vector3f armRight = modelBScratch.set(right).normalize();
        org.joml.Vector3f armDepth = modelDScratch.set(depth).normalize();
        addCuboid(
                modelCScratch.set(center).fma(-0.235f, armAxis).fma(0.015f, armDepth),
                armRight,
                0.108f,
                armAxis,
                0.450f,
                armDepth,
                0.092f,
                HAND_SKIN_DARK_COLOR
        );
        addFlatCuboid(
                modelCScratch.set(center).fma(0.265f, armAxis).fma(0.015f, armDepth),
                armRight,
                0.110f,
                armAxis,
                0.085f,
                armDepth,
                0.094f,
                HAND_SKIN_COLOR
        );
    }

    /**
     * Draws two rails at ±0.18 right with half-height 0.36, and one rung per LADDER_RUNG_OFFSETS
     * entry. Each rung's half-width of 0.18 reaches from one rail centre to the other.
     */
    private void addLadder(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        addCuboid(modelCScratch.set(center).fma(-0.18f, right), right, 0.022f, up, 0.36f, depth, 0.020f, LADDER_RAIL_COLOR);
        addCuboid(modelCScratch.set(center).fma(0.18f, right), right, 0.022f, up, 0.36f, depth, 0.020f, LADDER_RAIL_COLOR);
        for (float offset : LADDER_RUNG_OFFSETS) {
            addCuboid(modelCScratch.set(center).fma(offset, up), right, 0.18f, up, 0.020f, depth, 0.022f, LADDER_RUNG_COLOR);
        }
    }

    /**
     * Builds a pick from a tilted handle with a pommel and two bands, a head 0.38 up the handle, a
     * highlight strip on top of the head, an edge-coloured collar where head meets handle, and two
     * tapered tips. Edge and highlight colours come from the head colour: a 0.8 channel gives
     * 0.592 for the edge and min(1, 1.024) = 1.0 for the highlight.
     */
    private void addPick(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, ItemType item) {
        org.joml.Vector3f handleUp = modelAScratch.set(up).fma(-0.42f, right).normalize();
        org.joml.Vector3f handleRight = modelBScratch.set(right).fma(0.18f, up).normalize();
        org.joml.Vector3f handleCenter = modelCScratch.set(center).fma(-0.11f, handleUp).fma(-0.02f, handleRight);
        addCuboid(handleCenter, handleRight, 0.018f, handleUp, 0.46f, depth, 0.022f, PICK_HANDLE_COLOR);
        addCuboid(modelDScratch.set(handleCenter).fma(-0.38f, handleUp), handleRight, 0.024f, handleUp, 0.055f, depth, 0.024f, PICK_POMMEL_COLOR);
        addCuboid(modelDScratch.set(handleCenter).fma(-0.12f, handleUp), handleRight, 0.021f, handleUp, 0.016f, depth, 0.025f, PICK_POMMEL_COLOR);
        addCuboid(modelDScratch.set(handleCenter).fma(-0.18f, handleUp), handleRight, 0.021f, handleUp, 0.016f, depth, 0.025f, PICK_POMMEL_COLOR);

        org.joml.Vector3f headRight = modelDScratch.set(right).fma(0.14f, up).normalize();
        org.joml.Vector3f headUp = modelEScratch.set(up).fma(-0.12f, right).normalize();
        org.joml.Vector3f headCenter = modelFScratch.set(handleCenter).fma(0.38f, handleUp).fma(0.03f, headRight);
        // headColor may be modelColorScratch itself, so nothing here refills that array before the
        // head cuboid uses it. The edge and highlight colours go into their own arrays.
        float[] headColor = pickHeadColor(item);
        setColor(modelEdgeColorScratch, headColor[0] * 0.74f, headColor[1] * 0.74f, headColor[2] * 0.74f);
        setColor(modelHighlightColorScratch,
                Math.min(1.0f, headColor[0] * 1.28f),
                Math.min(1.0f, headColor[1] * 1.28f),
                Math.min(1.0f, headColor[2] * 1.28f)
        );
        addCuboid(headCenter, headRight, 0.112f, headUp, 0.024f, depth, 0.028f, headColor);
        addCuboid(modelGScratch.set(headCenter).fma(0.020f, headUp), headRight, 0.106f, headUp, 0.006f, depth, 0.029f, modelHighlightColorScratch);
        addCuboid(modelGScratch.set(headCenter).fma(-0.035f, handleUp), handleRight, 0.026f, handleUp, 0.040f, depth, 0.030f, modelEdgeColorScratch);

        // The tip axes point out from each end of the head, the left one negated and bent down and
        // the right one bent up. Across headUp, each tip narrows from 0.026 or 0.023 down to
        // 0.006.
        org.joml.Vector3f leftTipAxis = modelGScratch.set(headRight).negate().fma(-0.30f, headUp).normalize();
        org.joml.Vector3f rightTipAxis = modelHScratch.set(headRight).fma(0.22f, headUp).normalize();
        addTaperedCuboid(
                modelIScratch.set(headCenter).fma(-0.150f, headRight).fma(-0.020f, headUp),
                modelJScratch.set(leftTipAxis).mul(0.068f),
                modelXScratch.set(headUp).mul(0.026f),
                modelYScratch.set(headUp).mul(0.006f),
                modelZScratch.set(depth).mul(0.025f),
                modelEdgeColorScratch
        );
        addTaperedCuboid(
                modelIScratch.set(headCenter).fma(0.150f, headRight).fma(0.014f, headUp),
                modelJScratch.set(rightTipAxis).mul(0.062f),
                modelXScratch.set(headUp).mul(0.023f),
                modelYScratch.set(headUp).mul(0.006f),
                modelZScratch.set(depth).mul(0.024f),
                modelEdgeColorScratch
        );
    }

    /**
     * WOOD_PICK uses a fixed brown. Any other item copies its icon colour into modelColorScratch
     * and returns that shared array, which the next call overwrites.
     */
    private float[] pickHeadColor(ItemType item) {
        if (item == ItemType.WOOD_PICK) {
            return WOOD_PICK_HEAD_COLOR;
        }
        setColor(modelColorScratch, item.iconRed(), item.iconGreen(), item.iconBlue());
        return modelColorScratch;
    }

    /**
     * Lays every part along swordUp from a handle centred 0.26 below the anchor, with a pommel at
     * -0.27 and a wide guard at +0.25 from the handle centre. The blade centre is 0.58 above the
     * handle centre. The blade body spans -0.325..0.365 around it, and the tapered tip, centred at
     * +0.44 with half-length 0.09, continues from 0.35 to 0.53 while narrowing from 0.040 to
     * 0.006.
     */
    private void addSword(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, ItemType item) {
        org.joml.Vector3f swordUp = modelAScratch.set(up).fma(0.22f, right).normalize();
        org.joml.Vector3f swordRight = modelBScratch.set(right).fma(-0.18f, up).normalize();
        float[] bladeColor = swordBladeColor(item);
        float[] edgeColor = swordEdgeColor(item);

        org.joml.Vector3f handleCenter = modelCScratch.set(center).fma(-0.26f, swordUp);
        addCuboid(handleCenter, swordRight, 0.022f, swordUp, 0.25f, depth, 0.026f, SWORD_HANDLE_COLOR);
        addCuboid(modelDScratch.set(handleCenter).fma(-0.27f, swordUp), swordRight, 0.06f, swordUp, 0.04f, depth, 0.036f, SWORD_POMMEL_COLOR);
        addCuboid(modelDScratch.set(handleCenter).fma(0.25f, swordUp), swordRight, 0.19f, swordUp, 0.035f, depth, 0.034f, SWORD_POMMEL_COLOR);

        org.joml.Vector3f bladeCenter = modelDScratch.set(handleCenter).fma(0.58f, swordUp);
        addCuboid(modelEScratch.set(bladeCenter).fma(0.02f, swordUp), swordRight, 0.042f, swordUp, 0.345f, depth, 0.024f, bladeColor);
        // The edge strip is narrower than the blade (0.011 against 0.042) but thicker along depth
        // (0.028 against 0.024), so it shows as a line on both flat sides.
        addCuboid(modelEScratch.set(bladeCenter).fma(0.03f, swordUp), swordRight, 0.011f, swordUp, 0.350f, depth, 0.028f, edgeColor);
        addTaperedCuboid(
                modelEScratch.set(bladeCenter).fma(0.44f, swordUp),
                modelFScratch.set(swordUp).mul(0.090f),
                modelGScratch.set(swordRight).mul(0.040f),
                modelHScratch.set(swordRight).mul(0.006f),
                modelIScratch.set(depth).mul(0.022f),
                bladeColor
        );
    }

    /**
     * WOOD_SWORD and IRON_SWORD have their own colours, and any other item falls through to stone.
     * swordEdgeColor follows the same rule.
     */
    private static float[] swordBladeColor(ItemType item) {
        if (item == ItemType.WOOD_SWORD) {
            return WOOD_SWORD_BLADE_COLOR;
        }
        return item == ItemType.IRON_SWORD ? IRON_SWORD_BLADE_COLOR : STONE_SWORD_BLADE_COLOR;
    }

    private static float[] swordEdgeColor(ItemType item) {
        if (item == ItemType.WOOD_SWORD) {
            return WOOD_SWORD_EDGE_COLOR;
        }
        return item == ItemType.IRON_SWORD ? IRON_SWORD_EDGE_COLOR : STONE_SWORD_EDGE_COLOR;
    }

    /**
     * Draws two limbs centred ±0.34 along bowUp, each with half-length 0.30, so the tips are 0.64
     * from the centre, plus a thicker grip. pull is the eased charge, and it moves the string's
     * meeting point along depth by 0.045 + 0.34 × pull, from 0.045 at rest to 0.385 at full draw.
     * Each string half is a beam from a tip to that point.
     */
    private void addBow(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, float pull, ItemType bowAmmo) {
        org.joml.Vector3f bowUp = modelAScratch.set(up).fma(0.12f, right).normalize();
        org.joml.Vector3f bowRight = modelBScratch.set(right).fma(-0.10f, up).normalize();
        org.joml.Vector3f upper = modelCScratch.set(center).fma(0.34f, bowUp);
        org.joml.Vector3f lower = modelDScratch.set(center).fma(-0.34f, bowUp);
        org.joml.Vector3f grip = modelEScratch.set(center).fma(-0.04f, bowRight);

        addCuboid(upper, bowRight, 0.045f, bowUp, 0.30f, depth, 0.038f, BOW_WOOD_COLOR);
        addCuboid(lower, bowRight, 0.045f, bowUp, 0.30f, depth, 0.038f, BOW_WOOD_COLOR);
        addCuboid(grip, bowRight, 0.060f, bowUp, 0.115f, depth, 0.052f, BOW_GRIP_COLOR);

        org.joml.Vector3f upperTip = modelFScratch.set(upper).fma(0.30f, bowUp);
        org.joml.Vector3f lowerTip = modelGScratch.set(lower).fma(-0.30f, bowUp);
        org.joml.Vector3f stringNock = modelHScratch.set(center).fma(0.045f + pull * 0.34f, depth).fma(-0.015f, bowRight);
        addBeamBetween(upperTip, stringNock, bowRight, depth, 0.009f, BOW_STRING_COLOR);
        addBeamBetween(lowerTip, stringNock, bowRight, depth, 0.009f, BOW_STRING_COLOR);
        // An arrow appears only once the draw passes 0.03 and the ammo is an arrow. It is centred
        // 0.30 back from the string point with its shaft axis set to -depth, so its nock lands
        // 0.052 beyond the string along depth and its head 0.74 the other way.
        if (pull > 0.03f && bowAmmo != null && bowAmmo.isArrow()) {
            addHeldArrow(modelIScratch.set(stringNock).fma(-0.30f, depth), bowRight, bowUp, modelJScratch.set(depth).negate(), bowAmmo);
        }
    }

    /**
     * Builds an arrow whose length runs along the depth argument. The shaft has half-length 0.34,
     * and the head tapers from 0.052 to 0.008 around +0.44, spanning 0.355..0.525. A collar sits
     * at 0.345, two crossed fletching tapers at -0.27 (one across right, one across up) and a nock
     * at -0.352. Magical arrows add an outer aura box and use the blue colours; a null item draws
     * a plain arrow.
     */
    private void addHeldArrow(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, ItemType item) {
        org.joml.Vector3f arrowCenter = arrowCenterScratch.set(center);
        org.joml.Vector3f arrowRight = arrowRightScratch.set(right);
        org.joml.Vector3f arrowUp = arrowUpScratch.set(up);
        org.joml.Vector3f arrowDepth = arrowDepthScratch.set(depth);
        boolean magical = item != null && item.isMagicalArrow();
        if (magical) {
            addCuboid(arrowCenter, arrowRight, 0.038f, arrowUp, 0.038f, arrowDepth, 0.39f, MAGICAL_ARROW_AURA_COLOR);
        }
        addCuboid(arrowCenter, arrowRight, 0.016f, arrowUp, 0.016f, arrowDepth, 0.34f, magical ? MAGICAL_ARROW_SHAFT_COLOR : ARROW_SHAFT_COLOR);
        addTaperedCuboid(
                modelAScratch.set(arrowCenter).fma(0.44f, arrowDepth),
                modelBScratch.set(arrowDepth).mul(0.085f),
                modelCScratch.set(arrowRight).mul(0.052f),
                modelDScratch.set(arrowRight).mul(0.008f),
                modelEScratch.set(arrowUp).mul(0.040f),
                magical ? MAGICAL_ARROW_HEAD_COLOR : ARROW_HEAD_COLOR
        );
        addCuboid(modelAScratch.set(arrowCenter).fma(0.345f, arrowDepth), arrowRight, 0.022f, arrowUp, 0.022f, arrowDepth, 0.016f, magical ? MAGICAL_ARROW_COLLAR_COLOR : ARROW_COLLAR_COLOR);
        float[] fletchColor = magical ? MAGICAL_ARROW_FLETCH_COLOR : ARROW_FLETCH_COLOR;
        addTaperedCuboid(modelAScratch.set(arrowCenter).fma(-0.27f, arrowDepth), modelFScratch.set(arrowDepth).mul(0.065f), modelGScratch.set(arrowRight).mul(0.046f), modelHScratch.set(arrowRight).mul(0.014f), modelIScratch.set(arrowUp).mul(0.009f), fletchColor);
        addTaperedCuboid(modelAScratch.set(arrowCenter).fma(-0.27f, arrowDepth), modelFScratch.set(arrowDepth).mul(0.065f), modelGScratch.set(arrowUp).mul(0.046f), modelHScratch.set(arrowUp).mul(0.014f), modelIScratch.set(arrowRight).mul(0.009f), fletchColor);
        addCuboid(modelAScratch.set(arrowCenter).fma(-0.352f, arrowDepth), arrowRight, 0.014f, arrowUp, 0.014f, arrowDepth, 0.012f, magical ? MAGICAL_ARROW_NOCK_COLOR : ARROW_NOCK_COLOR);
    }

    /**
     * Only SUNFLOWER counts as tall, with stem top 0.20, head half-size 0.115 and a longer stem,
     * against 0.10 and 0.095 for other flowers. The head is centred at stemTop + 0.70 × headHalf
     * and the centre disc at stemTop + 1.35 × headHalf, which for a sunflower is 0.2805 and
     * 0.35525 along flowerUp. Petal and centre colours come from FlowerGeometry for each flower
     * block.
     */
    private void addHeldFlower(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth, Block flower) {
        org.joml.Vector3f flowerUp = modelAScratch.set(up).fma(0.26f, right).normalize();
        org.joml.Vector3f flowerRight = modelBScratch.set(right).fma(-0.18f, up).normalize();
        org.joml.Vector3f shifted = modelCScratch.set(center).fma(-0.15f, right).fma(0.13f, up);
        boolean tall = flower == Block.SUNFLOWER;
        float stemTop = tall ? 0.20f : 0.10f;
        addCuboid(
                modelDScratch.set(shifted).fma(tall ? -0.06f : -0.10f, flowerUp),
                flowerRight, 0.022f, flowerUp, tall ? 0.26f : 0.20f, depth, 0.020f,
                FlowerGeometry.STEM_COLOR
        );
        org.joml.Vector3f leafAxis = modelEScratch.set(flowerRight).fma(0.45f, flowerUp).normalize();
        addCuboid(
                modelDScratch.set(shifted).fma(-0.04f, flowerUp).fma(0.055f, leafAxis),
                leafAxis, 0.055f, flowerUp, 0.016f, depth, 0.014f,
                FlowerGeometry.LEAF_COLOR
        );
        float headHalf = tall ? 0.115f : 0.095f;
        addCuboid(
                modelDScratch.set(shifted).fma(stemTop + headHalf * 0.70f, flowerUp),
                flowerRight, headHalf, flowerUp, headHalf * 0.72f, depth, headHalf * 0.85f,
                FlowerGeometry.petalColor(flower)
        );
        addCuboid(
                modelDScratch.set(shifted).fma(stemTop + headHalf * 1.35f, flowerUp),
                flowerRight, headHalf * 0.42f, flowerUp, headHalf * 0.30f, depth, headHalf * 0.42f,
                FlowerGeometry.centerColor(flower)
        );
    }

    private static final float[] MAGIC_DUST_BASE_COLOR = new float[] {0.36f, 0.66f, 0.88f};
    private static final float[] MAGIC_DUST_MID_COLOR = new float[] {0.55f, 0.85f, 1.0f};
    private static final float[] MAGIC_DUST_SPARK_COLOR = new float[] {0.88f, 0.98f, 1.0f};

    /**
     * Stacks three shrinking boxes up from a base shifted left and down, then adds one small spark
     * up and to the right of the top box.
     */
    private void addHeldMagicDust(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        org.joml.Vector3f shifted = modelCScratch.set(center).fma(-0.06f, right).fma(-0.04f, up);
        addCuboid(shifted, right, 0.115f, up, 0.045f, depth, 0.100f, MAGIC_DUST_BASE_COLOR);
        addCuboid(
                modelDScratch.set(shifted).fma(0.07f, up),
                right, 0.075f, up, 0.038f, depth, 0.065f,
                MAGIC_DUST_MID_COLOR
        );
        addCuboid(
                modelDScratch.set(shifted).fma(0.125f, up),
                right, 0.035f, up, 0.028f, depth, 0.032f,
                MAGIC_DUST_SPARK_COLOR
        );
        addCuboid(
                modelDScratch.set(shifted).fma(0.16f, up).fma(0.09f, right),
                right, 0.016f, up, 0.016f, depth, 0.016f,
                MAGIC_DUST_SPARK_COLOR
        );
    }

    /**
     * Builds a feather on a tilted basis from a thicker quill at the bottom, a thin spine, two
     * barbs per FEATHER_VANE_ALONG entry (side +1 and -1) and a tapered tip at +0.285. That makes
     * 19 boxes, or 684 vertices.
     */
    private void addHeldFeather(Vector3f center, org.joml.Vector3f right, org.joml.Vector3f up, org.joml.Vector3f depth) {
        org.joml.Vector3f featherUp = modelAScratch.set(up).fma(0.24f, right).normalize();
        org.joml.Vector3f featherRight = modelBScratch.set(right).fma(-0.20f, up).normalize();
        org.joml.Vector3f shifted = modelCScratch.set(center).fma(-0.19f, right).fma(0.22f, up);
        addCuboid(modelDScratch.set(shifted).fma(-0.22f, featherUp), featherRight, 0.013f, featherUp, 0.085f, depth, 0.011f, FEATHER_QUILL_COLOR);
        addCuboid(modelDScratch.set(shifted).fma(0.05f, featherUp), featherRight, 0.009f, featherUp, 0.205f, depth, 0.008f, FEATHER_SPINE_COLOR);
        for (int i = 0; i < FEATHER_VANE_ALONG.length; i++) {
            addHeldFeatherBarb(shifted, featherUp, featherRight, depth, 1.0f, FEATHER_VANE_ALONG[i], FEATHER_VANE_LENGTH[i], FEATHER_VANE_WIDTH[i], FEATHER_VANE_COLORS[i]);
            addHeldFeatherBarb(shifted, featherUp, featherRight, depth, -1.0f, FEATHER_VANE_ALONG[i], FEATHER_VANE_LENGTH[i], FEATHER_VANE_WIDTH[i], FEATHER_VANE_COLORS[i]);
        }
        addTaperedCuboid(modelDScratch.set(shifted).fma(0.285f, featherUp), modelEScratch.set(featherUp).mul(0.050f), modelFScratch.set(featherRight).mul(0.027f), modelGScratch.set(featherRight).mul(0.004f), modelHScratch.set(depth).mul(0.008f), FEATHER_TIP_COLOR);
    }

    /**
     * Starts the barb at the spine point `along` and runs it outward toward `side`, tilted upward
     * by 0.52 before normalizing. The tapered box is centred half a length out so its base sits on
     * the spine; for entry 3, a length of 0.135 puts the centre 0.0675 out. Across featherUp it
     * narrows from width to 0.3 × width.
     */
    private void addHeldFeatherBarb(Vector3f spineCenter, org.joml.Vector3f featherUp, org.joml.Vector3f featherRight, org.joml.Vector3f depth, float side, float along, float length, float width, float[] color) {
        org.joml.Vector3f anchor = modelDScratch.set(spineCenter).fma(along, featherUp);
        org.joml.Vector3f axis = modelEScratch.set(featherRight).mul(side).fma(0.52f, featherUp).normalize();
        org.joml.Vector3f halfLength = modelFScratch.set(axis).mul(length * 0.5f);
        org.joml.Vector3f center = modelGScratch.set(anchor).add(halfLength);
        addTaperedCuboid(center, halfLength, modelHScratch.set(featherUp).mul(width), modelIScratch.set(featherUp).mul(width * 0.30f), modelJScratch.set(depth).mul(0.008f), color);
    }

    /**
     * Draws a box from start to end whose cross-section is 2 × halfThickness along the normalized
     * width and depth axes. Endpoints closer than 0.001 (squared length ≤ 1e-6) draw nothing.
     * axis.mul(0.5) halves beamAxisScratch in place, turning it into the half-length vector that
     * the five-argument addCuboid expects.
     */
    private void addBeamBetween(Vector3f start, Vector3f end, org.joml.Vector3f widthAxis, org.joml.Vector3f depthAxis, float halfThickness, float[] color) {
        org.joml.Vector3f axis = beamAxisScratch.set(end).sub(start);
        if (axis.lengthSquared() <= 0.000001f) {
            return;
        }
        org.joml.Vector3f center = beamCenterScratch.set(start).add(end).mul(0.5f);
        addCuboid(
                center,
                beamWidthScratch.set(widthAxis).normalize().mul(halfThickness),
                axis.mul(0.5f),
                beamDepthScratch.set(depthAxis).normalize().mul(halfThickness),
                color
        );
    }

    /**
     * Draws a box from a centre and three half-extent vectors, with corners at center ± x ± y ± z.
     * Each face uses its axis vector or its negation as the normal, normalized in addFace, plus a
     * fixed shade that brightens +y (1.08) and darkens -y (0.58). A zero-length axis drops the two
     * faces whose normal it supplies, since addFace skips a zero normal.
     */
    private void addCuboid(Vector3f center, org.joml.Vector3f x, org.joml.Vector3f y, org.joml.Vector3f z, float[] color) {
        Vector3f p000 = setCorner(cornerScratch[0], center, x, y, z, -1.0f, -1.0f, -1.0f);
        Vector3f p100 = setCorner(cornerScratch[1], center, x, y, z, 1.0f, -1.0f, -1.0f);
        Vector3f p010 = setCorner(cornerScratch[2], center, x, y, z, -1.0f, 1.0f, -1.0f);
        Vector3f p110 = setCorner(cornerScratch[3], center, x, y, z, 1.0f, 1.0f, -1.0f);
        Vector3f p001 = setCorner(cornerScratch[4], center, x, y, z, -1.0f, -1.0f, 1.0f);
        Vector3f p101 = setCorner(cornerScratch[5], center, x, y, z, 1.0f, -1.0f, 1.0f);
        Vector3f p011 = setCorner(cornerScratch[6], center, x, y, z, -1.0f, 1.0f, 1.0f);
        Vector3f p111 = setCorner(cornerScratch[7], center, x, y, z, 1.0f, 1.0f, 1.0f);

        addFace(p100, p110, p111, p101, x.x, x.y, x.z, color, 0.86f);
        addFace(p001, p011, p010, p000, -x.x, -x.y, -x.z, color, 0.70f);
        addFace(p010, p011, p111, p110, y.x, y.y, y.z, color, 1.08f);
        addFace(p001, p000, p100, p101, -y.x, -y.y, -y.z, color, 0.58f);
        addFace(p101, p111, p011, p001, z.x, z.y, z.z, color, 0.96f);
        addFace(p000, p010, p110, p100, -z.x, -z.y, -z.z, color, 0.74f);
    }

    /**
     * Scales each axis by its half-extent into modelX-ZScratch before delegating. Those scratch
     * vectors must not be passed as axes, because a later one would be read after an earlier one
     * has been overwritten.
     */
    private void addFlatCuboid(Vector3f center, org.joml.Vector3f axisX, float scaleX, org.joml.Vector3f axisY, float scaleY, org.joml.Vector3f axisZ, float scaleZ, float[] color) {
        addFlatCuboid(
                center,
                modelXScratch.set(axisX).mul(scaleX),
                modelYScratch.set(axisY).mul(scaleY),
                modelZScratch.set(axisZ).mul(scaleZ),
                color
        );
    }

    /**
     * Uses the same corners as addCuboid, but every face gets shade 1.0, so all six sides come out
     * the same colour.
     */
    private void addFlatCuboid(Vector3f center, org.joml.Vector3f x, org.joml.Vector3f y, org.joml.Vector3f z, float[] color) {
        Vector3f p000 = setCorner(cornerScratch[0], center, x, y, z, -1.0f, -1.0f, -1.0f);
        Vector3f p100 = setCorner(cornerScratch[1], center, x, y, z, 1.0f, -1.0f, -1.0f);
        Vector3f p010 = setCorner(cornerScratch[2], center, x, y, z, -1.0f, 1.0f, -1.0f);
        Vector3f p110 = setCorner(cornerScratch[3], center, x, y, z, 1.0f, 1.0f, -1.0f);
        Vector3f p001 = setCorner(cornerScratch[4], center, x, y, z, -1.0f, -1.0f, 1.0f);
        Vector3f p101 = setCorner(cornerScratch[5], center, x, y, z, 1.0f, -1.0f, 1.0f);
        Vector3f p011 = setCorner(cornerScratch[6], center, x, y, z, -1.0f, 1.0f, 1.0f);
        Vector3f p111 = setCorner(cornerScratch[7], center, x, y, z, 1.0f, 1.0f, 1.0f);

        // Every face uses the light direction as its normal, so all sides are lit evenly.
        float nx = LIGHT_DIRECTION.x;
        float ny = LIGHT_DIRECTION.y;
        float nz = LIGHT_DIRECTION.z;
        addFace(p100, p110, p111, p101, nx, ny, nz, color, 1.0f);
        addFace(p001, p011, p010, p000, nx, ny, nz, color, 1.0f);
        addFace(p010, p011, p111, p110, nx, ny, nz, color, 1.0f);
        addFace(p001, p000, p100, p101, nx, ny, nz, color, 1.0f);
        addFace(p101, p111, p011, p001, nx, ny, nz, color, 1.0f);
        addFace(p000, p010, p110, p100, nx, ny, nz, color, 1.0f);
    }

    /**
     * Scales each axis by its half-extent into modelX-ZScratch before delegating, so those scratch
     * vectors must not be passed as axes.
     */
    private void addCuboid(Vector3f center, org.joml.Vector3f ax, float sx, org.joml.Vector3f ay, float sy, org.joml.Vector3f az, float sz, float[] color) {
        addCuboid(
                center,
                modelXScratch.set(ax).mul(sx),
                modelYScratch.set(ay).mul(sy),
                modelZScratch.set(az).mul(sz),
                color
        );
    }

    /**
     * Works like addCuboid, except the end at center - length has half-width baseWidth and the end
     * at center + length has tipWidth, with the same depth half-extent at both ends. Because the
     * sides slope, each face's normal comes from the cross product of its own edges in
     * addQuadFace, not from an axis.
     */
    private void addTaperedCuboid(Vector3f center, org.joml.Vector3f length, org.joml.Vector3f baseWidth, org.joml.Vector3f tipWidth, org.joml.Vector3f depth, float[] color) {
        Vector3f p000 = cornerScratch[0].set(center).sub(length).sub(baseWidth).sub(depth);
        Vector3f p100 = cornerScratch[1].set(center).sub(length).add(baseWidth).sub(depth);
        Vector3f p010 = cornerScratch[2].set(center).add(length).sub(tipWidth).sub(depth);
        Vector3f p110 = cornerScratch[3].set(center).add(length).add(tipWidth).sub(depth);
        Vector3f p001 = cornerScratch[4].set(center).sub(length).sub(baseWidth).add(depth);
        Vector3f p101 = cornerScratch[5].set(center).sub(length).add(baseWidth).add(depth);
        Vector3f p011 = cornerScratch[6].set(center).add(length).sub(tipWidth).add(depth);
        Vector3f p111 = cornerScratch[7].set(center).add(length).add(tipWidth).add(depth);

        addQuadFace(p100, p110, p111, p101, color, 0.92f);
        addQuadFace(p001, p011, p010, p000, color, 0.70f);
        addQuadFace(p010, p011, p111, p110, color, 1.08f);
        addQuadFace(p001, p000, p100, p101, color, 0.58f);
        addQuadFace(p101, p111, p011, p001, color, 0.96f);
        addQuadFace(p000, p010, p110, p100, color, 0.74f);
    }

    /**
     * Approximates an ellipsoid with latitudeBands × segments quads of six vertices each. Each
     * band runs between latitudes phiA and phiB in -π/2..π/2; sin gives the unit height and cos
     * the ring radius, so the first and last bands close at the poles. Lower-ring vertices get
     * shade 0.88 and upper-ring vertices 1.0, which gives each band a gradient.
     */
    private void addFacetedEllipsoid(
            Vector3f center,
            org.joml.Vector3f axisX,
            org.joml.Vector3f axisY,
            org.joml.Vector3f axisZ,
            float radiusX,
            float radiusY,
            float radiusZ,
            int latitudeBands,
            int segments,
            float[] color
    ) {
        for (int lat = 0; lat < latitudeBands; lat++) {
            double phiA = -Math.PI * 0.5 + Math.PI * lat / latitudeBands;
            double phiB = -Math.PI * 0.5 + Math.PI * (lat + 1) / latitudeBands;
            float yA = (float) Math.sin(phiA);
            float yB = (float) Math.sin(phiB);
            float rA = (float) Math.cos(phiA);
            float rB = (float) Math.cos(phiB);
            for (int seg = 0; seg < segments; seg++) {
                double thetaA = Math.PI * 2.0 * seg / segments;
                double thetaB = Math.PI * 2.0 * (seg + 1) / segments;
                float x00 = rA * (float) Math.cos(thetaA);
                float z00 = rA * (float) Math.sin(thetaA);
                float x01 = rA * (float) Math.cos(thetaB);
                float z01 = rA * (float) Math.sin(thetaB);
                float x10 = rB * (float) Math.cos(thetaA);
                float z10 = rB * (float) Math.sin(thetaA);
                float x11 = rB * (float) Math.cos(thetaB);
                float z11 = rB * (float) Math.sin(thetaB);
                // Two triangles per quad: (lower A, upper A, upper B) and (lower A, upper B, lower
                // B).
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x00, yA, z00, color, 0.88f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x10, yB, z10, color, 1.0f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x11, yB, z11, color, 1.0f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x00, yA, z00, color, 0.88f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x11, yB, z11, color, 1.0f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x01, yA, z01, color, 0.88f);
            }
        }
    }

    /**
     * Maps a unit-sphere point into the ellipsoid by scaling each component by its radius along
     * its axis. The normal is the unscaled unit point taken through the same axes, normalized
     * unless its length is near zero.
     */
    private void addEllipsoidVertex(
            Vector3f center,
            org.joml.Vector3f axisX,
            org.joml.Vector3f axisY,
            org.joml.Vector3f axisZ,
            float radiusX,
            float radiusY,
            float radiusZ,
            float localX,
            float localY,
            float localZ,
            float[] color,
            float shade
    ) {
        float px = center.x + axisX.x * localX * radiusX + axisY.x * localY * radiusY + axisZ.x * localZ * radiusZ;
        float py = center.y + axisX.y * localX * radiusX + axisY.y * localY * radiusY + axisZ.y * localZ * radiusZ;
        float pz = center.z + axisX.z * localX * radiusX + axisY.z * localY * radiusY + axisZ.z * localZ * radiusZ;
        float nx = axisX.x * localX + axisY.x * localY + axisZ.x * localZ;
        float ny = axisX.y * localX + axisY.y * localY + axisZ.y * localZ;
        float nz = axisX.z * localX + axisY.z * localY + axisZ.z * localZ;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 0.000001f) {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        vertexBuffer.put(px).put(py).put(pz);
        vertexBuffer.put(nx).put(ny).put(nz);
        vertexBuffer.put(color[0] * shade).put(color[1] * shade).put(color[2] * shade);
    }

    private static void setColor(float[] destination, float red, float green, float blue) {
        destination[0] = red;
        destination[1] = green;
        destination[2] = blue;
    }

    private static Vector3f[] createCornerScratch() {
        Vector3f[] vectors = new Vector3f[8];
        for (int i = 0; i < vectors.length; i++) {
            vectors[i] = new Vector3f();
        }
        return vectors;
    }

    private static Vector3f setCorner(Vector3f destination, Vector3f center, org.joml.Vector3f x, org.joml.Vector3f y, org.joml.Vector3f z, float sx, float sy, float sz) {
        return destination.set(center).fma(sx, x).fma(sy, y).fma(sz, z);
    }

    /**
     * Normalizes the given normal and emits the quad as triangles a-b-c and a-c-d. A normal of
     * length ≤ 1e-6 drops the whole face.
     */
    private void addFace(Vector3f a, Vector3f b, Vector3f c, Vector3f d, float normalX, float normalY, float normalZ, float[] color, float shade) {
        float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (length <= 0.000001f) {
            return;
        }
        float nx = normalX / length;
        float ny = normalY / length;
        float nz = normalZ / length;
        addVertex(a, nx, ny, nz, color, shade);
        addVertex(b, nx, ny, nz, color, shade);
        addVertex(c, nx, ny, nz, color, shade);
        addVertex(a, nx, ny, nz, color, shade);
        addVertex(c, nx, ny, nz, color, shade);
        addVertex(d, nx, ny, nz, color, shade);
    }

    /**
     * The normal is (b - a) × (c - a), so it follows the face's actual orientation and its
     * direction depends on corner order. A degenerate face with a near-zero cross product emits
     * nothing.
     */
    private void addQuadFace(Vector3f a, Vector3f b, Vector3f c, Vector3f d, float[] color, float shade) {
        float abX = b.x - a.x;
        float abY = b.y - a.y;
        float abZ = b.z - a.z;
        float acX = c.x - a.x;
        float acY = c.y - a.y;
        float acZ = c.z - a.z;
        float nx = abY * acZ - abZ * acY;
        float ny = abZ * acX - abX * acZ;
        float nz = abX * acY - abY * acX;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length <= 0.000001f) {
            return;
        }
        nx /= length;
        ny /= length;
        nz /= length;
        addVertex(a, nx, ny, nz, color, shade);
        addVertex(b, nx, ny, nz, color, shade);
        addVertex(c, nx, ny, nz, color, shade);
        addVertex(a, nx, ny, nz, color, shade);
        addVertex(c, nx, ny, nz, color, shade);
        addVertex(d, nx, ny, nz, color, shade);
    }

    /**
     * Writes nine floats per vertex. Colour is multiplied by shade with no clamp, so a shade above
     * 1 can push a channel above 1.
     */
    private void addVertex(Vector3f position, float nx, float ny, float nz, float[] color, float shade) {
        vertexBuffer.put(position.x).put(position.y).put(position.z);
        vertexBuffer.put(nx).put(ny).put(nz);
        vertexBuffer.put(color[0] * shade).put(color[1] * shade).put(color[2] * shade);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamps, then applies 3t² - 2t³: 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float clamped = clamp(value, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }
}
