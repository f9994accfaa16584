/*
 * Callback through which something reports whether a projectile hit it.
 */
package com.elrolia.entity;

import org.joml.Vector3f;

public interface ProjectileTarget {
    boolean hitByProjectile(Vector3f projectilePosition, Vector3f projectileVelocity,
                            float radius, int damage, double nowSeconds);
}
