/*
 * Computes, from a chest's Z extent, a size scale and an opening progress, the Z span of the front
 * latch, the Z of the lid hinge and the lid's rotation angle.
 */
package com.elrolia.engine;

final class ChestOrientation {
  static final float FRONT_NORMAL_Z = -1f;

  /**
   * These ratios repeat the literals 0.06 and 0.012 in ChestRenderer.addChest; changing one side
   * alone moves the hinge or latch off the lid.
   */
  private static final float BODY_INSET_RATIO = 0.06f;
  private static final float LID_EXPAND_RATIO = 0.012f;
  private static final float LATCH_DEPTH_RATIO = 0.030f;

  private ChestOrientation() {}

  /**
   * Example, minimumZ 0, maximumZ 2, scale 2: inset 0.12, latch spans -0.06 to 0.12 in front of
   * the body, hinge at 2 - 0.12 + 0.024 = 1.904; progress is clamped to 0..1 before scaling the
   * angle.
   */
  static Geometry geometry(
      float minimumZ, float maximumZ, float scale, float openProgress, float maximumLidAngleRadians) {
    float inset = BODY_INSET_RATIO * scale;
    float latchFrontZ = minimumZ + inset;
    float clampedProgress = Math.max(0f, Math.min(1f, openProgress));
    return new Geometry(
        latchFrontZ - LATCH_DEPTH_RATIO * scale,
        latchFrontZ,
        maximumZ - inset + LID_EXPAND_RATIO * scale,
        clampedProgress * maximumLidAngleRadians);
  }

  record Geometry(
      float latchMinimumZ, float latchMaximumZ, float hingeZ, float lidAngleRadians) {}
}
