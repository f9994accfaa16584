/*
 * Checks PasswordHasher at its minimum accepted iteration count: a hash verifies only its own
 * password, each call uses a fresh salt, and verify refuses stored hashes whose parameters fall
 * outside its limits.
 */
package com.elrolia.server.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

    private final PasswordHasher hasher = new PasswordHasher(new SecureRandom(), PasswordHasher.MINIMUM_ACCEPTED_ITERATIONS);

    @Test
    void hashVerifiesOnlyTheSamePasswordAndUsesFreshSalts() {
        // Two hashes of one password differ in salt and so in hash bytes, and a one-letter change
        // fails verification.
        PasswordHasher.PasswordHash first = hasher.hash("correct horse".toCharArray());
        PasswordHasher.PasswordHash second = hasher.hash("correct horse".toCharArray());

        assertTrue(hasher.verify("correct horse".toCharArray(), first));
        assertFalse(hasher.verify("correct horsf".toCharArray(), first));
        assertFalse(Arrays.equals(first.salt(), second.salt()));
        assertFalse(Arrays.equals(first.hash(), second.hash()));
    }

    @Test
    void storedHashWithOtherWorkFactorStillVerifiesButWeakParametersAreRefused() {
        // A hash made with 120,000 iterations still verifies here, so verify uses the stored count
        // rather than the hasher's own.
        PasswordHasher.PasswordHash stored = new PasswordHasher(new SecureRandom(), 120_000).hash("pw".toCharArray());
        assertTrue(hasher.verify("pw".toCharArray(), stored));

        char[] password = "pw".toCharArray();
        // Each copy changes one field of the stored hash: another algorithm name, 1,000
        // iterations, an 8-byte salt or a 16-byte hash. Each makes verify throw rather than return
        // false, and 99,999 iterations is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> hasher.verify(password, new PasswordHasher.PasswordHash(
                "PBKDF2WithHmacSHA1", stored.iterations(), stored.salt(), stored.hash())));
        assertThrows(IllegalArgumentException.class, () -> hasher.verify(password, new PasswordHasher.PasswordHash(
                stored.algorithm(), 1_000, stored.salt(), stored.hash())));
        assertThrows(IllegalArgumentException.class, () -> hasher.verify(password, new PasswordHasher.PasswordHash(
                stored.algorithm(), stored.iterations(), new byte[8], stored.hash())));
        assertThrows(IllegalArgumentException.class, () -> hasher.verify(password, new PasswordHasher.PasswordHash(
                stored.algorithm(), stored.iterations(), stored.salt(), new byte[16])));
        assertThrows(IllegalArgumentException.class, () -> new PasswordHasher(new SecureRandom(), 99_999));
    }
}
