/*
 * Each frame this renderer builds one interleaved stream of vertices (position, normal and color)
 * for the dropped items near the camera, then draws the whole stream with a single triangle call.
 * render picks the items within range, up to a cap. For each one, addItem works out a spinning,
 * bobbing frame from the item's age and hands that frame to a per-type model builder. The builders
 * combine a few primitives (cuboids, tapered cuboids, faceted ellipsoids, beams and tiled block
 * faces), and every primitive ends in addVertex or addEllipsoidVertex, which append nine floats to
 * the shared vertexBuffer. Builders reuse the same scratch vectors, so a builder must not keep a
 * value in a scratch vector that a callee overwrites. The GL objects are created in the
 * constructor and freed by close, and both need a current GL context.
 */
package com.elrolia.engine;

import com.elrolia.inventory.ItemType;
import com.elrolia.item.DroppedItem;
import com.elrolia.world.BlockColors;
import com.elrolia.world.CampfireGeometry;
import com.elrolia.world.FlowerGeometry;
import com.elrolia.world.GlassGeometry;
import com.elrolia.world.OreDetail;
import com.elrolia.world.ElroLia;
import com.elrolia.world.WindowGeometry;
import com.elrolia.world.WoodDetail;
import com.elrolia.world.WorkbenchGeometry;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Renders dropped items as small hovering, spinning models inside the world.
 */
