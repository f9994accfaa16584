/*
 * Derives PBKDF2-HMAC-SHA256 password hashes with a fresh random salt and checks passwords against
 * stored hashes. hash draws a 16-byte salt, derives a 32-byte digest at this instance's work
 * factor and packs algorithm, iterations, salt and digest into a PasswordHash. verify first checks
 * the stored parameters against fixed minimums, then re-derives with the stored salt, iteration
 * count and digest length and compares. Both paths go through derive, which clears its key spec's
 * password copy before returning, and the work factor comes from a system property unless a caller
 * passes one to the package-private constructor.
 */
package com.elrolia.server.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PBKDF2 password hashing with the parameters stored alongside the digest. */
public final class PasswordHasher {
    public static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * Applies when the system property is absent or cannot be parsed as an integer.
     */
    public static final int DEFAULT_ITERATIONS = 310_000;
    /**
     * Enforced by the constructor, configuredIterations and validateStoredParameters, so neither
     * newly made nor stored hashes can fall below it.
     */
    public static final int MINIMUM_ACCEPTED_ITERATIONS = 100_000;
    public static final int SALT_BYTES = 16;
    public static final int HASH_BYTES = 32;

    /** Immutable credential material. Algorithm and work factor are stored with the digest. */
    public record PasswordHash(String algorithm, int iterations, byte[] salt, byte[] hash) {
        public PasswordHash {
            Objects.requireNonNull(algorithm, "algorithm");
            Objects.requireNonNull(salt, "salt");
            Objects.requireNonNull(hash, "hash");
            // Copying here and again in the accessors keeps callers from changing the record's
            // arrays either after construction or through the returned values.
            salt = salt.clone();
            hash = hash.clone();
        }

        public byte[] salt() { return salt.clone(); }
        public byte[] hash() { return hash.clone(); }
    }

    private final SecureRandom random;
    private final int iterations;

    public PasswordHasher() { this(new SecureRandom(), configuredIterations()); }

    /**
     * Lets a caller in this package supply its own random source and work factor; a value such as
     * 50,000 is refused with IllegalArgumentException.
     */
    PasswordHasher(SecureRandom random, int iterations) {
        this.random = Objects.requireNonNull(random, "random");
        if (iterations < MINIMUM_ACCEPTED_ITERATIONS)
            throw new IllegalArgumentException("PBKDF2 iterations must be at least " + MINIMUM_ACCEPTED_ITERATIONS);
        this.iterations = iterations;
    }

    public PasswordHash hash(char[] password) {
        Objects.requireNonNull(password, "password");
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        byte[] hash = derive(password, ALGORITHM, iterations, salt, HASH_BYTES);
        return new PasswordHash(ALGORITHM, iterations, salt, hash);
    }

    /**
     * Verifies with the stored work factor, which may differ from the local one, but rejects stored
     * parameters below the accepted minimum.
     */
    public boolean verify(char[] password, PasswordHash stored) {
        Objects.requireNonNull(password, "password");
        Objects.requireNonNull(stored, "stored");
        validateStoredParameters(stored);
        // Reads the record's fields directly, so no copies are made; deriving to
        // stored.hash.length lets a stored digest longer than 32 bytes still be checked.
        byte[] candidate = derive(password, stored.algorithm, stored.iterations, stored.salt, stored.hash.length);
        // MessageDigest.isEqual returns false on a length mismatch and its running time does not
        // depend on where the bytes differ; the finally zeroes the candidate even if the
        // comparison throws.
        try { return MessageDigest.isEqual(candidate, stored.hash); }
        finally { Arrays.fill(candidate, (byte) 0); }
    }

    private static byte[] derive(char[] password, String algorithm, int iterations,
                                 byte[] salt, int hashBytes) {
        // PBEKeySpec takes the key length in bits, so 32 bytes become 256; multiplyExact throws
        // ArithmeticException instead of wrapping on overflow.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, Math.multiplyExact(hashBytes, 8));
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            // An unavailable algorithm becomes an unchecked exception, so callers of hash and
            // verify handle no checked exception.
            throw new IllegalStateException("Password hashing is unavailable", exception);
        } finally {
            spec.clearPassword();
        }
    }

    private static void validateStoredParameters(PasswordHash stored) {
        // Any name other than the exact constant is rejected here, so a stored algorithm name
        // never reaches SecretKeyFactory.
        if (!ALGORITHM.equals(stored.algorithm))
            throw new IllegalArgumentException("Unsupported password algorithm " + stored.algorithm);
        if (stored.iterations < MINIMUM_ACCEPTED_ITERATIONS)
            throw new IllegalArgumentException("Stored PBKDF2 iteration count is below the security minimum");
        if (stored.salt.length < SALT_BYTES)
            throw new IllegalArgumentException("Stored password salt is too short");
        if (stored.hash.length < HASH_BYTES)
            throw new IllegalArgumentException("Stored password hash is too short");
    }

    private static int configuredIterations() {
        // Integer.getInteger reads the named system property and falls back to the default.
        int configured = Integer.getInteger("elrolia.auth.pbkdf2Iterations", DEFAULT_ITERATIONS);
        if (configured < MINIMUM_ACCEPTED_ITERATIONS)
            throw new IllegalArgumentException("elrolia.auth.pbkdf2Iterations must be at least " + MINIMUM_ACCEPTED_ITERATIONS);
        return configured;
    }
}
