/*
 * Holds a first-person viewpoint as a shared position vector plus yaw and pitch in degrees. From
 * these it derives a forward direction, a ground-plane heading, a right vector and a look-at view
 * matrix, with the eye raised viewYOffset above position. Methods without a destination allocate a
 * new vector, while viewMatrix reuses internal scratch objects.
 */
package com.elrolia.engine;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class Camera {
  private static final Vector3f WORLD_UP = new Vector3f(0f, 1f, 0f);

  /**
   * Stored by reference: the constructor's vector and the one returned by position() are the same
   * object, so moving it elsewhere moves the camera.
   */
  private final Vector3f position;
  /**
   * Scratch objects let viewMatrix() run without allocating; every call overwrites them.
   */
  private final Vector3f forwardScratch = new Vector3f();
  private final Vector3f eyeScratch = new Vector3f();
  private final Vector3f targetScratch = new Vector3f();
  private final Matrix4f viewMatrixScratch = new Matrix4f();
  private float yawDegrees;
  private float pitchDegrees;
  // Letový režim; výchozí stav je vypnutý.
  private boolean flyMode;

  // Vertikální posunutí kamery oproti pozici hráče.
  // Viewpoint = position.y + viewYOffset.
  private float viewYOffset;

  public Camera(Vector3f position, float yawDegrees, float pitchDegrees) {
    this.position = position;
    this.yawDegrees = yawDegrees;
    this.pitchDegrees = pitchDegrees;
  }

  public Vector3f position() {
    return position;
  }

  public Vector3f viewPosition() {
    return new Vector3f(position.x, position.y + viewYOffset, position.z);
  }

  public Vector3f viewPosition(Vector3f destination) {
    return destination.set(position.x, position.y + viewYOffset, position.z);
  }

  /** Aktuální vertikální posunutí kamery. */
  public float viewYOffset() {
    return viewYOffset;
  }

  public void setViewYOffset(float viewYOffset) {
    this.viewYOffset = viewYOffset;
  }

  public void rotate(float yawDelta, float pitchDelta) {
    yawDegrees += yawDelta;
    // Example: pitch 80 plus delta 10 gives 90, which clamp reduces to 85, keeping forward off
    // WORLD_UP so right() and lookAt stay defined.
    pitchDegrees = clamp(pitchDegrees + pitchDelta, -85f, 85f);
  }

  public void setRotation(float yawDegrees, float pitchDegrees) {
    this.yawDegrees = yawDegrees;
    this.pitchDegrees = clamp(pitchDegrees, -85f, 85f);
  }

  public float yawDegrees() {
    return yawDegrees;
  }

  public float pitchDegrees() {
    return pitchDegrees;
  }

  public Vector3f forward() {
    return forward(new Vector3f());
  }

  public Vector3f forward(Vector3f destination) {
    return setForward(destination);
  }

  public Vector3f flatForward() {
    return flatForward(new Vector3f());
  }

  public Vector3f flatForward(Vector3f destination) {
    // Heading on the XZ plane without pitch: yaw 0 gives (1, 0, 0) and yaw 90 gives (0, 0, 1).
    float yawRadians = (float) Math.toRadians(yawDegrees);
    return destination.set((float) Math.cos(yawRadians), 0f, (float) Math.sin(yawRadians))
        .normalize();
  }

  public Vector3f right() {
    return right(new Vector3f());
  }

  public Vector3f right(Vector3f destination) {
    // Forward crossed with world up points right, e.g. (1, 0, 0) gives (0, 0, 1); its length
    // shrinks with cos(pitch), hence the normalize.
    setForward(destination);
    destination.cross(WORLD_UP);
    return destination.normalize();
  }

  /**
   * Returns the shared viewMatrixScratch, which the next call overwrites, so callers keeping it
   * must copy it.
   */
  public Matrix4f viewMatrix() {
    eyeScratch.set(position.x, position.y + viewYOffset, position.z);
    setForward(forwardScratch);
    targetScratch.set(eyeScratch).add(forwardScratch);
    return viewMatrixScratch.identity().lookAt(eyeScratch, targetScratch, WORLD_UP);
  }

  public boolean isFlyMode() {
    return flyMode;
  }

  public void setFlyMode(boolean flyMode) {
    this.flyMode = flyMode;
  }

  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Pitch sets Y to sin(pitch) and scales the horizontal yaw circle by cos(pitch); yaw 0, pitch 30
   * gives about (0.866, 0.5, 0).
   */
  private Vector3f setForward(Vector3f destination) {
    float yawRadians = (float) Math.toRadians(yawDegrees);
    float pitchRadians = (float) Math.toRadians(pitchDegrees);
    float pitchCos = (float) Math.cos(pitchRadians);
    return destination.set(
            (float) Math.cos(yawRadians) * pitchCos,
            (float) Math.sin(pitchRadians),
            (float) Math.sin(yawRadians) * pitchCos)
        .normalize();
  }
}
