package com.elrolia.entity;

/** One short-lived smoke cloud whose age is measured against clock time. */
public record SmokePuff(float x, float y, float z, double createdAtSeconds, int seed) {
    public static final double PUFF_SECONDS = 0.60;

    public float ageFraction(double nowSeconds) {
        // Clamped to 0..1: 0.3 s after creation gives 0.5, and anything past 0.6 s stays 1.
        double age = (nowSeconds - createdAtSeconds) / PUFF_SECONDS;
        return (float) Math.min(1.0, Math.max(0.0, age));
    }
}