public final class DroppedItemRenderer implements AutoCloseable {
    /**
     * Nine floats per vertex: three for position, three for normal and three for color, in the
     * order the constructor's attribute pointers expect.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * Per-item vertex budget, used only to size the buffer for MAX_RENDERED_ITEMS items. The whole
     * frame must fit in that total, because FloatBuffer.put throws once the buffer is full. The
     * largest built-in count that can be read off here is the coal lump: 648 + 288 + 288 + 180 =
     * 1404 vertices.
     */
    private static final int VERTICES_PER_ITEM = 1536;
    /**
     * Per-frame cap on drawn items. Items beyond the cap are skipped in list order, whatever their
     * distance.
     */
    private static final int MAX_RENDERED_ITEMS = 192;
    /**
     * Half-extent of block items, so a plain cube measures 0.8 units on each side. The glass,
     * window, workbench and detail mappings scale to this same size.
     */
    private static final float BLOCK_ITEM_SIZE = 0.4f;
    /**
     * Each cube face is split into a 3x3 grid, which gives 9 quads (54 vertices) per face and 324
     * vertices per cube before any detail.
     */
    private static final int BLOCK_ITEM_TILES = 3;
    /**
     * Fixed pseudo-coordinates passed to BlockColors.colorFor, so every dropped copy of a block
     * gets the same tile pattern wherever it lies.
     */
    private static final int BLOCK_ITEM_HASH_X = 12;
    private static final int BLOCK_ITEM_HASH_Y = 34;
    private static final int BLOCK_ITEM_HASH_Z = 56;
    private static final float RENDER_DISTANCE = 192.0f;
    /**
     * Kept squared so the distance test needs no square root: 192 squared is 36864.
     */
    private static final float RENDER_DISTANCE_SQUARED = RENDER_DISTANCE * RENDER_DISTANCE;
    /**
     * RGB triples in the 0..1 range. They are scaled by a per-face shade factor when written, and
     * are never changed at runtime.
     */
    private static final float[] LADDER_RAIL_COLOR = {0.45f, 0.26f, 0.10f};
    private static final float[] LADDER_RUNG_COLOR = {0.66f, 0.42f, 0.18f};
    private static final float[] LADDER_RUNG_OFFSETS = {-0.14f, 0.0f, 0.14f};
    private static final float[] PICK_HANDLE_COLOR = {0.42f, 0.25f, 0.11f};
    private static final float[] SWORD_HANDLE_COLOR = {0.34f, 0.20f, 0.08f};
    private static final float[] SWORD_POMMEL_COLOR = {0.22f, 0.13f, 0.06f};
    private static final float[] WOOD_SWORD_BLADE_COLOR = {0.56f, 0.35f, 0.15f};
    private static final float[] STONE_SWORD_BLADE_COLOR = {0.68f, 0.68f, 0.62f};
    private static final float[] IRON_SWORD_BLADE_COLOR = {0.72f, 0.76f, 0.84f};
    private static final float[] BOW_WOOD_COLOR = {0.48f, 0.29f, 0.12f};
    private static final float[] BOW_GRIP_COLOR = {0.24f, 0.15f, 0.07f};
    private static final float[] BOW_STRING_COLOR = {0.82f, 0.78f, 0.66f};
    private static final float[] MAGICAL_ARROW_AURA_COLOR = {0.10f, 0.42f, 0.95f};
    private static final float[] MAGICAL_ARROW_SHAFT_COLOR = {0.24f, 0.72f, 1.00f};
    private static final float[] ARROW_SHAFT_COLOR = {0.42f, 0.25f, 0.10f};
    private static final float[] MAGICAL_ARROW_HEAD_COLOR = {0.72f, 0.96f, 1.00f};
    private static final float[] ARROW_HEAD_COLOR = {0.62f, 0.62f, 0.58f};
    private static final float[] MAGICAL_ARROW_FLETCH_COLOR = {0.72f, 0.92f, 1.00f};
    private static final float[] ARROW_FLETCH_COLOR = {0.78f, 0.74f, 0.62f};
    private static final float[] FEATHER_SPINE_COLOR = {0.86f, 0.76f, 0.52f};
    private static final float[] FEATHER_QUILL_COLOR = {0.90f, 0.83f, 0.66f};
    private static final float[] FEATHER_TIP_COLOR = {0.99f, 0.99f, 0.92f};
    private static final float[] RAW_COAL_BASE_COLOR = {0.31f, 0.295f, 0.26f};
    private static final float[] RAW_COAL_DARK_COLOR = {0.215f, 0.205f, 0.18f};
    private static final float[] RAW_COAL_LIGHT_COLOR = {0.52f, 0.485f, 0.385f};
    private static final float[] BUCKET_BODY_COLOR = {0.60f, 0.65f, 0.73f};
    private static final float[] BUCKET_RIM_COLOR = {0.88f, 0.92f, 0.98f};
    private static final float[] BUCKET_HANDLE_COLOR = {0.76f, 0.81f, 0.89f};
    private static final float[] BUCKET_RECESS_COLOR = {0.20f, 0.24f, 0.30f};
    private static final float[] BUCKET_WATER_COLOR = {0.10f, 0.46f, 0.84f};
    /**
     * Four parallel tables with one entry per barb row (eight rows). For each row they give the
     * offset along the spine, the barb length, the barb width and the color, all before the
     * feather's 1.7 scale.
     */
    private static final float[] FEATHER_VANE_ALONG = {-0.12f, -0.065f, -0.01f, 0.045f, 0.10f, 0.155f, 0.21f, 0.255f};
    private static final float[] FEATHER_VANE_LENGTH = {0.10f, 0.115f, 0.130f, 0.135f, 0.130f, 0.115f, 0.095f, 0.065f};
    private static final float[] FEATHER_VANE_WIDTH = {0.040f, 0.046f, 0.049f, 0.051f, 0.049f, 0.046f, 0.038f, 0.030f};
    private static final float[][] FEATHER_VANE_COLORS = {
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
    /**
     * Starts with room for one item's worth of floats. render grows it once through ensureCapacity
     * before the first write, and after that the same buffer is reused every frame.
     */
    private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(VERTICES_PER_ITEM * FLOATS_PER_VERTEX);
    /**
     * These four vectors hold the current item's frame and must stay untouched while the item's
     * builder runs. No builder writes to them.
     */
    private final Vector3f itemCenterScratch = new Vector3f();
    private final Vector3f itemRightScratch = new Vector3f();
    private final Vector3f itemUpScratch = new Vector3f();
    private final Vector3f itemDepthScratch = new Vector3f();
    /**
     * Scratch vectors shared by all builders. The eight-argument addCuboid overwrites modelX,
     * modelY and modelZ, so a builder may keep a value across that call only in the other model
     * vectors.
     */
    private final Vector3f modelCenterScratch = new Vector3f();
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
    /**
     * Used only inside addBeamBetween, so callers can pass model scratch vectors as beam endpoints
     * and those vectors stay intact.
     */
    private final Vector3f beamAxisScratch = new Vector3f();
    private final Vector3f beamCenterScratch = new Vector3f();
    private final Vector3f beamWidthScratch = new Vector3f();
    private final Vector3f beamDepthScratch = new Vector3f();
    /**
     * Reused color slots. The edge slot lets a builder keep a second color alive while the main
     * slot changes.
     */
    private final float[] modelColorScratch = new float[3];
    private final float[] modelEdgeColorScratch = new float[3];
    /**
     * Eight corner slots for cuboids. addTiledBlockFace uses only the first four.
     */
    private final Vector3f[] cornerScratch = createCornerScratch();

    /**
     * Creates the vertex array and buffer and records the attribute layout: location 0 holds the
     * position at byte 0, location 1 the normal at byte 12 and location 2 the color at byte 24,
     * with a 36-byte stride. Both bindings are reset to 0 afterwards, so later GL state elsewhere
     * cannot change this VAO by accident.
     */
    public DroppedItemRenderer() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createBasic();

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride, 6L * Float.BYTES);
        GL20.glEnableVertexAttribArray(2);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    /**
     * Rebuilds and re-uploads every vertex on each call, because the spin and bob depend on
     * timeSeconds.
     */
    public void render(List<DroppedItem> items, Camera camera, Matrix4fc projection, float timeSeconds, DayNightCycle.State skyState) {
        // An empty list returns before any buffer or GL work.
        if (items.isEmpty()) {
            return;
        }
        // Requests 192 × 1536 × 9 = 2,654,208 floats, about 10.6 MB. This allocates only on the
        // first call and is a no-op afterwards.
        ensureCapacity(MAX_RENDERED_ITEMS * VERTICES_PER_ITEM * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        int rendered = 0;
        for (DroppedItem item : items) {
            // The range test uses the item's resting position, without the hover and bob offsets.
            if (!shouldRenderItemAt(camera.position(), item.position())) {
                continue;
            }
            addItem(item, timeSeconds);
            rendered++;
            // The break comes after the increment, so exactly MAX_RENDERED_ITEMS items are drawn
            // at most.
            if (rendered >= MAX_RENDERED_ITEMS) {
                break;
            }
        }
        // flip sets the limit to the number of floats written and the position to 0, which is what
        // glBufferData reads.
        vertexBuffer.flip();
        // When every item is out of range, nothing was written, and the shader is never bound.
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        // Raises ambient light to at least 0.45. For example, a night value of 0.2 becomes 0.45,
        // while 0.7 passes through unchanged.
        shader.setFloat("uAmbientLight", Math.max(0.45f, skyState.ambientLight()));
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Replaces the whole buffer store each frame with GL_DYNAMIC_DRAW and uploads the floats
        // from position to limit.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        // The vertex count is the float count divided by nine. For example, one plain cube is 2916
        // floats, which gives 324 vertices.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
    }

    @Override
    public void close() {
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * The boundary is inclusive, so an item exactly 192 units away is still drawn.
     */
    static boolean shouldRenderItemAt(Vector3f cameraPosition, Vector3f itemPosition) {
        return cameraPosition.distanceSquared(itemPosition) <= RENDER_DISTANCE_SQUARED;
    }

    /**
     * The buffer only ever grows. Growing replaces it with an empty buffer, so this must run
     * before any writes in a frame, as render does.
     */
    private void ensureCapacity(int floats) {
        if (vertexBuffer.capacity() >= floats) {
            return;
        }
        vertexBuffer = BufferUtils.createFloatBuffer(floats);
    }

    /**
     * Builds the item's moving frame, then picks one model builder. Each builder appends its
     * triangles around center, using right, up and depth as its local axes.
     */
    private void addItem(DroppedItem item, float timeSeconds) {
        // The age is clamped at 0, so an item stamped in the future sits still at its starting
        // pose instead of moving backwards.
        float age = Math.max(0.0f, timeSeconds - (float) item.createdAtSeconds());
        // The bob equals (1 − cos(3.4·age))·0.08, so it runs from 0 to 0.16 with a period of about
        // 1.85 s. It starts at 0 when age is 0, so a new item rises smoothly without a jump.
        float bob = (1.0f - (float) Math.cos(age * 3.4f)) * 0.5f * 0.08f * 2.0f;
        float hover = 0.16f;
        // Turns at 1.55 rad/s, so a full turn takes about 4.05 s.
        float angle = age * 1.55f;
        Vector3f center = itemCenterScratch.set(item.position()).add(0.0f, hover + bob, 0.0f);
        Vector3f right = itemRightScratch.set((float) Math.cos(angle), 0.0f, (float) Math.sin(angle));
        Vector3f up = itemUpScratch.set(0.0f, 1.0f, 0.0f);
        // depth is right rotated 90° in the horizontal plane, which keeps the frame orthonormal.
        // For example, at angle 0 right is (1,0,0) and depth is (0,0,1).
        Vector3f depth = itemDepthScratch.set(-right.z, 0.0f, right.x);

        // The branches are tested in order and the first match wins. The exact-block checks
        // therefore come before the generic isBlockItem cube, and anything that matches no case
        // falls through to a stick tinted with its icon color.
        ItemType type = item.stack().item();
        if (type.isLadder()) {
            addLadder(center, right, up, depth);
        } else if (type.isFlower()) {
            addFlower(center, right, up, depth, type.block());
        } else if (type.isCampfire()) {
            addCampfire(center, right, up, depth);
        } else if (type.block() == ElroLia.Block.WORKBENCH) {
            addWorkbench(center, right, up, depth);
        } else if (type.block() == ElroLia.Block.COCONUT) {
            addCoconut(center, right, up, depth);
        } else if (type.block() == ElroLia.Block.GLASS) {
            addGlass(center, right, up, depth);
        } else if (type.block() == ElroLia.Block.WINDOW) {
            addWindow(center, right, up, depth);
        } else if (type.isBlockItem()) {
            addCube(center, right, up, depth, type.block(), BLOCK_ITEM_SIZE);
        } else if (type.isPickTool()) {
            addPick(center, right, up, depth, type);
        } else if (type.isSwordTool()) {
            addSword(center, right, up, depth, type);
        } else if (type.isBow()) {
            addBow(center, right, up, depth);
        } else if (type.isArrow()) {
            addArrow(center, right, up, depth, type);
        } else if (type.isFeather()) {
            addFeather(center, right, up, depth);
        } else if (type.isMagicDust()) {
            addMagicDust(center, right, up, depth);
        } else if (type.isBucket()) {
            addBucket(center, right, up, depth, type.isWaterBucket());
        } else if (type.isIronIngot()) {
            addIronIngot(center, right, up, depth);
        } else if (type.isCoal() || type.isRawIron()) {
            addResourceChunk(center, right, up, depth, type);
        } else if (type.isRawMeat() || type.isCookedMeat()) {
            addMeat(center, right, up, depth, type.isCookedMeat());
        } else {
            addStick(center, right, up, depth, type);
        }
    }

    /**
     * Maps each campfire box into item space. The box center moves by −2 on x and z and by −0.2 on
     * y, then everything is scaled by 0.24. For example, a box spanning x 1..3 is centered at
     * local 0 with a half-extent of 0.24.
     */
    private void addCampfire(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        final float scale = 2.0f;
        final float unit = 0.24f;
        CampfireGeometry.forEachStructureBox((x0, y0, z0, x1, y1, z1, color) -> {
            float localX = ((x0 + x1) * 0.5f - scale) * unit;
            float localY = ((y0 + y1) * 0.5f - scale * 0.1f) * unit;
            float localZ = ((z0 + z1) * 0.5f - scale) * unit;
            Vector3f boxCenter = modelCenterScratch.set(center)
                .fma(localX, right)
                .fma(localY, up)
                .fma(localZ, depth);
            setColor(modelColorScratch, color[0], color[1], color[2]);
            addCuboid(boxCenter, right,
                (x1 - x0) * 0.5f * unit, up,
                (y1 - y0) * 0.5f * unit, depth,
                (z1 - z0) * 0.5f * unit, modelColorScratch);
        });
    }

    /**
     * Builds three stacked slabs whose color depends on cooked, plus a bone. The slabs take depth
     * as their second axis and up as their third, so the fixed face shades land on different sides
     * than in most builders, while the normals still follow the real axes.
     */
    private void addMeat(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, boolean cooked) {
        final float scale = 2.0f;
        if (cooked) {
            setColor(modelColorScratch, 0.68f, 0.40f, 0.18f);
        } else {
            setColor(modelColorScratch, 0.90f, 0.42f, 0.44f);
        }
        addCuboid(center, right, 0.13f * scale, depth, 0.10f * scale, up, 0.036f * scale, modelColorScratch);
        if (cooked) {
            setColor(modelColorScratch, 0.83f, 0.58f, 0.32f);
        } else {
            setColor(modelColorScratch, 0.97f, 0.63f, 0.62f);
        }
        addCuboid(modelCScratch.set(center).fma(0.024f * scale, up), right, 0.086f * scale, depth, 0.062f * scale, up, 0.018f * scale, modelColorScratch);
        if (cooked) {
            setColor(modelColorScratch, 0.42f, 0.22f, 0.08f);
        } else {
            setColor(modelColorScratch, 0.64f, 0.24f, 0.27f);
        }
        addCuboid(modelDScratch.set(center).fma(0.086f * scale, depth), right, 0.118f * scale, depth, 0.022f * scale, up, 0.032f * scale, modelColorScratch);
        // In the right/depth plane the bone axis is (−1, −0.55) and the side axis is (−0.55, 1).
        // Their dot product is 0.55 − 0.55 = 0, so the bone box stays rectangular.
        Vector3f boneAxis = modelEScratch.set(right).mul(-1.0f).fma(-0.55f, depth).normalize();
        Vector3f boneSide = modelFScratch.set(depth).mul(1.00f).fma(-0.55f, right).normalize();
        setColor(modelColorScratch, 0.94f, 0.90f, 0.82f);
        addCuboid(modelGScratch.set(center).fma(-0.145f * scale, right).fma(-0.062f * scale, depth), boneAxis, 0.070f * scale, boneSide, 0.024f * scale, up, 0.024f * scale, modelColorScratch);
    }

    /**
     * The shell has radii 0.42, 0.399 and 0.42 and uses 7×12×6 = 504 vertices. It gets three dark
     * eyes of 192 vertices each, so the coconut totals 1080 vertices.
     */
    private void addCoconut(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        float r = 0.42f;
        setColor(modelColorScratch, 0.46f, 0.30f, 0.16f);
        addFacetedEllipsoid(center, right, up, depth, r, r * 0.95f, r, 7, 12, modelColorScratch);
        setColor(modelColorScratch, 0.15f, 0.09f, 0.04f);
        float e = 0.11f * r;
        addCoconutEye(center, right, up, depth, r, -0.22f * r, 0.34f * r, e);
        addCoconutEye(center, right, up, depth, r,  0.22f * r, 0.34f * r, e);
        addCoconutEye(center, right, up, depth, r,  0.00f * r, 0.02f * r, e);
    }

    /**
     * Seats an eye on the front (depth) side of a sphere of radius r. At offsets (ox, oy) the
     * surface depth is sqrt(r² − ox² − oy²), and the eye is pushed back a quarter of its size. For
     * example, with r = 0.42, ox = −0.0924 and oy = 0.1428, the surface is at 0.384, so the eye
     * sits at about 0.3725. Math.max keeps the square root from getting a negative argument.
     */
    private void addCoconutEye(Vector3f center, Vector3f right, Vector3f up, Vector3f depth,
                               float r, float ox, float oy, float e) {
        float surf = (float) Math.sqrt(Math.max(0.0f, r * r - ox * ox - oy * oy));
        Vector3f ec = modelCenterScratch.set(center)
            .fma(ox, right).fma(oy, up).fma(surf - e * 0.25f, depth);
        addFacetedEllipsoid(ec, right, up, depth, e, e, e * 0.5f, 4, 8, modelColorScratch);
    }

    /**
     * Maps glass boxes from a 0..2 space onto the ±BLOCK_ITEM_SIZE cube. A coordinate c goes to
     * (c/2 − 0.5)·0.8, and a size s becomes a half-extent of s/2·0.4. For example, a box spanning
     * 0..2 becomes the full cube, centered at 0 with a half-extent of 0.4.
     */
    private void addGlass(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        final float scale = 2.0f;
        final float size = BLOCK_ITEM_SIZE;
        GlassGeometry.forEachStructureBox((x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelCenterScratch.set(center)
                .fma(localX, right)
                .fma(localY, up)
                .fma(localZ, depth);
            setColor(modelColorScratch, color[0], color[1], color[2]);
            addCuboid(boxCenter, right,
                (x1 - x0) / scale * size, up,
                (y1 - y0) / scale * size, depth,
                (z1 - z0) / scale * size, modelColorScratch);
        });
    }

    /**
     * Uses the same 0..2 to ±0.4 mapping as addGlass, applied to the window's structure boxes.
     */
    private void addWindow(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        final float scale = 2.0f;
        final float size = BLOCK_ITEM_SIZE;
        WindowGeometry.forEachStructureBox((x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelCenterScratch.set(center)
                .fma(localX, right)
                .fma(localY, up)
                .fma(localZ, depth);
            setColor(modelColorScratch, color[0], color[1], color[2]);
            addCuboid(boxCenter, right,
                (x1 - x0) / scale * size, up,
                (y1 - y0) / scale * size, depth,
                (z1 - z0) / scale * size, modelColorScratch);
        });
    }

    /**
     * Uses the same mapping as addGlass, but reads the workbench's item-specific box list instead
     * of its structure boxes.
     */
    private void addWorkbench(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        final float scale = 2.0f;
        final float size = BLOCK_ITEM_SIZE;
        WorkbenchGeometry.forEachItemBox((x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelCenterScratch.set(center)
                .fma(localX, right)
                .fma(localY, up)
                .fma(localZ, depth);
            setColor(modelColorScratch, color[0], color[1], color[2]);
            addCuboid(boxCenter, right,
                (x1 - x0) / scale * size, up,
                (y1 - y0) / scale * size, depth,
                (z1 - z0) / scale * size, modelColorScratch);
        });
    }

    /**
     * Builds six tiled faces, each defined by a face offset n (a half-extent vector) and two
     * in-plane half-axes p and q. The face index 0..5 feeds the color hash so that faces differ.
     * Only the +up face sets the top flag, and the fixed shades range from 1.10 on top to 0.84
     * underneath.
     */
    private void addCube(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, ElroLia.Block block, float size) {
        Vector3f x = modelXScratch.set(right).mul(size);
        Vector3f y = modelYScratch.set(up).mul(size);
        Vector3f z = modelZScratch.set(depth).mul(size);
        Vector3f n = modelAScratch;
        Vector3f p = modelBScratch;
        Vector3f q = modelCScratch;
        addTiledBlockFace(center, n.set(x), p.set(y), q.set(z), block, false, 0, 0.98f);
        addTiledBlockFace(center, n.set(x).negate(), p.set(y), q.set(z).negate(), block, false, 1, 0.90f);
        addTiledBlockFace(center, n.set(y), p.set(z), q.set(x), block, true, 2, 1.10f);
        addTiledBlockFace(center, n.set(y).negate(), p.set(z).negate(), q.set(x), block, false, 3, 0.84f);
        addTiledBlockFace(center, n.set(z), p.set(y), q.set(x).negate(), block, false, 4, 1.02f);
        addTiledBlockFace(center, n.set(z).negate(), p.set(y), q.set(x), block, false, 5, 0.92f);
        // This runs after the faces because it overwrites the modelX, modelY and modelZ vectors
        // that hold the face axes.
        addBlockFaceDetail(center, right, up, depth, block, size);
    }

    /**
     * Splits one face into a 3x3 grid. The tile edges fall at coefficients −1, −1/3, 1/3 and 1, so
     * tile i = 1 spans −1/3..1/3. Each tile gets its own hashed color plus a grey jitter, and uses
     * the face normal n.
     */
    private void addTiledBlockFace(Vector3f center, Vector3f n, Vector3f p, Vector3f q, ElroLia.Block block, boolean top, int face, float shade) {
        for (int i = 0; i < BLOCK_ITEM_TILES; i++) {
            float p0 = -1.0f + 2.0f * i / BLOCK_ITEM_TILES;
            float p1 = -1.0f + 2.0f * (i + 1) / BLOCK_ITEM_TILES;
            for (int j = 0; j < BLOCK_ITEM_TILES; j++) {
                float q0 = -1.0f + 2.0f * j / BLOCK_ITEM_TILES;
                float q1 = -1.0f + 2.0f * (j + 1) / BLOCK_ITEM_TILES;
                // colorFor is given modelColorScratch as its output array. The jitter below is
                // then added to that same array.
                BlockColors.colorFor(
                    block,
                    BLOCK_ITEM_HASH_X + face * 5 + i,
                    BLOCK_ITEM_HASH_Y + face * 11 + j,
                    BLOCK_ITEM_HASH_Z + i * 3 + j * 7,
                    top,
                    modelColorScratch
                );
                // The int multiplications wrap around, which is harmless here because only the
                // bits of the hash matter.
                int jitterHash = BlockColors.mixHash((face * 31 + i * 7 + j) * 0x9E3779B9 ^ block.id() * 0x27D4EB2F);
                // The low four bits (0..15) map to −0.075..+0.075, and the same amount is added to
                // all three channels, which keeps the hue. The result is not clamped.
                float jitter = ((jitterHash & 0xF) - 7.5f) * 0.010f;
                modelColorScratch[0] += jitter;
                modelColorScratch[1] += jitter;
                modelColorScratch[2] += jitter;

                Vector3f a = setFaceCorner(cornerScratch[0], center, n, p, q, p0, q0);
                Vector3f b = setFaceCorner(cornerScratch[1], center, n, p, q, p1, q0);
                Vector3f c = setFaceCorner(cornerScratch[2], center, n, p, q, p1, q1);
                Vector3f d = setFaceCorner(cornerScratch[3], center, n, p, q, p0, q1);
                addFace(a, b, c, d, n.x, n.y, n.z, modelColorScratch, shade);
            }
        }
    }

    /**
     * Computes center + n + pc·p + qc·q, which is a point on the face plane offset by n.
     */
    private static Vector3f setFaceCorner(Vector3f destination, Vector3f center, Vector3f n, Vector3f p, Vector3f q, float pCoefficient, float qCoefficient) {
        return destination.set(center).add(n).fma(pCoefficient, p).fma(qCoefficient, q);
    }

    /**
     * Adds ore nuggets or wood detail boxes to a dropped cube, using the same 0..2 to ±size
     * mapping as addGlass and passing each box's own color through unchanged.
     */
    private void addBlockFaceDetail(
        Vector3f center,
        Vector3f right,
        Vector3f up,
        Vector3f depth,
        ElroLia.Block block,
        float size
    ) {
        boolean nuggets = OreDetail.hasNuggets(block);
        boolean wood = WoodDetail.hasDetail(block);
        // Blocks with neither kind of detail return here, before the lambda is created.
        if (!nuggets && !wood) {
            return;
        }
        final float scale = 2.0f;
        FlowerGeometry.BoxConsumer mapper = (x0, y0, z0, x1, y1, z1, color) -> {
            float localX = (((x0 + x1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localY = (((y0 + y1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            float localZ = (((z0 + z1) * 0.5f / scale) - 0.5f) * 2.0f * size;
            Vector3f boxCenter = modelCenterScratch.set(center)
                .fma(localX, right)
                .fma(localY, up)
                .fma(localZ, depth);
            addCuboid(boxCenter, right,
                (x1 - x0) / scale * size, up,
                (y1 - y0) / scale * size, depth,
                (z1 - z0) / scale * size, color);
        };
        // Queries all six faces at the fixed block position (0,0,0), so the detail pattern is the
        // same for every dropped copy.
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
     * A 1.04-unit-long bar tilted in the right/up plane. The two tilts differ (0.38 and −0.18), so
     * the axes are not perpendicular and the box is slightly sheared.
     */
    private void addStick(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, ItemType item) {
        Vector3f stickUp = modelAScratch.set(up).fma(0.38f, right).normalize();
        Vector3f stickRight = modelBScratch.set(right).fma(-0.18f, up).normalize();
        setColor(modelColorScratch, item.iconRed(), item.iconGreen(), item.iconBlue());
        addCuboid(center, stickRight, 0.09f, stickUp, 0.52f, depth, 0.09f, modelColorScratch);
    }

    /**
     * Builds a trapezoid bar whose length axis is barUp. The base half-width is 0.21 at the bottom
     * and narrows to 0.152 at the top. A lighter slab covers the top face and a darker, wider slab
     * covers the bottom face.
     */
    private void addIronIngot(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        final float scale = 2.0f;
        Vector3f barRight = modelAScratch.set(right).fma(0.12f, up).normalize();
        Vector3f barUp = modelBScratch.set(up).fma(-0.10f, depth).normalize();
        Vector3f barDepth = modelDScratch.set(depth).fma(0.08f, right).normalize();

        setColor(modelColorScratch, 0.76f, 0.78f, 0.83f);
        addTaperedCuboid(
            modelCenterScratch.set(center),
            modelCScratch.set(barUp).mul(0.036f * scale),
            modelEScratch.set(barRight).mul(0.105f * scale),
            modelFScratch.set(barRight).mul(0.076f * scale),
            modelGScratch.set(barDepth).mul(0.050f * scale),
            modelColorScratch
        );

        setColor(modelColorScratch, 0.92f, 0.94f, 0.98f);
        addCuboid(
            modelCenterScratch.set(center).fma(0.038f * scale, barUp),
            barRight,
            0.076f * scale,
            barUp,
            0.009f * scale,
            barDepth,
            0.049f * scale,
            modelColorScratch
        );

        setColor(modelColorScratch, 0.50f, 0.52f, 0.58f);
        addCuboid(
            modelCenterScratch.set(center).fma(-0.035f * scale, barUp),
            barRight,
            0.105f * scale,
            barUp,
            0.007f * scale,
            barDepth,
            0.051f * scale,
            modelColorScratch
        );
    }

    /**
     * Builds a body tapered along up, with a half-width of 0.13 at the bottom and 0.21 at the top.
     * It adds a top slab colored as water or as the empty recess, two rim strips at ±0.1 depth,
     * and a handle made of three beams.
     */
    private void addBucket(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, boolean water) {
        final float scale = 2.0f;
        Vector3f bucketCenter = modelCenterScratch.set(center).fma(0.020f * scale, up);
        addTaperedCuboid(
            bucketCenter,
            modelAScratch.set(up).mul(0.090f * scale),
            modelBScratch.set(right).mul(0.065f * scale),
            modelCScratch.set(right).mul(0.105f * scale),
            modelDScratch.set(depth).mul(0.052f * scale),
            BUCKET_BODY_COLOR
        );

        addCuboid(
            modelEScratch.set(bucketCenter).fma(0.094f * scale, up),
            right,
            0.092f * scale,
            up,
            0.006f * scale,
            depth,
            0.040f * scale,
            water ? BUCKET_WATER_COLOR : BUCKET_RECESS_COLOR
        );

        addCuboid(modelEScratch.set(bucketCenter).fma(0.095f * scale, up).fma(0.050f * scale, depth),
            right, 0.112f * scale, up, 0.009f * scale, depth, 0.008f * scale, BUCKET_RIM_COLOR);
        addCuboid(modelEScratch.set(bucketCenter).fma(0.095f * scale, up).fma(-0.050f * scale, depth),
            right, 0.112f * scale, up, 0.009f * scale, depth, 0.008f * scale, BUCKET_RIM_COLOR);

        // The four handle points sit in modelE through modelH at the same time. This works because
        // addBeamBetween writes only its own beam vectors and the corner slots.
        Vector3f leftRim = modelEScratch.set(bucketCenter)
            .fma(-0.105f * scale, right)
            .fma(0.097f * scale, up);
        Vector3f leftCrown = modelFScratch.set(bucketCenter)
            .fma(-0.066f * scale, right)
            .fma(0.195f * scale, up);
        Vector3f rightCrown = modelGScratch.set(bucketCenter)
            .fma(0.066f * scale, right)
            .fma(0.195f * scale, up);
        Vector3f rightRim = modelHScratch.set(bucketCenter)
            .fma(0.105f * scale, right)
            .fma(0.097f * scale, up);

        addBeamBetween(leftRim, leftCrown, right, depth, 0.006f * scale, BUCKET_HANDLE_COLOR);
        addBeamBetween(leftCrown, rightCrown, up, depth, 0.006f * scale, BUCKET_HANDLE_COLOR);
        addBeamBetween(rightCrown, rightRim, right, depth, 0.006f * scale, BUCKET_HANDLE_COLOR);
    }

    /**
     * Only coal and raw iron reach this method, and coal is handed off at once. Raw iron gets a
     * tapered main chunk, a bright edge block and two dark lumps.
     */
    private void addResourceChunk(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, ItemType item) {
        float scale = 2.0f;
        if (item.isCoal()) {
            addRawCoalLump(center, right, up, depth, scale);
            return;
        }

        setColor(modelColorScratch, 0.90f, 0.39f, 0.19f);
        setColor(modelEdgeColorScratch, 1.00f, 0.63f, 0.34f);
        Vector3f chunkRight = modelAScratch.set(right).fma(0.22f, up).normalize();
        Vector3f chunkUp = modelBScratch.set(up).fma(-0.18f, depth).normalize();
        Vector3f chunkDepth = modelDScratch.set(depth).fma(0.14f, right).normalize();

        addTaperedCuboid(
            modelCenterScratch.set(center).fma(-0.010f * scale, right),
            modelCScratch.set(chunkRight).mul(0.085f * scale),
            modelEScratch.set(chunkUp).mul(0.065f * scale),
            modelFScratch.set(chunkUp).mul(0.036f * scale),
            modelGScratch.set(chunkDepth).mul(0.065f * scale),
            modelColorScratch
        );

        addCuboid(
            modelCenterScratch.set(center).fma(0.050f * scale, right).fma(0.045f * scale, up),
            chunkRight,
            0.036f * scale,
            chunkUp,
            0.028f * scale,
            chunkDepth,
            0.047f * scale,
            modelEdgeColorScratch
        );

        // The dark color set here is reused by the final tapered lump below.
        setColor(modelColorScratch, 0.50f, 0.18f, 0.09f);
        addCuboid(
            modelCenterScratch.set(center).fma(-0.052f * scale, right).fma(-0.026f * scale, up),
            chunkRight,
            0.042f * scale,
            chunkUp,
            0.034f * scale,
            chunkDepth,
            0.040f * scale,
            modelColorScratch
        );

        addTaperedCuboid(
            modelCenterScratch.set(center).fma(0.018f * scale, right).fma(-0.055f * scale, up).fma(-0.020f * scale, depth),
            modelCScratch.set(chunkDepth).mul(0.050f * scale),
            modelEScratch.set(chunkRight).mul(0.038f * scale),
            modelFScratch.set(chunkRight).mul(0.018f * scale),
            modelGScratch.set(chunkUp).mul(0.030f * scale),
            modelColorScratch
        );
    }

    /**
     * Four faceted ellipsoids share one slightly tilted frame: a base, two highlights and a
     * shadow. Together they use 648 + 288 + 288 + 180 = 1404 vertices, which is within the
     * per-item budget.
     */
    private void addRawCoalLump(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, float scale) {
        Vector3f chunkRight = modelAScratch.set(right).fma(0.18f, up).normalize();
        Vector3f chunkUp = modelBScratch.set(up).fma(-0.12f, depth).normalize();
        Vector3f chunkDepth = modelDScratch.set(depth).fma(0.12f, right).normalize();

        addFacetedEllipsoid(
            modelCenterScratch.set(center).fma(-0.004f * scale, right),
            chunkRight,
            chunkUp,
            chunkDepth,
            0.104f * scale,
            0.092f * scale,
            0.090f * scale,
            6,
            18,
            RAW_COAL_BASE_COLOR
        );

        addFacetedEllipsoid(
            modelCenterScratch.set(center).fma(0.036f * scale, right).fma(0.038f * scale, up).fma(0.013f * scale, depth),
            chunkRight,
            chunkUp,
            chunkDepth,
            0.040f * scale,
            0.024f * scale,
            0.033f * scale,
            4,
            12,
            RAW_COAL_LIGHT_COLOR
        );

        addFacetedEllipsoid(
            modelCenterScratch.set(center).fma(-0.047f * scale, right).fma(-0.030f * scale, up).fma(0.018f * scale, depth),
            chunkRight,
            chunkUp,
            chunkDepth,
            0.038f * scale,
            0.032f * scale,
            0.036f * scale,
            4,
            12,
            RAW_COAL_DARK_COLOR
        );

        addFacetedEllipsoid(
            modelCenterScratch.set(center).fma(0.010f * scale, right).fma(0.058f * scale, up).fma(-0.022f * scale, depth),
            chunkRight,
            chunkUp,
            chunkDepth,
            0.027f * scale,
            0.014f * scale,
            0.024f * scale,
            3,
            10,
            RAW_COAL_LIGHT_COLOR
        );
    }

    /**
     * Builds two rails at ±0.24 along right, each 0.96 tall, with three rungs at −0.28, 0 and 0.28
     * along up. Each rung has a half-width of 0.24, so it reaches from one rail's center to the
     * other's.
     */
    private void addLadder(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        float scale = 2.0f;
        addCuboid(modelCenterScratch.set(center).fma(-0.12f * scale, right), right, 0.018f * scale, up, 0.24f * scale, depth, 0.018f * scale, LADDER_RAIL_COLOR);
        addCuboid(modelCenterScratch.set(center).fma( 0.12f * scale, right), right, 0.018f * scale, up, 0.24f * scale, depth, 0.018f * scale, LADDER_RAIL_COLOR);
        for (float offset : LADDER_RUNG_OFFSETS) {
            addCuboid(
                modelCenterScratch.set(center).fma(offset * scale, up),
                right,
                0.12f * scale,
                up,
                0.016f * scale,
                depth,
                0.018f * scale,
                LADDER_RUNG_COLOR
            );
        }
    }

    /**
     * The handle is centered 0.16 below the item center along the tilted handle axis. The head is
     * centered 0.44 above and tinted with the item's icon color. A second, smaller head box hangs
     * 0.24 to the side and 0.11 down to form the pick's point.
     */
    private void addPick(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, ItemType item) {
        float scale = 2.0f;
        Vector3f handleUp = modelAScratch.set(up).fma(0.30f, right).normalize();
        Vector3f handleRight = modelBScratch.set(right).fma(-0.16f, up).normalize();
        Vector3f handleCenter = modelCScratch.set(center).fma(-0.08f * scale, handleUp);

        addCuboid(handleCenter, handleRight, 0.030f * scale, handleUp, 0.34f * scale, depth, 0.034f * scale, PICK_HANDLE_COLOR);

        Vector3f headRight = modelDScratch.set(right).fma(0.08f, up).normalize();
        Vector3f headUp = modelEScratch.set(up).fma(-0.06f, right).normalize();
        Vector3f headCenter = modelFScratch.set(center).fma(0.22f * scale, handleUp);
        setColor(modelColorScratch, item.iconRed(), item.iconGreen(), item.iconBlue());
        addCuboid(headCenter, headRight, 0.15f * scale, headUp, 0.035f * scale, depth, 0.038f * scale, modelColorScratch);
        addCuboid(modelGScratch.set(headCenter).fma(-0.12f * scale, headRight).fma(-0.055f * scale, headUp), headRight, 0.038f * scale, headUp, 0.075f * scale, depth, 0.034f * scale, modelColorScratch);
    }

    /**
     * Stacks the handle, pommel, guard, blade, edge strip and a tapered tip along swordUp. The
     * edge color is the blade color × 1.18, capped at 1, so iron's 0.72, 0.76 and 0.84 become
     * about 0.850, 0.897 and 0.991.
     */
    private void addSword(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, ItemType item) {
        Vector3f swordUp = modelAScratch.set(up).fma(0.24f, right).normalize();
        Vector3f swordRight = modelBScratch.set(right).fma(-0.16f, up).normalize();
        float[] bladeColor = swordBladeColor(item);
        setColor(modelEdgeColorScratch,
            Math.min(1.0f, bladeColor[0] * 1.18f),
            Math.min(1.0f, bladeColor[1] * 1.18f),
            Math.min(1.0f, bladeColor[2] * 1.18f)
        );
        float scale = 2.0f;
        Vector3f handleCenter = modelCScratch.set(center).fma(-0.12f * scale, swordUp);
        addCuboid(handleCenter, swordRight, 0.018f * scale, swordUp, 0.14f * scale, depth, 0.022f * scale, SWORD_HANDLE_COLOR);
        addCuboid(
            modelDScratch.set(handleCenter).fma(-0.16f * scale, swordUp),
            swordRight,
            0.050f * scale,
            swordUp,
            0.034f * scale,
            depth,
            0.030f * scale,
            SWORD_POMMEL_COLOR
        );
        addCuboid(
            modelDScratch.set(handleCenter).fma(0.14f * scale, swordUp),
            swordRight,
            0.150f * scale,
            swordUp,
            0.028f * scale,
            depth,
            0.028f * scale,
            SWORD_POMMEL_COLOR
        );
        // bladeCenter lives in modelD. None of the later calls write to modelD, so it stays valid
        // for all three blade parts.
        Vector3f bladeCenter = modelDScratch.set(handleCenter).fma(0.34f * scale, swordUp);
        addCuboid(
            modelEScratch.set(bladeCenter).fma(0.020f * scale, swordUp),
            swordRight,
            0.045f * scale,
            swordUp,
            0.220f * scale,
            depth,
            0.024f * scale,
            bladeColor
        );
        // The edge strip is slightly deeper than the blade (0.052 against 0.048), so it shows on
        // both blade faces.
        addCuboid(
            modelEScratch.set(bladeCenter).fma(0.025f * scale, swordUp),
            swordRight,
            0.010f * scale,
            swordUp,
            0.225f * scale,
            depth,
            0.026f * scale,
            modelEdgeColorScratch
        );
        addTaperedCuboid(
            modelEScratch.set(bladeCenter).fma(0.290f * scale, swordUp),
            modelFScratch.set(swordUp).mul(0.070f * scale),
            modelGScratch.set(swordRight).mul(0.040f * scale),
            modelHScratch.set(swordRight).mul(0.006f * scale),
            modelXScratch.set(depth).mul(0.022f * scale),
            bladeColor
        );
    }

    /**
     * Wood and iron swords get their own blade colors, and every other item, including stone
     * swords, gets the stone color. The returned arrays are shared constants that callers only
     * read.
     */
    private static float[] swordBladeColor(ItemType item) {
        if (item == ItemType.WOOD_SWORD) {
            return WOOD_SWORD_BLADE_COLOR;
        }
        return item == ItemType.IRON_SWORD ? IRON_SWORD_BLADE_COLOR : STONE_SWORD_BLADE_COLOR;
    }

    /**
     * The limb follows a parabola in depth: the offset is bulge·(1 − t²) for t from −1 to 1. That
     * is 0.38 at the middle and 0 at the tips, traced by eight beams whose end pieces are 0.7× as
     * thick. The grip sits at the apex, and the string runs straight between the tips.
     */
    private void addBow(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        final float scale = 2.0f;
        Vector3f bowUp = modelAScratch.set(up).fma(0.10f, right).normalize();
        Vector3f bowRight = modelBScratch.set(right).fma(-0.10f, up).normalize();
        float halfHeight = 0.42f * scale;
        float bulge = 0.19f * scale;
        float woodThick = 0.028f * scale;
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            float t0 = -1.0f + 2.0f * i / segments;
            float t1 = -1.0f + 2.0f * (i + 1) / segments;
            float thick = (i == 0 || i == segments - 1) ? woodThick * 0.7f : woodThick;
            modelCScratch.set(center).fma(t0 * halfHeight, bowUp).fma(bulge * (1.0f - t0 * t0), depth);
            modelDScratch.set(center).fma(t1 * halfHeight, bowUp).fma(bulge * (1.0f - t1 * t1), depth);
            addBeamBetween(modelCScratch, modelDScratch, bowRight, depth, thick, BOW_WOOD_COLOR);
        }

        addCuboid(
            modelCScratch.set(center).fma(bulge, depth),
            bowRight,
            0.046f * scale,
            bowUp,
            0.105f * scale,
            depth,
            0.052f * scale,
            BOW_GRIP_COLOR
        );

        modelCScratch.set(center).fma(-halfHeight, bowUp);
        modelDScratch.set(center).fma(halfHeight, bowUp);
        addBeamBetween(modelCScratch, modelDScratch, bowRight, depth, 0.008f * scale, BOW_STRING_COLOR);
    }

    /**
     * Builds a cuboid whose long half-axis is half of end − start and whose cross-section is
     * halfThickness along the normalized width and depth axes. The cross-section axes are not made
     * perpendicular to the beam, so callers pass axes that roughly are. Segments no longer than
     * 0.001 are skipped.
     */
    private void addBeamBetween(Vector3f start, Vector3f end, Vector3f widthAxis, Vector3f depthAxis, float halfThickness, float[] color) {
        Vector3f axis = beamAxisScratch.set(end).sub(start);
        if (axis.lengthSquared() <= 1.0e-6f) {
            return;
        }
        Vector3f beamCenter = beamCenterScratch.set(start).add(end).mul(0.5f);
        addCuboid(
            beamCenter,
            beamWidthScratch.set(widthAxis).normalize().mul(halfThickness),
            axis.mul(0.5f),
            beamDepthScratch.set(depthAxis).normalize().mul(halfThickness),
            color
        );
    }

    /**
     * The shaft runs along depth with a half-length of 0.64. The tapered head starts at +0.8 and
     * reaches its tip at 0.95, narrowing from a half-width of 0.1 to 0.016, and the fletching sits
     * at −0.56. A magical arrow first gets a larger aura box that encloses the shaft.
     */
    private void addArrow(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, ItemType item) {
        final float scale = 2.0f;
        boolean magical = item != null && item.isMagicalArrow();
        if (magical) {
            addCuboid(center, right, 0.040f * scale, up, 0.040f * scale, depth, 0.350f * scale, MAGICAL_ARROW_AURA_COLOR);
        }
        addCuboid(center, right, 0.017f * scale, up, 0.017f * scale, depth, 0.320f * scale, magical ? MAGICAL_ARROW_SHAFT_COLOR : ARROW_SHAFT_COLOR);
        addTaperedCuboid(
            modelCScratch.set(center).fma(0.400f * scale, depth),
            modelDScratch.set(depth).mul(0.075f * scale),
            modelEScratch.set(right).mul(0.050f * scale),
            modelFScratch.set(right).mul(0.008f * scale),
            modelGScratch.set(up).mul(-0.038f * scale),
            magical ? MAGICAL_ARROW_HEAD_COLOR : ARROW_HEAD_COLOR
        );
        addCuboid(
            modelCScratch.set(center).fma(-0.280f * scale, depth),
            right,
            0.065f * scale,
            up,
            0.014f * scale,
            depth,
            0.035f * scale,
            magical ? MAGICAL_ARROW_FLETCH_COLOR : ARROW_FLETCH_COLOR
        );
    }

    /**
     * Read only by addMagicDust. The three boxes it builds shrink and brighten from bottom to top.
     */
    private static final float[] MAGIC_DUST_BASE_COLOR = {0.36f, 0.66f, 0.88f};
    private static final float[] MAGIC_DUST_MID_COLOR = {0.55f, 0.85f, 1.00f};
    private static final float[] MAGIC_DUST_SPARK_COLOR = {0.88f, 0.98f, 1.00f};

    private void addMagicDust(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        final float scale = 2.0f;
        addCuboid(modelAScratch.set(center).fma(-0.030f * scale, up),
            right, 0.085f * scale, up, 0.035f * scale, depth, 0.075f * scale, MAGIC_DUST_BASE_COLOR);
        addCuboid(modelAScratch.set(center).fma(0.030f * scale, up),
            right, 0.055f * scale, up, 0.030f * scale, depth, 0.048f * scale, MAGIC_DUST_MID_COLOR);
        addCuboid(modelAScratch.set(center).fma(0.075f * scale, up),
            right, 0.026f * scale, up, 0.022f * scale, depth, 0.024f * scale, MAGIC_DUST_SPARK_COLOR);
    }

    /**
     * Sunflowers get a longer stem and a bigger head. The stem is shifted down by 0.4·stemHalf so
     * its top sits at 0.6·stemHalf, where the head goes. With a normal flower, stemHalf is 0.24,
     * the stem spans −0.336..0.144, and the center piece sits at 0.263.
     */
    private void addFlower(Vector3f center, Vector3f right, Vector3f up, Vector3f depth, ElroLia.Block flower) {
        final float scale = 2.0f;
        boolean tall = flower == ElroLia.Block.SUNFLOWER;
        float stemHalf = (tall ? 0.150f : 0.120f) * scale;
        addCuboid(modelAScratch.set(center).fma(-stemHalf * 0.4f, up),
            right, 0.018f * scale, up, stemHalf, depth, 0.016f * scale, FlowerGeometry.STEM_COLOR);
        float headHalf = (tall ? 0.085f : 0.070f) * scale;
        float headBaseY = stemHalf * 0.6f;
        addCuboid(modelAScratch.set(center).fma(headBaseY, up),
            right, headHalf, up, headHalf * 0.68f, depth, headHalf * 0.85f, FlowerGeometry.petalColor(flower));
        addCuboid(modelAScratch.set(center).fma(headBaseY + headHalf * 0.85f, up),
            right, headHalf * 0.42f, up, headHalf * 0.28f, depth, headHalf * 0.42f, FlowerGeometry.centerColor(flower));
    }

    /**
     * Built at scale 1.7: a quill, a thin spine, eight rows of barbs on each side, and a tapered
     * tip at 0.4845 along the spine. The spine axes live in modelA and modelB, which the barb
     * helper never writes.
     */
    private void addFeather(Vector3f center, Vector3f right, Vector3f up, Vector3f depth) {
        float scale = 1.7f;
        Vector3f spineUp = modelAScratch.set(up).fma(0.30f, right).normalize();
        Vector3f spineRight = modelBScratch.set(right).fma(-0.18f, up).normalize();

        addCuboid(modelCScratch.set(center).fma(-0.220f * scale, spineUp), spineRight, 0.013f * scale, spineUp, 0.085f * scale, depth, 0.011f * scale, FEATHER_QUILL_COLOR);
        addCuboid(modelCScratch.set(center).fma(0.050f * scale, spineUp), spineRight, 0.009f * scale, spineUp, 0.205f * scale, depth, 0.008f * scale, FEATHER_SPINE_COLOR);

        for (int row = 0; row < FEATHER_VANE_ALONG.length; row++) {
            addFeatherBarb(center, spineUp, spineRight, depth, 1.0f, FEATHER_VANE_ALONG[row], FEATHER_VANE_LENGTH[row], FEATHER_VANE_WIDTH[row], FEATHER_VANE_COLORS[row], scale);
            addFeatherBarb(center, spineUp, spineRight, depth, -1.0f, FEATHER_VANE_ALONG[row], FEATHER_VANE_LENGTH[row], FEATHER_VANE_WIDTH[row], FEATHER_VANE_COLORS[row], scale);
        }

        addTaperedCuboid(
            modelCScratch.set(center).fma(0.285f * scale, spineUp),
            modelDScratch.set(spineUp).mul(0.050f * scale),
            modelEScratch.set(spineRight).mul(0.027f * scale),
            modelFScratch.set(spineRight).mul(0.004f * scale),
            modelGScratch.set(depth).mul(0.008f * scale),
            FEATHER_TIP_COLOR
        );
    }

    /**
     * Builds one barb as a tapered cuboid that starts on the spine and points outward at
     * atan(0.52) ≈ 27.5° toward the tip. Its width along the spine narrows to 30% at the far end.
     */
    private void addFeatherBarb(
        Vector3f spineCenter,
        Vector3f spineUp,
        Vector3f spineRight,
        Vector3f depth,
        float side,
        float along,
        float length,
        float width,
        float[] color,
        float scale
    ) {
        Vector3f anchor = modelCScratch.set(spineCenter).fma(along * scale, spineUp);
        Vector3f axis = modelDScratch.set(spineRight).mul(side).fma(0.52f, spineUp).normalize();
        Vector3f halfLength = modelEScratch.set(axis).mul(length * 0.5f * scale);
        // The barb center is the anchor plus the half-length, so the base edge sits on the spine
        // rather than straddling it.
        Vector3f barbCenter = modelFScratch.set(anchor).add(halfLength);
        // Flipping the thickness vector with the side mirrors the box a second time. Both sides
        // therefore keep the same vertex winding, and the cross-product normals point the same way
        // relative to each barb.
        addTaperedCuboid(
            barbCenter,
            halfLength,
            modelGScratch.set(spineUp).mul(width * scale),
            modelHScratch.set(spineUp).mul(width * 0.30f * scale),
            modelYScratch.set(depth).mul(-side * 0.008f * scale),
            color
        );
    }

    /**
     * The axes x, y and z are half-extent vectors, and the corners are center ±x ±y ±z. Face
     * normals follow the axis directions, so lighting rotates with the model. The fixed shades
     * (1.08 on +y up to 0.58 on −y) add contrast, and a zero axis drops the two faces that would
     * use it as a normal.
     */
    private void addCuboid(Vector3f center, Vector3f x, Vector3f y, Vector3f z, float[] color) {
        Vector3f p000 = setCorner(cornerScratch[0], center, x, y, z, -1.0f, -1.0f, -1.0f);
        Vector3f p100 = setCorner(cornerScratch[1], center, x, y, z,  1.0f, -1.0f, -1.0f);
        Vector3f p010 = setCorner(cornerScratch[2], center, x, y, z, -1.0f,  1.0f, -1.0f);
        Vector3f p110 = setCorner(cornerScratch[3], center, x, y, z,  1.0f,  1.0f, -1.0f);
        Vector3f p001 = setCorner(cornerScratch[4], center, x, y, z, -1.0f, -1.0f,  1.0f);
        Vector3f p101 = setCorner(cornerScratch[5], center, x, y, z,  1.0f, -1.0f,  1.0f);
        Vector3f p011 = setCorner(cornerScratch[6], center, x, y, z, -1.0f,  1.0f,  1.0f);
        Vector3f p111 = setCorner(cornerScratch[7], center, x, y, z,  1.0f,  1.0f,  1.0f);

        addFace(p100, p110, p111, p101, x.x, x.y, x.z, color, 0.86f);
        addFace(p001, p011, p010, p000, -x.x, -x.y, -x.z, color, 0.70f);
        addFace(p010, p011, p111, p110, y.x, y.y, y.z, color, 1.08f);
        addFace(p001, p000, p100, p101, -y.x, -y.y, -y.z, color, 0.58f);
        addFace(p101, p111, p011, p001, z.x, z.y, z.z, color, 0.96f);
        addFace(p000, p010, p110, p100, -z.x, -z.y, -z.z, color, 0.74f);
    }

    /**
     * This overload writes modelX, modelY and modelZ, so those vectors must never be passed to it
     * as axes.
     */
    private void addCuboid(Vector3f center, Vector3f axisX, float scaleX, Vector3f axisY, float scaleY, Vector3f axisZ, float scaleZ, float[] color) {
        addCuboid(center,
            modelXScratch.set(axisX).mul(scaleX),
            modelYScratch.set(axisY).mul(scaleY),
            modelZScratch.set(axisZ).mul(scaleZ),
            color);
    }

    /**
     * The base face sits at center − length with ±baseWidth, and the tip face at center + length
     * with ±tipWidth. Normals come from each quad's winding, so a zero tip width collapses the tip
     * face, and addQuadFace then skips it.
     */
    private void addTaperedCuboid(Vector3f center, Vector3f length, Vector3f baseWidth, Vector3f tipWidth, Vector3f depth, float[] color) {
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
     * Uses unit-sphere points (cos φ cos θ, sin φ, cos φ sin θ) over latitude bands from the
     * bottom pole to the top pole. Each cell emits two triangles, so the total is 6·bands·segments
     * vertices, for example 7·12·6 = 504. The lower ring of each cell is shaded 0.88 and the upper
     * ring 1.00, which gives a faceted look. At the poles one edge of each cell collapses.
     */
    private void addFacetedEllipsoid(
        Vector3f center,
        Vector3f axisX,
        Vector3f axisY,
        Vector3f axisZ,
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
            for (int segment = 0; segment < segments; segment++) {
                double thetaA = Math.PI * 2.0 * segment / segments;
                double thetaB = Math.PI * 2.0 * (segment + 1) / segments;
                float x00 = rA * (float) Math.cos(thetaA);
                float z00 = rA * (float) Math.sin(thetaA);
                float x01 = rA * (float) Math.cos(thetaB);
                float z01 = rA * (float) Math.sin(thetaB);
                float x10 = rB * (float) Math.cos(thetaA);
                float z10 = rB * (float) Math.sin(thetaA);
                float x11 = rB * (float) Math.cos(thetaB);
                float z11 = rB * (float) Math.sin(thetaB);

                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x00, yA, z00, color, 0.88f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x10, yB, z10, color, 1.00f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x11, yB, z11, color, 1.00f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x00, yA, z00, color, 0.88f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x11, yB, z11, color, 1.00f);
                addEllipsoidVertex(center, axisX, axisY, axisZ, radiusX, radiusY, radiusZ, x01, yA, z01, color, 0.88f);
            }
        }
    }

    /**
     * The position scales each unit-sphere coordinate by its radius along its axis. The normal
     * ignores the radii and uses the unit-sphere direction carried through the axes. A near-zero
     * normal is left unnormalized instead of being divided by zero.
     */
    private void addEllipsoidVertex(
        Vector3f center,
        Vector3f axisX,
        Vector3f axisY,
        Vector3f axisZ,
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
        float normalLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (normalLength > 1.0e-6f) {
            nx /= normalLength;
            ny /= normalLength;
            nz /= normalLength;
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

    /**
     * Returns center + sx·x + sy·y + sz·z, written into destination.
     */
    private static Vector3f setCorner(Vector3f destination, Vector3f center, Vector3f x, Vector3f y, Vector3f z, float sx, float sy, float sz) {
        return destination.set(center).fma(sx, x).fma(sy, y).fma(sz, z);
    }

    /**
     * Emits the quad as the two triangles a-b-c and a-c-d with the normal given. A zero normal
     * emits nothing, and that skipped face is what lets flat boxes drop faces.
     */
    private void addFace(Vector3f a, Vector3f b, Vector3f c, Vector3f d, float normalX, float normalY, float normalZ, float[] color, float shade) {
        float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (length <= 1.0e-6f) {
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
     * The normal is (b − a) × (c − a), so the vertex order decides which way it faces. A quad
     * whose first triangle has zero area emits nothing.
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
        if (length <= 1.0e-6f) {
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
     * The color is multiplied by the shade and is not clamped, so values above 1 can appear, for
     * example 0.95 × 1.10 = 1.045.
     */
    private void addVertex(Vector3f position, float nx, float ny, float nz, float[] color, float shade) {
        vertexBuffer.put(position.x).put(position.y).put(position.z);
        vertexBuffer.put(nx).put(ny).put(nz);
        vertexBuffer.put(color[0] * shade).put(color[1] * shade).put(color[2] * shade);
    }
}
