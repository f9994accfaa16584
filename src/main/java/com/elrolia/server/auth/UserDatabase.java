package com.elrolia.server.auth;

import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.ElroLia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** SQLite-backed authentication, authorization, world state, and online-play entitlements. */
public final class UserDatabase implements AutoCloseable {
    /** Current database schema version. */
    public static final int SCHEMA_VERSION = 9;
    /**
     * Caps the chat_messages table: appendChatMessage prunes back to this many newest rows after
     * every insert, and loadRecentChatMessages accepts limits from 1 up to this value.
     */
    public static final int MAX_PERSISTED_CHAT_MESSAGES = 1000;
    /**
     * Login and display name of the account bootstrapAdministratorWhenEmpty creates when the users
     * table is empty; like any other name, it is run through normalizeUsername to build its lookup
     * key.
     */
    public static final String DEFAULT_ADMIN_USERNAME = "admin";
    /**
     * Initial password for that account. The account is stored with password_change_required set,
     * and changePassword clears that flag when it writes a new hash.
     */
    public static final String DEFAULT_ADMIN_PASSWORD = "admin";
    /**
     * Entitlement key checked by UserProfile.mayPlay. registerUser grants no entitlements, so a
     * newly registered account cannot play until this key is granted, while the bootstrap
     * administrator receives it in the same transaction that creates the account.
     */
    public static final String GAME_ACCESS_ENTITLEMENT = "GAME_ACCESS";

    /**
     * Both username bounds count Unicode code points of the stripped text, so a character outside
     * the Basic Multilingual Plane counts once even though it takes two Java chars.
     */
    private static final int MAX_USERNAME_CODE_POINTS = 32;
    private static final int MIN_USERNAME_CODE_POINTS = 3;
    /**
     * Minimum password length for registerUser and changePassword, counted in chars of the array.
     * The bootstrap password is hashed directly and does not pass through this check.
     */
    private static final int MIN_REGISTERED_PASSWORD_LENGTH = 8;

    /**
     * Single JDBC connection that every method shares. Callers take turns on this object's
     * monitor, and inTransaction and the migration and bootstrap code switch its auto-commit mode,
     * so that mode is shared state that each method relies on.
     */
    private final Connection connection;
    private final PasswordHasher passwordHasher;
    /**
     * Hash of a fixed throwaway password, made once at construction. authenticate verifies against
     * it when no account row matches, so the hashing work is done whether or not the username
     * exists.
     */
    private final PasswordHasher.PasswordHash dummyPasswordHash;
    /**
     * Set once by close and read by ensureOpen. Both run under the instance lock, so a query
     * started after close fails with SQLException instead of reaching a closed connection.
     */
    private boolean closed;

    private UserDatabase(Connection connection) throws SQLException {
        this.connection = connection;
        this.passwordHasher = new PasswordHasher();
        this.dummyPasswordHash = createDummyPasswordHash(passwordHasher);
        configure();
        migrate();
        bootstrapAdministratorWhenEmpty();
    }

    /**
     * Creates missing parent directories with owner-only permissions, opens the SQLite connection
     * by JDBC URL and constructs the database, which configures, migrates and bootstraps it. If
     * anything fails after the connection opens, the connection is closed before the exception is
     * rethrown, and a failure to close is attached to it as suppressed.
     */
    public static UserDatabase open(Path databasePath) throws IOException, SQLException {
        Objects.requireNonNull(databasePath, "databasePath");
        // The absolute, normalized path is used both in the JDBC URL and to derive the -wal and
        // -shm sibling names, so all three refer to the same location.
        Path absolute = databasePath.toAbsolutePath().normalize();
        Path parent = absolute.getParent();
        // For an absolute normalized path, only a root has no parent, and then there is nothing to
        // create.
        if (parent != null) {
            createDirectoriesOwnerOnly(parent);
        }

        // The connection is opened before the try block so that every failure path below has a
        // connection it can close.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + absolute);
        try {
            UserDatabase database = new UserDatabase(connection);
            // Permissions are applied only after the constructor has switched the journal to WAL
            // mode and written the schema, so the companion files can exist by now; any that are
            // absent are skipped by setPosixPermissionsIfSupported.
            Set<PosixFilePermission> ownerReadWrite = EnumSet.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
            // The database file and its WAL/SHM companions are restricted to the owner.
            setPosixPermissionsIfSupported(absolute, ownerReadWrite);
            setPosixPermissionsIfSupported(absolute.resolveSibling(absolute.getFileName() + "-wal"), ownerReadWrite);
            setPosixPermissionsIfSupported(absolute.resolveSibling(absolute.getFileName() + "-shm"), ownerReadWrite);
            return database;
        } catch (RuntimeException | SQLException | IOException exception) {
            try {
                connection.close();
            } catch (SQLException closeFailure) {
                exception.addSuppressed(closeFailure);
            }
            throw exception;
        }
    }

    /** Creates an ordinary account without roles or entitlements. */
    public UserProfile registerUser(String username, char[] password) throws SQLException {
        // Validation runs on the raw input before the costly hash. validateUsername strips the
        // name itself, so surrounding whitespace does not count toward the length.
        validateUsername(username);
        Objects.requireNonNull(password, "password");
        if (password.length < MIN_REGISTERED_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password must contain at least " + MIN_REGISTERED_PASSWORD_LENGTH + " characters");
        }

        // Hashing runs before insertUser takes the instance lock. A name whose normalized form
        // already exists is rejected by the UNIQUE normalized_username constraint, and the insert
        // throws SQLException.
        PasswordHasher.PasswordHash passwordHash = passwordHasher.hash(password);
        // The display name keeps its case and loses only outer whitespace, while the normalized
        // key is what logins look up. Example: '  Alice ' is stored as 'Alice' with the key
        // 'alice'.
        return insertUser(username.strip(), normalizeUsername(username), passwordHash, false);
    }

    /** Authenticates credentials without confirming whether a missing username exists. */
    public AuthenticationResult authenticate(String username, char[] password) throws SQLException {
        Objects.requireNonNull(password, "password");
        String normalized;
        try {
            normalized = normalizeUsername(username);
        } catch (IllegalArgumentException exception) {
            normalized = "";
        }
        CredentialRow credential = loadCredential(normalized);
        // With no matching row, the dummy hash stands in, so verify does the same work as for a
        // real account.
        PasswordHasher.PasswordHash selectedHash = credential == null ? dummyPasswordHash : credential.passwordHash;
        // verify runs before any of the failure checks, so a missing account, a wrong password and
        // a disabled account all reach the same invalid result after exactly one verification.
        boolean passwordMatches = passwordHasher.verify(password, selectedHash);
        if (credential == null || !passwordMatches || !credential.enabled) {
            return AuthenticationResult.invalid();
        }
        // Roles and entitlements are read in a second locked call. That query also requires
        // enabled = 1, so an account disabled between the two calls yields invalid rather than a
        // profile.
        UserProfile profile = loadProfileIfEnabled(credential.userId);
        return profile == null ? AuthenticationResult.invalid() : AuthenticationResult.authenticated(profile);
    }

    /**
     * Looks the account up by its normalized name, so any spelling that normalizes to the same key
     * changes the same account. The length rule is the one registerUser applies, and the update
     * also clears password_change_required, which is how the bootstrap administrator leaves its
     * forced-change state.
     */
    public void changePassword(String username, char[] newPassword) throws SQLException {
        Objects.requireNonNull(newPassword, "newPassword");
        if (newPassword.length < MIN_REGISTERED_PASSWORD_LENGTH) {
            throw new IllegalArgumentException("Password must contain at least " + MIN_REGISTERED_PASSWORD_LENGTH + " characters");
        }
        // Normalization throws IllegalArgumentException for a malformed name before any hashing is
        // done.
        String normalizedUsername = normalizeUsername(username);
        // The new hash is computed before the synchronized block, so other calls on this object
        // are not held up while it runs.
        PasswordHasher.PasswordHash passwordHash = passwordHasher.hash(newPassword);
        synchronized (this) {
            ensureOpen();
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE users
                    SET password_algorithm = ?,
                        password_iterations = ?,
                        password_salt = ?,
                        password_hash = ?,
                        password_change_required = 0,
                        updated_at_epoch_ms = ?
                    WHERE normalized_username = ?
                    """)) {
                statement.setString(1, passwordHash.algorithm());
                statement.setInt(2, passwordHash.iterations());
                statement.setBytes(3, passwordHash.salt());
                statement.setBytes(4, passwordHash.hash());
                statement.setLong(5, System.currentTimeMillis());
                statement.setString(6, normalizedUsername);
                // normalized_username is UNIQUE, so the update changes one row or none. Zero rows
                // means no such account; it is reported as IllegalArgumentException and nothing is
                // written.
                if (statement.executeUpdate() != 1) {
                    throw new IllegalArgumentException("Unknown user " + username);
                }
            }
        }
    }

    /**
     * bootstrapAdministratorWhenEmpty uses this to detect a fresh database. COUNT(*) yields one
     * row, so the 0 fallback only covers an empty result set.
     */
    public synchronized long registeredUserCount() throws SQLException {
        ensureOpen();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM users")) {
            return result.next() ? result.getLong(1) : 0L;
        }
    }

    /**
     * Roles are stripped, upper-cased and checked by normalizeAuthorityKey, so ' admin ' and
     * 'ADMIN' grant the same role. INSERT OR IGNORE makes repeating a grant a no-op instead of a
     * primary-key error.
     */
    public synchronized void grantRole(long userId, String role) throws SQLException {
        ensureOpen();
        String normalizedRole = normalizeAuthorityKey(role, "role");
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR IGNORE INTO user_roles(user_id, role) VALUES(?, ?)")) {
            statement.setLong(1, userId);
            statement.setString(2, normalizedRole);
            statement.executeUpdate();
        }
    }

    /**
     * Inserts an entitlement or reactivates one. On an existing (user, key) row the upsert sets
     * status back to ACTIVE and replaces the source, reference, grant time and expiry, so a
     * REVOKED or EXPIRED grant becomes usable again.
     */
    public synchronized void grantEntitlement(
            long userId,
            String entitlement,
            String source,
            String externalReference,
            Instant expiresAt
    ) throws SQLException {
        ensureOpen();
        String key = normalizeAuthorityKey(entitlement, "entitlement");
        // The grant time is wall-clock epoch milliseconds, the same unit that expires_at_epoch_ms
        // is compared against in loadProfileIfEnabled.
        long now = System.currentTimeMillis();
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO user_entitlements(
                    user_id, entitlement_key, status, source, external_reference,
                    granted_at_epoch_ms, expires_at_epoch_ms
                ) VALUES(?, ?, 'ACTIVE', ?, ?, ?, ?)
                ON CONFLICT(user_id, entitlement_key) DO UPDATE SET
                    status = 'ACTIVE',
                    source = excluded.source,
                    external_reference = excluded.external_reference,
                    granted_at_epoch_ms = excluded.granted_at_epoch_ms,
                    expires_at_epoch_ms = excluded.expires_at_epoch_ms
                """)) {
            statement.setLong(1, userId);
            statement.setString(2, key);
            // A null source is stored as MANUAL, because the source column is NOT NULL.
            statement.setString(3, Objects.requireNonNullElse(source, "MANUAL"));
            statement.setString(4, externalReference);
            statement.setLong(5, now);
            // A null expiry is stored as SQL NULL, which loadProfileIfEnabled treats as never
            // expiring. Example: an expiry one hour from now is stored as its epoch millis, and
            // the key appears in profiles only while the current time is below that value.
            if (expiresAt == null) {
                statement.setNull(6, Types.BIGINT);
            } else {
                statement.setLong(6, expiresAt.toEpochMilli());
            }
            statement.executeUpdate();
        }
    }

    /**
     * Permanently records the one-time wizard introduction for an account. Returns true only for
     * the call that changes the account's flag, making same-account reconnects naturally one-shot.
     */
    public synchronized boolean claimWizardIntroduction(long userId) throws SQLException {
        ensureOpen();
        if (userId <= 0L) {
            throw new IllegalArgumentException("userId must be positive");
        }
        // The WHERE on wizard_intro_seen = 0 makes the update conditional. The first call flips 0
        // to 1 and changes one row; a repeat call finds no matching row and returns false, and so
        // does an id with no account.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE users
                SET wizard_intro_seen = 1,
                    updated_at_epoch_ms = ?
                WHERE id = ?
                  AND wizard_intro_seen = 0
                """)) {
            statement.setLong(1, System.currentTimeMillis());
            statement.setLong(2, userId);
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Commits one chat message and returns the row assigned by SQLite. Failure therefore means chat
     * persistence mutated no state, and the immutable message is safe to publish after return.
     */
    public synchronized AuthProtocol.ChatMessage appendChatMessage(UserProfile author, String text) throws SQLException {
        ensureOpen();
        Objects.requireNonNull(author, "author");
        // Text is normalized by the protocol helper before any database work. The timestamp is
        // taken once, so the stored row and the returned message carry the same value.
        String normalizedText = AuthProtocol.normalizeChatText(text);
        long createdAtEpochMs = System.currentTimeMillis();
        return inTransaction(() -> {
            // Inserting through SELECT FROM users copies the author's current stored username, not
            // the one in the passed profile. It inserts zero rows when the account is missing or
            // disabled, and the count check below turns that into an SQLException that rolls the
            // transaction back.
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO chat_messages(
                        author_user_id, author_username, message_text,
                        created_at_epoch_ms
                    )
                    SELECT id, username, ?, ?
                    FROM users
                    WHERE id = ?
                      AND enabled = 1
                    """)) {
                statement.setString(1, normalizedText);
                statement.setLong(2, createdAtEpochMs);
                statement.setLong(3, author.userId());
                if (statement.executeUpdate() != 1) {
                    throw new SQLException("Chat author is not an enabled user");
                }
            }

            // last_insert_rowid is tracked per connection, and the instance lock keeps other
            // inserts on this connection out until the method returns, so the value read is the id
            // just assigned.
            long messageId;
            try (Statement statement = connection.createStatement();
                 ResultSet generatedKey = statement.executeQuery("SELECT last_insert_rowid()")) {
                if (!generatedKey.next()) {
                    throw new SQLException("SQLite did not return a generated chat message id");
                }
                messageId = generatedKey.getLong(1);
            }

            // Keeps only the newest MAX_PERSISTED_CHAT_MESSAGES ids. Example with the cap of 1000:
            // after id 1001 goes into a table holding ids 1 to 1000, id 1 is deleted.
            // AUTOINCREMENT keeps pruned ids from being handed out again, so id order stays
            // insertion order.
            try (PreparedStatement prune = connection.prepareStatement("""
                    DELETE FROM chat_messages
                    WHERE id NOT IN (
                        SELECT id
                        FROM chat_messages
                        ORDER BY id DESC
                        LIMIT ?
                    )
                    """)) {
                prune.setInt(1, MAX_PERSISTED_CHAT_MESSAGES);
                prune.executeUpdate();
            }
            // The message is read back inside the same transaction, so the returned value is the
            // row exactly as committed. The new row is among the newest ids and so survives the
            // prune.
            return loadChatMessage(messageId);
        });
    }

    /** Loads the newest stored messages and returns them oldest-first for immediate client display. */
    public synchronized List<AuthProtocol.ChatMessage> loadRecentChatMessages(int limit) throws SQLException {
        ensureOpen();
        // The limit may not exceed the stored cap, so the list below is pre-sized to at most that
        // many entries.
        if (limit <= 0 || limit > MAX_PERSISTED_CHAT_MESSAGES) {
            throw new IllegalArgumentException("Chat history limit must be between 1 and "
                    + MAX_PERSISTED_CHAT_MESSAGES);
        }
        List<AuthProtocol.ChatMessage> messages = new ArrayList<>(limit);
        // The inner query picks the newest rows by descending id and the outer query puts them
        // back in ascending order. Example: ids 1 to 50 with limit 10 select 50 down to 41 and
        // return 41, 42 through 50.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, author_user_id, author_username, message_text,
                       created_at_epoch_ms
                FROM (
                    SELECT id, author_user_id, author_username, message_text,
                           created_at_epoch_ms
                    FROM chat_messages
                    ORDER BY id DESC
                    LIMIT ?
                )
                ORDER BY id ASC
                """)) {
            statement.setInt(1, limit);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    messages.add(readChatMessage(result));
                }
            }
        }
        // The caller receives an unmodifiable copy.
        return List.copyOf(messages);
    }

    /**
     * Assigns the next global revision to one authoritative edit. Storing the edit and advancing the
     * world revision are one transaction: a failed write consumes no revision and exposes no edit.
     */
    public synchronized AuthProtocol.BlockEdit applyWorldEdit(AuthProtocol.BlockEdit requested, long authorUserId)
            throws SQLException {
        ensureOpen();
        Objects.requireNonNull(requested, "requested");
        // Only non-authoritative requests are accepted; the revision they end up with is allocated
        // in insertWorldEdit.
        if (requested.authoritative()) {
            throw new IllegalArgumentException("Clients may not submit authoritative block edits");
        }
        if (authorUserId <= 0L) {
            throw new IllegalArgumentException("authorUserId must be positive");
        }
        // insertWorldEdit needs an open transaction. Wrapping it here makes this call its own
        // transaction, while saveAuthoritativeState calls it inside a larger one.
        return inTransaction(() -> insertWorldEdit(requested, authorUserId));
    }

    /** Loads the complete world edit snapshot, which must fit in a single page. */
    public synchronized AuthProtocol.WorldEditSnapshot loadWorldEditSnapshot() throws SQLException {
        // Fetches pages of the maximum size, 5000, and accepts only a single page, so more than
        // 5000 stored edits raise SQLException instead of being cut off. An empty table still
        // yields one empty page flagged as last.
        List<AuthProtocol.WorldEditSnapshot> pages =
                loadWorldEditSnapshotPages(5000);
        if (pages.size() != 1) {
            throw new SQLException("World edit snapshot requires paging");
        }
        return pages.getFirst();
    }

    /** Reads a stable multi-page world snapshot without silently dropping the oldest edits. */
    public synchronized List<AuthProtocol.WorldEditSnapshot> loadWorldEditSnapshotPages(int pageSize)
            throws SQLException {
        ensureOpen();
        // Page size is limited to 1 to 5000 edits.
        if (pageSize <= 0 || pageSize > 5000) {
            throw new IllegalArgumentException("pageSize must be between 1 and 5000");
        }
        // The revision is read before the edit rows, and both reads happen under the instance
        // lock, so no edit written through this object can land between them and the snapshot's
        // revision matches its rows.
        long revision = currentWorldRevision();
        List<AuthProtocol.WorldEditSnapshot> pages = new ArrayList<>();
        List<AuthProtocol.BlockEdit> pageEdits = new ArrayList<>(pageSize);
        // world_edits keeps one row per cell, so the revisions returned can have gaps where a
        // later edit to the same cell replaced an earlier row. Ordering by revision replays the
        // surviving edits in the order they were applied.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT revision, author_user_id, action, x, y, z, block_name,
                       ladder_facing_x, ladder_facing_z
                FROM world_edits
                ORDER BY revision
                """);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // Stored rows keep no request id, so 0 fills that position; insertWorldEdit fills
                // the same first argument from requestId().
                pageEdits.add(new AuthProtocol.BlockEdit(
                        0L,
                        result.getLong("revision"),
                        result.getLong("author_user_id"),
                        AuthProtocol.BlockEditAction.valueOf(result.getString("action")),
                        result.getInt("x"),
                        result.getInt("y"),
                        result.getInt("z"),
                        result.getString("block_name"),
                        result.getInt("ladder_facing_x"),
                        result.getInt("ladder_facing_z")));
                // When a page is full it is added with the last-page flag false and a new list is
                // started, so the list given to that page is not appended to afterwards. Page
                // indexes come from pages.size() at the moment of adding: 0, 1, 2 and so on.
                if (pageEdits.size() == pageSize) {
                    pages.add(new AuthProtocol.WorldEditSnapshot(
                            revision, pages.size(), false, pageEdits));
                    pageEdits = new ArrayList<>(pageSize);
                }
            }
        }
        // Example with pageSize 5: 12 edits give pages 0 and 1 with five edits each and page 2
        // with the remaining two; 10 edits leave this list empty after the loop, so no empty
        // trailing page is added.
        if (!pageEdits.isEmpty()) {
            pages.add(new AuthProtocol.WorldEditSnapshot(
                    revision, pages.size(), false, pageEdits));
        }
        // With no edits at all the result is a single empty page flagged as last, carrying the
        // current revision.
        if (pages.isEmpty()) {
            return List.of(new AuthProtocol.WorldEditSnapshot(
                    revision, 0, true, List.of()));
        }
        // Every page is built with the flag false and only the last one is rebuilt with true, so
        // exactly one page in the result carries it.
        int lastIndex = pages.size() - 1;
        AuthProtocol.WorldEditSnapshot last = pages.get(lastIndex);
        pages.set(lastIndex, new AuthProtocol.WorldEditSnapshot(
                last.revision(), last.pageIndex(), true, last.edits()));
        return List.copyOf(pages);
    }

    /**
     * The counter is kept in server_metadata as text, seeded with '0' by the first migration. A
     * missing row means the schema is incomplete and is reported rather than read as 0.
     */
    public synchronized long currentWorldRevision() throws SQLException {
        ensureOpen();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT value FROM server_metadata WHERE key = 'world_revision'");
             ResultSet result = statement.executeQuery()) {
            if (!result.next()) {
                throw new SQLException("Missing world_revision metadata");
            }
            // Text that is not a number makes Long.parseLong throw NumberFormatException, which
            // reaches the caller as it is.
            return Long.parseLong(result.getString(1));
        }
    }

    public synchronized Optional<PersistedPlayer> loadPlayerState(long userId) throws SQLException {
        ensureOpen();
        // Account ids from AUTOINCREMENT start at 1, so a non-positive id is rejected before any
        // query.
        if (userId <= 0L) {
            throw new IllegalArgumentException("userId must be positive");
        }

        PlayerState state;
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT state_revision, last_processed_action_id, ack_pose_sequence,
                       inventory_revision, x, y, z, yaw, pitch, health, max_health,
                       hunger, max_hunger, hunger_drain_accumulator,
                       hunger_effect_accumulator, last_ate_at_seconds,
                       selected_hotbar_slot, crafting_columns, crafting_rows
                FROM player_states
                WHERE user_id = ?
                """)) {
            statement.setLong(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                // A user with no saved state yields an empty Optional rather than an exception.
                if (!result.next()) {
                    return Optional.empty();
                }
                // A NULL last_ate_at_seconds is read back as negative infinity, the value that
                // upsertPlayerState writes as NULL, so that value survives the round trip.
                double lastAteAtSeconds = result.getDouble("last_ate_at_seconds");
                if (result.wasNull()) {
                    lastAteAtSeconds = Double.NEGATIVE_INFINITY;
                }
                try {
                    // The twenty-argument constructor attaches a fresh survival state based on y;
                    // it is replaced below once the survival row has been read.
                    state = new PlayerState(
                            userId,
                            result.getLong("state_revision"),
                            result.getLong("last_processed_action_id"),
                            result.getLong("ack_pose_sequence"),
                            result.getLong("inventory_revision"),
                            result.getFloat("x"),
                            result.getFloat("y"),
                            result.getFloat("z"),
                            result.getFloat("yaw"),
                            result.getFloat("pitch"),
                            result.getInt("health"),
                            result.getInt("max_health"),
                            result.getInt("hunger"),
                            result.getInt("max_hunger"),
                            result.getDouble("hunger_drain_accumulator"),
                            result.getDouble("hunger_effect_accumulator"),
                            lastAteAtSeconds,
                            result.getInt("selected_hotbar_slot"),
                            result.getInt("crafting_columns"),
                            result.getInt("crafting_rows"));
                } catch (IllegalArgumentException exception) {
                    // A validation failure means the stored row breaks one of the record's
                    // invariants, and corruptData reports it as SQLException naming the user.
                    throw corruptData("Invalid player state for user " + userId, exception);
                }
            }
        }
        // Survival is kept in its own table. With no row, the fallback builds a fresh state using
        // the stored y as the eye height.
        state = state.withSurvival(loadPlayerSurvivalState(userId, state.y()));

        List<PlayerInventorySlot> slots = new ArrayList<>();
        // Slots come back grouped by area in the same order as the PlayerInventoryArea constants,
        // then by index. An area name the enum does not know makes valueOf throw, and that is
        // reported as corrupt data.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT area, slot_index, item_id, item_count
                FROM player_inventory
                WHERE user_id = ?
                ORDER BY CASE area
                    WHEN 'HOTBAR' THEN 0
                    WHEN 'INVENTORY' THEN 1
                    WHEN 'AMMO' THEN 2
                    WHEN 'ARMOR' THEN 3
                    WHEN 'CARRIED' THEN 4
                    WHEN 'CRAFTING' THEN 5
                    ELSE 6
                END, slot_index
                """)) {
            statement.setLong(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    try {
                        slots.add(new PlayerInventorySlot(
                                PlayerInventoryArea.valueOf(result.getString("area")),
                                result.getInt("slot_index"),
                                result.getInt("item_id"),
                                result.getInt("item_count")));
                    } catch (IllegalArgumentException exception) {
                        throw corruptData("Invalid inventory row for user " + userId, exception);
                    }
                }
            }
        }
        // PersistedPlayer checks the slots as a set, such as duplicates or crafting indexes beyond
        // the saved grid, which the per-row construction above cannot catch.
        try {
            return Optional.of(new PersistedPlayer(state, slots));
        } catch (IllegalArgumentException exception) {
            throw corruptData("Invalid inventory snapshot for user " + userId, exception);
        }
    }

    /**
     * Reads the player's survival row; when there is none, it returns PlayerSurvivalState.fresh at
     * the given eye height. The airborne column holds 0 or 1 and is read as an int and compared
     * with zero.
     */
    private PlayerSurvivalState loadPlayerSurvivalState(long userId, float fallbackEyeY) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT burn_duration_ticks_remaining,
                       burn_damage_ticks_remaining,
                       air_ticks,
                       drown_damage_ticks_remaining,
                       airborne,
                       airborne_elapsed_ticks,
                       airborne_started_y,
                       fall_peak_y
                FROM player_survival
                WHERE user_id = ?
                """)) {
            statement.setLong(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return PlayerSurvivalState.fresh(fallbackEyeY);
                }
                try {
                    return new PlayerSurvivalState(
                            result.getInt("burn_duration_ticks_remaining"),
                            result.getInt("burn_damage_ticks_remaining"),
                            result.getInt("air_ticks"),
                            result.getInt("drown_damage_ticks_remaining"),
                            result.getInt("airborne") != 0,
                            result.getLong("airborne_elapsed_ticks"),
                            result.getFloat("airborne_started_y"),
                            result.getFloat("fall_peak_y"));
                } catch (IllegalArgumentException exception) {
                    throw corruptData("Invalid player survival state for user " + userId, exception);
                }
            }
        }
    }

    public synchronized void savePlayerState(PersistedPlayer player) throws SQLException {
        ensureOpen();
        Objects.requireNonNull(player, "player");
        // Validation runs before the transaction opens, so an invalid inventory is rejected
        // without touching the database.
        validatePlayerInventory(player.state(), player.inventory());
        // Inside the transaction, a stale revision makes upsertPlayerState throw before the
        // survival and inventory rows are touched, and the whole transaction is rolled back.
        inTransaction(() -> {
            savePlayerStateInTransaction(player);
            // SqlSupplier must return a value, so work with nothing to return gives null.
            return null;
        });
    }

    public synchronized WorldState loadWorldState() throws SQLException {
        ensureOpen();
        // Reads the single row with singleton_id 1 that the second migration inserts. A missing
        // row, or a weather name unknown to WorldWeather, is reported as SQLException.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT revision, server_tick, world_time_seconds, weather,
                       weather_intensity, weather_ends_at_tick, next_entity_id
                FROM world_state
                WHERE singleton_id = 1
                """);
             ResultSet result = statement.executeQuery()) {
            if (!result.next()) {
                throw new SQLException("Missing singleton world state");
            }
            try {
                return new WorldState(
                        result.getLong("revision"),
                        result.getLong("server_tick"),
                        result.getDouble("world_time_seconds"),
                        WorldWeather.valueOf(result.getString("weather")),
                        result.getFloat("weather_intensity"),
                        result.getLong("weather_ends_at_tick"),
                        result.getLong("next_entity_id"));
            } catch (IllegalArgumentException exception) {
                throw corruptData("Invalid singleton world state", exception);
            }
        }
    }

    public synchronized void saveWorldState(WorldState world) throws SQLException {
        ensureOpen();
        Objects.requireNonNull(world, "world");
        // Runs without an explicit transaction; the guarded upsert is a single statement.
        upsertWorldState(world);
    }

    private void upsertWorldState(WorldState world) throws SQLException {
        // The conflict branch applies only when neither the revision nor the server tick goes
        // backwards; otherwise SQLite changes no row and the count check throws. Example: a stored
        // revision 10 at tick 500 accepts revision 11 at tick 500 but refuses revision 10 at tick
        // 499.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO world_state(
                    singleton_id, revision, server_tick, world_time_seconds,
                    weather, weather_intensity, weather_ends_at_tick,
                    next_entity_id, updated_at_epoch_ms
                ) VALUES(1, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(singleton_id) DO UPDATE SET
                    revision = excluded.revision,
                    server_tick = excluded.server_tick,
                    world_time_seconds = excluded.world_time_seconds,
                    weather = excluded.weather,
                    weather_intensity = excluded.weather_intensity,
                    weather_ends_at_tick = excluded.weather_ends_at_tick,
                    next_entity_id = excluded.next_entity_id,
                    updated_at_epoch_ms = excluded.updated_at_epoch_ms
                WHERE excluded.revision >= world_state.revision
                  AND excluded.server_tick >= world_state.server_tick
                """)) {
            bindWorldState(statement, world);
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Refusing to overwrite newer world state");
            }
        }
    }

    public synchronized List<WorldDroppedItem> loadWorldDroppedItems() throws SQLException {
        ensureOpen();
        List<WorldDroppedItem> items = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT entity_id, revision, item_id, item_count, x, y, z,
                       velocity_x, velocity_y, velocity_z, created_tick,
                       pickup_allowed_tick, expires_tick, owner_user_id,
                       scope_user_id, scope_arena_key, settled,
                       next_ground_check_tick
                FROM world_dropped_items
                ORDER BY entity_id
                """);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // NULL owner and scope columns become 0, the value bindWorldDroppedItem turns back
                // into NULL, so unowned and unscoped items survive the round trip.
                long ownerUserId = result.getLong("owner_user_id");
                if (result.wasNull()) {
                    ownerUserId = 0L;
                }
                long scopeUserId = result.getLong("scope_user_id");
                if (result.wasNull()) {
                    scopeUserId = 0L;
                }
                // A scoped row with a NULL or malformed arena key fails the record's checks and is
                // reported as corrupt, naming the entity id.
                try {
                    items.add(new WorldDroppedItem(
                            result.getLong("entity_id"),
                            result.getLong("revision"),
                            result.getInt("item_id"),
                            result.getInt("item_count"),
                            result.getFloat("x"),
                            result.getFloat("y"),
                            result.getFloat("z"),
                            result.getFloat("velocity_x"),
                            result.getFloat("velocity_y"),
                            result.getFloat("velocity_z"),
                            result.getLong("created_tick"),
                            result.getLong("pickup_allowed_tick"),
                            result.getLong("expires_tick"),
                            ownerUserId,
                            scopeUserId,
                            result.getString("scope_arena_key"),
                            result.getBoolean("settled"),
                            result.getLong("next_ground_check_tick")));
                } catch (IllegalArgumentException exception) {
                    throw corruptData("Invalid dropped item " + result.getLong("entity_id"), exception);
                }
            }
        }
        return List.copyOf(items);
    }

    public synchronized void saveWorldDroppedItem(WorldDroppedItem item) throws SQLException {
        ensureOpen();
        Objects.requireNonNull(item, "item");
        // Upserts one item keyed by entity id. An existing row is replaced only when the incoming
        // revision is at least the stored one. Example: stored revision 7 accepts 7 or 8 but
        // refuses 6.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO world_dropped_items(
                    entity_id, revision, item_id, item_count, x, y, z,
                    velocity_x, velocity_y, velocity_z, created_tick,
                    pickup_allowed_tick, expires_tick, owner_user_id,
                    scope_user_id, scope_arena_key, settled,
                    next_ground_check_tick, updated_at_epoch_ms
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(entity_id) DO UPDATE SET
                    revision = excluded.revision,
                    item_id = excluded.item_id,
                    item_count = excluded.item_count,
                    x = excluded.x,
                    y = excluded.y,
                    z = excluded.z,
                    velocity_x = excluded.velocity_x,
                    velocity_y = excluded.velocity_y,
                    velocity_z = excluded.velocity_z,
                    created_tick = excluded.created_tick,
                    pickup_allowed_tick = excluded.pickup_allowed_tick,
                    expires_tick = excluded.expires_tick,
                    owner_user_id = excluded.owner_user_id,
                    scope_user_id = excluded.scope_user_id,
                    scope_arena_key = excluded.scope_arena_key,
                    settled = excluded.settled,
                    next_ground_check_tick = excluded.next_ground_check_tick,
                    updated_at_epoch_ms = excluded.updated_at_epoch_ms
                WHERE excluded.revision >= world_dropped_items.revision
                """)) {
            bindWorldDroppedItem(statement, item);
            // A refused update changes zero rows and is reported instead of being ignored.
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Refusing to overwrite newer dropped item " + item.entityId());
            }
        }
    }

    public synchronized void replaceWorldDroppedItems(List<WorldDroppedItem> items) throws SQLException {
        ensureOpen();
        // The list is copied and checked for null elements and duplicate entity ids before the
        // transaction starts. The replacement then deletes every stored drop and inserts the
        // snapshot with no revision comparison, so an empty list clears the table.
        List<WorldDroppedItem> snapshot = immutableDroppedItemSet(items);
        inTransaction(() -> {
            replaceWorldDroppedItemsInTransaction(snapshot);
            return null;
        });
    }

    public synchronized boolean deleteWorldDroppedItem(long entityId) throws SQLException {
        ensureOpen();
        // Ids are positive by the WorldDroppedItem rules, so a non-positive id is rejected before
        // the query.
        if (entityId <= 0L) {
            throw new IllegalArgumentException("entityId must be positive");
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM world_dropped_items WHERE entity_id = ?")) {
            statement.setLong(1, entityId);
            // entity_id is the primary key, so at most one row goes; the result says whether one
            // existed.
            return statement.executeUpdate() == 1;
        }
    }

    public synchronized List<PersistedSharedContainer> loadSharedContainers() throws SQLException {
        ensureOpen();
        // LinkedHashMap keeps containers in the query's coordinate order.
        Map<ContainerCell, SharedContainerRows> rowsByCell = new LinkedHashMap<>();
        // The LEFT JOIN yields one row per occupied slot, or a single row with NULL slot columns
        // for a container with no slots. Example: a chest with items in slots 0 and 4 gives two
        // rows folded into one container with two slots, and an empty campfire gives one row and
        // an empty slot list.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT c.x, c.y, c.z, c.kind, c.revision,
                       c.burn_remaining_seconds, c.burn_total_seconds,
                       c.cook_progress_seconds,
                       s.slot_index, s.item_id, s.item_count
                FROM shared_containers c
                LEFT JOIN shared_container_slots s
                  ON s.x = c.x AND s.y = c.y AND s.z = c.z
                ORDER BY c.x, c.y, c.z, s.slot_index
                """);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                ContainerCell cell = new ContainerCell(result.getInt("x"), result.getInt("y"), result.getInt("z"));
                // Container fields are taken from the first row seen for a cell; later rows for
                // the same cell only add slots.
                SharedContainerRows rows = rowsByCell.get(cell);
                if (rows == null) {
                    try {
                        rows = new SharedContainerRows(
                                AuthProtocol.ContainerKind.valueOf(result.getString("kind")),
                                result.getLong("revision"),
                                result.getDouble("burn_remaining_seconds"),
                                result.getDouble("burn_total_seconds"),
                                result.getDouble("cook_progress_seconds"));
                    } catch (IllegalArgumentException exception) {
                        throw corruptData("Invalid shared container at " + cell, exception);
                    }
                    rowsByCell.put(cell, rows);
                }
                // getInt returns 0 for SQL NULL, so wasNull is what tells an empty container apart
                // from a real slot 0.
                int slotIndex = result.getInt("slot_index");
                if (!result.wasNull()) {
                    try {
                        rows.slots.add(new SharedContainerSlot(
                                slotIndex,
                                result.getInt("item_id"),
                                result.getInt("item_count")));
                    } catch (IllegalArgumentException exception) {
                        throw corruptData("Invalid shared-container slot at " + cell, exception);
                    }
                }
            }
        }
        // Whole containers are checked only here, once all their slots are known, so duplicate
        // slot indexes or campfire slots beyond index 2 are reported at this point.
        List<PersistedSharedContainer> containers = new ArrayList<>(rowsByCell.size());
        for (Map.Entry<ContainerCell, SharedContainerRows> entry : rowsByCell.entrySet()) {
            ContainerCell cell = entry.getKey();
            SharedContainerRows rows = entry.getValue();
            try {
                containers.add(new PersistedSharedContainer(
                        cell.x(), cell.y(), cell.z(), rows.kind, rows.revision,
                        rows.burnRemainingSeconds, rows.burnTotalSeconds, rows.cookProgressSeconds,
                        rows.slots));
            } catch (IllegalArgumentException exception) {
                throw corruptData("Invalid shared container at " + cell, exception);
            }
        }
        return List.copyOf(containers);
    }

    public synchronized List<PersistedBossInstance> loadBossInstances() throws SQLException {
        ensureOpen();
        // Works in two passes: all instance rows are read into BossInstanceRow values and that
        // result set is closed, then one prepared statement is rebound for each instance to fetch
        // its terrain blocks.
        ArrayList<BossInstanceRow> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT user_id, arena_key, unlocked, unlock_arrow_granted,
                       defeated, terrain_revision,
                       boss_present, boss_x, boss_y, boss_z, boss_yaw,
                       boss_health, boss_max_health, boss_flags,
                       boss_state_started_tick
                FROM boss_instances
                ORDER BY user_id
                """);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                rows.add(new BossInstanceRow(
                        result.getLong("user_id"), result.getString("arena_key"),
                        result.getBoolean("unlocked"), result.getBoolean("unlock_arrow_granted"),
                        result.getBoolean("defeated"), result.getLong("terrain_revision"),
                        result.getBoolean("boss_present"), result.getFloat("boss_x"),
                        result.getFloat("boss_y"), result.getFloat("boss_z"),
                        result.getFloat("boss_yaw"), result.getInt("boss_health"),
                        result.getInt("boss_max_health"), result.getInt("boss_flags"),
                        result.getLong("boss_state_started_tick")));
            }
        }
        ArrayList<PersistedBossInstance> instances = new ArrayList<>(rows.size());
        // Each instance's blocks come back ordered by x, then z, then y.
        try (PreparedStatement blocks = connection.prepareStatement("""
                SELECT x, y, z, block_id, ladder_facing_x,
                       ladder_facing_z
                FROM boss_instance_blocks
                WHERE user_id = ? AND arena_key = ?
                ORDER BY x, z, y
                """)) {
            for (BossInstanceRow row : rows) {
                blocks.setLong(1, row.userId);
                blocks.setString(2, row.arenaKey);
                ArrayList<PersistedBossInstanceBlock> terrain = new ArrayList<>();
                // Each executeQuery on the rebound statement opens a new result set, which is
                // closed before the next instance is bound.
                try (ResultSet result = blocks.executeQuery()) {
                    while (result.next()) {
                        terrain.add(new PersistedBossInstanceBlock(
                                result.getInt("x"), result.getInt("y"), result.getInt("z"),
                                result.getInt("block_id"),
                                result.getInt("ladder_facing_x"),
                                result.getInt("ladder_facing_z")));
                    }
                }
                // Instance-level checks, such as a defeated boss that still has health, are
                // reported as corrupt data for that user.
                try {
                    instances.add(new PersistedBossInstance(
                            row.userId, row.arenaKey, row.unlocked, row.unlockArrowGranted,
                            row.defeated, row.terrainRevision, row.bossPresent,
                            row.bossX, row.bossY, row.bossZ, row.bossYaw,
                            row.bossHealth, row.bossMaxHealth, row.bossFlags,
                            row.bossStateStartedTick, terrain));
                } catch (IllegalArgumentException exception) {
                    throw corruptData("Invalid boss instance for user " + row.userId, exception);
                }
            }
        }
        return List.copyOf(instances);
    }

    /** Commits authoritative world blocks before the snapshot rows that reference them atomically. */
    public synchronized AuthoritativeSaveResult saveAuthoritativeState(
            Collection<PersistedPlayer> players,
            WorldState world,
            Collection<WorldDroppedItem> drops,
            Collection<PersistedSharedContainer> containers,
            List<AuthProtocol.BlockEdit> pendingEdits
    ) throws SQLException {
        // Passing null for boss instances leaves every stored boss row and its terrain as they
        // are.
        return saveAuthoritativeState(players, world, drops, containers, pendingEdits, null);
    }

    /**
     * Commits a complete server snapshot atomically. A non-null boss-instance collection is a complete
     * replacement set; null preserves existing boss rows for callers saving only the main world.
     */
    public synchronized AuthoritativeSaveResult saveAuthoritativeState(
            Collection<PersistedPlayer> players,
            WorldState world,
            Collection<WorldDroppedItem> drops,
            Collection<PersistedSharedContainer> containers,
            List<AuthProtocol.BlockEdit> pendingEdits,
            Collection<PersistedBossInstance> bossInstances
    ) throws SQLException {
        ensureOpen();
        // Every input is copied and checked for nulls and duplicate keys before the transaction
        // starts, so such errors leave the database untouched.
        List<PersistedPlayer> playerSnapshot = immutablePlayerSet(players);
        WorldState worldSnapshot = Objects.requireNonNull(world, "world");
        List<WorldDroppedItem> dropSnapshot = immutableDroppedItemSet(drops);
        List<PersistedSharedContainer> containerSnapshot = immutableSharedContainerSet(containers);
        List<AuthProtocol.BlockEdit> editSnapshot =
                List.copyOf(Objects.requireNonNull(pendingEdits, "pendingEdits"));
        // null is kept as null here, which later skips the boss-instance step entirely.
        List<PersistedBossInstance> bossInstanceSnapshot =
                bossInstances == null ? null : immutableBossInstanceSet(bossInstances);
        // Pending edits are checked up front for ids, bounds, block name and ladder facing, so a
        // bad edit fails before any revision number is spent.
        for (AuthProtocol.BlockEdit edit : editSnapshot) {
            validatePendingWorldEdit(edit);
        }
        return inTransaction(() -> {
            // Example: the database counter reads 40 and three edits are pending, so the
            // simulation must report revision 43. Any other value means the simulation and the
            // database have diverged, and nothing is written.
            long databaseRevision = currentWorldRevision();
            long expectedFinalRevision;
            try {
                // addExact turns a long overflow into SQLException instead of a revision that
                // wraps around to a negative number.
                expectedFinalRevision = Math.addExact(databaseRevision, editSnapshot.size());
            } catch (ArithmeticException exception) {
                throw new SQLException("World revision overflow", exception);
            }
            if (worldSnapshot.revision() != expectedFinalRevision) {
                throw new SQLException("Simulation/database world revision mismatch: simulation "
                        + worldSnapshot.revision() + ", expected " + expectedFinalRevision);
            }
            List<AuthProtocol.BlockEdit> authoritativeEdits = new ArrayList<>(editSnapshot.size());
            // Each insert allocates the next number, 41, 42 and 43 in the example. An edit that
            // already names a different revision aborts the whole save.
            for (AuthProtocol.BlockEdit edit : editSnapshot) {
                authoritativeEdits.add(insertWorldEdit(edit, edit.authorUserId()));
            }
            // A second read confirms the counter landed on the simulation's revision before any
            // other table is touched.
            if (currentWorldRevision() != worldSnapshot.revision()) {
                throw new SQLException("World revision changed while saving authoritative state");
            }

            // World state follows the edits and is subject to its own guard against a lower
            // revision or tick. Players, drops, containers and boss arenas come after it, and any
            // exception rolls all of them back, edits included.
            upsertWorldState(worldSnapshot);
            for (PersistedPlayer player : playerSnapshot) {
                savePlayerStateInTransaction(player);
            }
            // Drops and shared containers are full replacements: rows missing from the snapshot
            // are deleted.
            replaceWorldDroppedItemsInTransaction(dropSnapshot);
            replaceSharedContainersInTransaction(containerSnapshot);
            if (bossInstanceSnapshot != null) {
                saveBossInstancesInTransaction(bossInstanceSnapshot);
            }
            // AuthoritativeSaveResult checks again that the edits are authoritative and numbered
            // consecutively up to the world revision; an exception thrown there also rolls the
            // transaction back.
            return new AuthoritativeSaveResult(worldSnapshot, authoritativeEdits);
        });
    }

    @Override
    public synchronized void close() throws SQLException {
        // A second call does nothing. After close, every method that checks ensureOpen fails with
        // SQLException.
        if (!closed) {
            closed = true;
            connection.close();
        }
    }

    private void configure() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA busy_timeout = 5000");
            statement.execute("PRAGMA journal_mode = WAL");
            // NORMAL reduces fsync cost in WAL mode.
            statement.execute("PRAGMA synchronous = NORMAL");
        }
    }

    private synchronized void migrate() throws SQLException {
        int currentVersion;
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("PRAGMA user_version")) {
            // user_version is 0 in a new file, so a fresh database runs every migration from 1.
            currentVersion = result.next() ? result.getInt(1) : 0;
        }
        // A file at a newer version than this code knows is refused rather than opened.
        if (currentVersion > SCHEMA_VERSION) {
            throw new SQLException("Database schema version " + currentVersion
                    + " is newer than supported version " + SCHEMA_VERSION);
        }
        if (currentVersion == SCHEMA_VERSION) {
            return;
        }
        // Each missing step runs in ascending order in its own transaction. Example: a file at
        // version 4 runs migrations 5 through 9.
        for (int targetVersion = currentVersion + 1; targetVersion <= SCHEMA_VERSION; targetVersion++) {
            applyMigration(targetVersion);
        }
    }

    private void applyMigration(int targetVersion) throws SQLException {
        boolean originalAutoCommit = connection.getAutoCommit();
        // Auto-commit is turned off so that the step, its log row and the version bump are
        // committed together.
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement()) {
            // The schema_migrations log table is created inside each step's transaction, so it
            // exists before the first log row is written.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS schema_migrations(
                        version INTEGER PRIMARY KEY,
                        applied_at_epoch_ms INTEGER NOT NULL
                    )
                    """);
            switch (targetVersion) {
                case 1 -> createSchemaV1(statement);
                case 2 -> createSchemaV2(statement);
                case 3 -> createSchemaV3(statement);
                case 4 -> migrateRockAndProtectedSpawn(statement);
                case 5 -> addWizardIntroductionClaim(statement);
                case 6 -> createPersistentChat(statement);
                case 7 -> createPersistentPlayerSurvival(statement);
                case 8 -> addSharedCampfireProgress(statement);
                case 9 -> createBossInstances(statement);
                // A target with no case here aborts the migration; a new schema version needs both
                // a higher SCHEMA_VERSION and its own case.
                default -> throw new SQLException("No migration is defined for schema version " + targetVersion);
            }
            // OR IGNORE keeps a version already recorded in the log from failing on its primary
            // key.
            try (PreparedStatement migration = connection.prepareStatement(
                    "INSERT OR IGNORE INTO schema_migrations(version, applied_at_epoch_ms) VALUES(?, ?)")) {
                migration.setInt(1, targetVersion);
                migration.setLong(2, System.currentTimeMillis());
                migration.executeUpdate();
            }
            statement.execute("PRAGMA user_version = " + targetVersion);
            connection.commit();
        } catch (RuntimeException | SQLException exception) {
            // Undoes the partial step before rethrowing, so the schema stays at the last fully
            // applied version.
            connection.rollback();
            throw exception;
        } finally {
            // Restores the mode seen on entry, whatever the outcome.
            connection.setAutoCommit(originalAutoCommit);
        }
    }

    private static void createSchemaV1(Statement statement) throws SQLException {
        // IF NOT EXISTS and INSERT OR IGNORE let this first step run against a file that already
        // holds these tables without failing.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS users(
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    username TEXT NOT NULL,
                    normalized_username TEXT NOT NULL UNIQUE,
                    password_algorithm TEXT NOT NULL,
                    password_iterations INTEGER NOT NULL CHECK(password_iterations >= 100000),
                    password_salt BLOB NOT NULL,
                    password_hash BLOB NOT NULL,
                    enabled INTEGER NOT NULL DEFAULT 1 CHECK(enabled IN (0, 1)),
                    password_change_required INTEGER NOT NULL DEFAULT 0
                        CHECK(password_change_required IN (0, 1)),
                    created_at_epoch_ms INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL
                )
                """);
        statement.execute("""
                CREATE TABLE IF NOT EXISTS user_roles(
                    user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
                    role TEXT NOT NULL,
                    PRIMARY KEY(user_id, role)
                )
                """);
        // Entitlement status is limited to three values, and only ACTIVE rows appear in loaded
        // profiles.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS user_entitlements(
                    user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
                    entitlement_key TEXT NOT NULL,
                    status TEXT NOT NULL CHECK(status IN ('ACTIVE', 'REVOKED', 'EXPIRED')),
                    source TEXT NOT NULL,
                    external_reference TEXT,
                    granted_at_epoch_ms INTEGER NOT NULL,
                    expires_at_epoch_ms INTEGER,
                    PRIMARY KEY(user_id, entitlement_key)
                )
                """);
        statement.execute("""
                CREATE TABLE IF NOT EXISTS server_metadata(
                    key TEXT PRIMARY KEY,
                    value TEXT NOT NULL
                )
                """);
        // world_edits has one row per (x, y, z), so it holds the latest edit for each cell rather
        // than a full history. revision is UNIQUE because each allocated number belongs to one
        // edit.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS world_edits(
                    x INTEGER NOT NULL,
                    y INTEGER NOT NULL,
                    z INTEGER NOT NULL,
                    revision INTEGER NOT NULL UNIQUE,
                    author_user_id INTEGER NOT NULL REFERENCES users(id),
                    action TEXT NOT NULL CHECK(action IN ('PLACE', 'REMOVE')),
                    block_name TEXT NOT NULL,
                    ladder_facing_x INTEGER NOT NULL DEFAULT 0,
                    ladder_facing_z INTEGER NOT NULL DEFAULT 0,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(x, y, z)
                )
                """);
        // Seeds the revision counter that currentWorldRevision and incrementWorldRevision read and
        // update.
        statement.execute("""
                INSERT OR IGNORE INTO server_metadata(key, value)
                VALUES('world_revision', '0')
                """);
    }

    private static void createSchemaV2(Statement statement) throws SQLException {
        // These CHECK constraints repeat the PlayerState validation, such as a 2x2 or 3x3 crafting
        // grid, hotbar slot 0 to 8 and pitch within ±90.01, so the database refuses invalid rows
        // as well.
        statement.execute("""
                CREATE TABLE player_states(
                    user_id INTEGER PRIMARY KEY REFERENCES users(id) ON DELETE CASCADE,
                    state_revision INTEGER NOT NULL CHECK(state_revision >= 0),
                    last_processed_action_id INTEGER NOT NULL CHECK(last_processed_action_id >= 0),
                    ack_pose_sequence INTEGER NOT NULL CHECK(ack_pose_sequence >= 0),
                    inventory_revision INTEGER NOT NULL CHECK(inventory_revision >= 0),
                    x REAL NOT NULL,
                    y REAL NOT NULL,
                    z REAL NOT NULL,
                    yaw REAL NOT NULL,
                    pitch REAL NOT NULL CHECK(pitch >= -90.01 AND pitch <= 90.01),
                    health INTEGER NOT NULL CHECK(health >= 0),
                    max_health INTEGER NOT NULL CHECK(max_health > 0 AND health <= max_health),
                    hunger INTEGER NOT NULL CHECK(hunger >= 0),
                    max_hunger INTEGER NOT NULL CHECK(max_hunger > 0 AND hunger <= max_hunger),
                    hunger_drain_accumulator REAL NOT NULL
                        CHECK(hunger_drain_accumulator >= 0),
                    hunger_effect_accumulator REAL NOT NULL
                        CHECK(hunger_effect_accumulator >= 0),
                    last_ate_at_seconds REAL,
                    selected_hotbar_slot INTEGER NOT NULL
                        CHECK(selected_hotbar_slot BETWEEN 0 AND 8),
                    crafting_columns INTEGER NOT NULL,
                    crafting_rows INTEGER NOT NULL,
                    updated_at_epoch_ms INTEGER NOT NULL,
                    CHECK((crafting_columns = 2 AND crafting_rows = 2)
                        OR (crafting_columns = 3 AND crafting_rows = 3))
                )
                """);
        // The area list matches the PlayerInventoryArea constants, and slot rows exist only for
        // occupied slots with a positive item id and count.
        statement.execute("""
                CREATE TABLE player_inventory(
                    user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,
                    area TEXT NOT NULL CHECK(area IN (
                        'HOTBAR', 'INVENTORY', 'AMMO', 'ARMOR', 'CARRIED', 'CRAFTING'
                    )),
                    slot_index INTEGER NOT NULL CHECK(slot_index >= 0),
                    item_id INTEGER NOT NULL CHECK(item_id > 0),
                    item_count INTEGER NOT NULL CHECK(item_count > 0),
                    PRIMARY KEY(user_id, area, slot_index)
                )
                """);
        // singleton_id may only be 1, which limits the table to one row.
        statement.execute("""
                CREATE TABLE world_state(
                    singleton_id INTEGER PRIMARY KEY CHECK(singleton_id = 1),
                    revision INTEGER NOT NULL CHECK(revision >= 0),
                    server_tick INTEGER NOT NULL CHECK(server_tick >= 0),
                    world_time_seconds REAL NOT NULL CHECK(world_time_seconds >= 0),
                    weather TEXT NOT NULL CHECK(weather IN ('CLEAR', 'RAIN', 'STORM')),
                    weather_intensity REAL NOT NULL
                        CHECK(weather_intensity >= 0 AND weather_intensity <= 1),
                    weather_ends_at_tick INTEGER NOT NULL CHECK(weather_ends_at_tick >= 0),
                    next_entity_id INTEGER NOT NULL CHECK(next_entity_id > 0),
                    updated_at_epoch_ms INTEGER NOT NULL
                )
                """);
        // Seeds the singleton at revision 0, tick 0, clear weather and next entity id 1;
        // loadWorldState fails if this row is missing.
        statement.execute("""
                INSERT INTO world_state(
                    singleton_id, revision, server_tick, world_time_seconds,
                    weather, weather_intensity, weather_ends_at_tick,
                    next_entity_id, updated_at_epoch_ms
                ) VALUES(1, 0, 0, 0, 'CLEAR', 0, 0, 1, 0)
                """);
        // The tick CHECKs enforce created ≤ pickup allowed ≤ expires, the same order
        // WorldDroppedItem checks. Deleting an account clears the owner to NULL instead of
        // deleting the drop.
        statement.execute("""
                CREATE TABLE world_dropped_items(
                    entity_id INTEGER PRIMARY KEY CHECK(entity_id > 0),
                    revision INTEGER NOT NULL CHECK(revision >= 0),
                    item_id INTEGER NOT NULL CHECK(item_id > 0),
                    item_count INTEGER NOT NULL CHECK(item_count > 0),
                    x REAL NOT NULL,
                    y REAL NOT NULL,
                    z REAL NOT NULL,
                    velocity_x REAL NOT NULL,
                    velocity_y REAL NOT NULL,
                    velocity_z REAL NOT NULL,
                    created_tick INTEGER NOT NULL CHECK(created_tick >= 0),
                    pickup_allowed_tick INTEGER NOT NULL
                        CHECK(pickup_allowed_tick >= created_tick),
                    expires_tick INTEGER NOT NULL CHECK(expires_tick >= pickup_allowed_tick),
                    owner_user_id INTEGER REFERENCES users(id) ON DELETE SET NULL,
                    settled INTEGER NOT NULL CHECK(settled IN (0, 1)),
                    next_ground_check_tick INTEGER NOT NULL
                        CHECK(next_ground_check_tick >= 0),
                    updated_at_epoch_ms INTEGER NOT NULL
                )
                """);
        statement.execute("""
                CREATE INDEX world_dropped_items_owner_idx
                ON world_dropped_items(owner_user_id)
                """);
    }

    private static void createSchemaV3(Statement statement) throws SQLException {
        // Shared containers are keyed by block cell, one container per cell.
        statement.execute("""
                CREATE TABLE shared_containers(
                    x INTEGER NOT NULL,
                    y INTEGER NOT NULL,
                    z INTEGER NOT NULL,
                    kind TEXT NOT NULL CHECK(kind IN ('CHEST', 'CAMPFIRE')),
                    revision INTEGER NOT NULL CHECK(revision >= 0),
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(x, y, z)
                )
                """);
        // Slot rows name their container by cell, and deleting the container removes them through
        // the cascade.
        statement.execute("""
                CREATE TABLE shared_container_slots(
                    x INTEGER NOT NULL,
                    y INTEGER NOT NULL,
                    z INTEGER NOT NULL,
                    slot_index INTEGER NOT NULL
                        CHECK(slot_index >= 0 AND slot_index < 64),
                    item_id INTEGER NOT NULL CHECK(item_id > 0),
                    item_count INTEGER NOT NULL CHECK(item_count > 0),
                    PRIMARY KEY(x, y, z, slot_index),
                    FOREIGN KEY(x, y, z)
                        REFERENCES shared_containers(x, y, z)
                        ON DELETE CASCADE
                )
                """);
    }

    private static void migrateRockAndProtectedSpawn(Statement statement) throws SQLException {
        int legacyRockId = 5;
        int stoneId = ItemType.STONE.id();
        // Every table that stores item ids gets the same rewrite to STONE's id.
        statement.execute("UPDATE player_inventory SET item_id = " + stoneId
                + " WHERE item_id = " + legacyRockId);
        statement.execute("UPDATE world_dropped_items SET item_id = " + stoneId
                + " WHERE item_id = " + legacyRockId);
        statement.execute("UPDATE shared_container_slots SET item_id = " + stoneId
                + " WHERE item_id = " + legacyRockId);
        // Legacy cobblestone edits become stone.
        statement.execute("""
                UPDATE world_edits
                SET block_name = 'STONE'
                WHERE block_name = 'COBBLESTONE'
                """);

        // Cells with x² + z² at most 81 count as protected, at every y. Example: (6, y, 6) gives
        // 72 and its edit is deleted; (7, y, 7) gives 98 and is kept.
        int protectedRadiusSquared = 9 * 9;
        String protectedColumns = "(CAST(x AS INTEGER) * x + CAST(z AS INTEGER) * z <= "
                + protectedRadiusSquared + ")";
        statement.execute("DELETE FROM world_edits WHERE " + protectedColumns);
        // Containers within that radius are deleted too, except the chest at x = 0, z = 3 with the
        // lowest y among chests in that column, which is kept.
        statement.execute("""
                DELETE FROM shared_containers
                WHERE %s
                  AND NOT (
                      x = 0
                      AND z = 3
                      AND kind = 'CHEST'
                      AND y = (
                          SELECT MIN(candidate.y)
                          FROM shared_containers candidate
                          WHERE candidate.x = 0
                            AND candidate.z = 3
                            AND candidate.kind = 'CHEST'
                      )
                  )
                """.formatted(protectedColumns));
    }

    private static void addWizardIntroductionClaim(Statement statement) throws SQLException {
        // The new column gives 0 to every existing row before the update below marks some of them
        // as seen.
        statement.execute("""
                ALTER TABLE users
                ADD COLUMN wizard_intro_seen INTEGER NOT NULL DEFAULT 0
                    CHECK(wizard_intro_seen IN (0, 1))
                """);
        // Accounts that already have a saved player state skip the introduction.
        statement.execute("""
                UPDATE users
                SET wizard_intro_seen = 1
                WHERE EXISTS (
                    SELECT 1
                    FROM player_states
                    WHERE player_states.user_id = users.id
                )
                """);
    }

    private static void createPersistentChat(Statement statement) throws SQLException {
        // AUTOINCREMENT gives ids that keep increasing and are not reused after pruning, which the
        // id ordering in the chat queries relies on.
        statement.execute("""
                CREATE TABLE chat_messages(
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    author_user_id INTEGER NOT NULL
                        REFERENCES users(id) ON DELETE CASCADE,
                    author_username TEXT NOT NULL
                        CHECK(length(author_username) > 0),
                    message_text TEXT NOT NULL
                        CHECK(length(message_text) > 0),
                    created_at_epoch_ms INTEGER NOT NULL
                        CHECK(created_at_epoch_ms >= 0)
                )
                """);
        statement.execute("""
                CREATE INDEX chat_messages_created_idx
                ON chat_messages(created_at_epoch_ms, id)
                """);
    }

    private static void createPersistentPlayerSurvival(Statement statement) throws SQLException {
        // The bounds 200 and 1200 are the same limits PlayerSurvivalState enforces for air ticks
        // and airborne elapsed ticks.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS player_survival(
                    user_id INTEGER PRIMARY KEY
                        REFERENCES users(id) ON DELETE CASCADE,
                    burn_duration_ticks_remaining INTEGER NOT NULL
                        CHECK(burn_duration_ticks_remaining >= 0),
                    burn_damage_ticks_remaining INTEGER NOT NULL
                        CHECK(burn_damage_ticks_remaining >= 0),
                    air_ticks INTEGER NOT NULL
                        CHECK(air_ticks BETWEEN 0 AND %d),
                    drown_damage_ticks_remaining INTEGER NOT NULL
                        CHECK(drown_damage_ticks_remaining >= 0),
                    airborne INTEGER NOT NULL
                        CHECK(airborne IN (0, 1)),
                    airborne_elapsed_ticks INTEGER NOT NULL
                        CHECK(airborne_elapsed_ticks BETWEEN 0 AND %d),
                    airborne_started_y REAL NOT NULL,
                    fall_peak_y REAL NOT NULL
                )
                """.formatted(200, 1200L));
    }

    private static void addSharedCampfireProgress(Statement statement) throws SQLException {
        // Existing containers get 0 for the new timers, which is also the only value a chest may
        // hold.
        statement.execute("""
                ALTER TABLE shared_containers
                ADD COLUMN burn_remaining_seconds REAL NOT NULL DEFAULT 0
                    CHECK(burn_remaining_seconds >= 0)
                """);
        // This CHECK refers to burn_remaining_seconds, added just before, so the two ALTER
        // statements must run in this order.
        statement.execute("""
                ALTER TABLE shared_containers
                ADD COLUMN burn_total_seconds REAL NOT NULL DEFAULT 0
                    CHECK(burn_total_seconds >= 0
                        AND burn_remaining_seconds <= burn_total_seconds)
                """);
        // The cook limit of 8 seconds is the same bound PersistedSharedContainer checks.
        statement.execute("""
                ALTER TABLE shared_containers
                ADD COLUMN cook_progress_seconds REAL NOT NULL DEFAULT 0
                    CHECK(cook_progress_seconds >= 0
                        AND cook_progress_seconds <= 8)
                """);
    }

    private static void createBossInstances(Statement statement) throws SQLException {
        // Drops gain an optional per-account scope; deleting the account deletes its scoped drops
        // through the cascade.
        statement.execute("""
                ALTER TABLE world_dropped_items
                ADD COLUMN scope_user_id INTEGER
                    REFERENCES users(id) ON DELETE CASCADE
                """);
        statement.execute("""
                ALTER TABLE world_dropped_items
                ADD COLUMN scope_arena_key TEXT
                """);
        statement.execute("""
                CREATE INDEX world_dropped_items_scope_idx
                ON world_dropped_items(scope_user_id, scope_arena_key)
                """);
        // One row per account and arena key; the boss health CHECKs are the ones validateMeter
        // applies in PersistedBossInstance.
        statement.execute("""
                CREATE TABLE boss_instances(
                    user_id INTEGER NOT NULL
                        REFERENCES users(id) ON DELETE CASCADE,
                    arena_key TEXT NOT NULL,
                    unlocked INTEGER NOT NULL CHECK(unlocked IN (0, 1)),
                    unlock_arrow_granted INTEGER NOT NULL
                        CHECK(unlock_arrow_granted IN (0, 1)),
                    defeated INTEGER NOT NULL CHECK(defeated IN (0, 1)),
                    terrain_revision INTEGER NOT NULL
                        CHECK(terrain_revision >= 0),
                    boss_present INTEGER NOT NULL
                        CHECK(boss_present IN (0, 1)),
                    boss_x REAL NOT NULL,
                    boss_y REAL NOT NULL,
                    boss_z REAL NOT NULL,
                    boss_yaw REAL NOT NULL,
                    boss_health INTEGER NOT NULL
                        CHECK(boss_health >= 0),
                    boss_max_health INTEGER NOT NULL
                        CHECK(boss_max_health > 0
                            AND boss_health <= boss_max_health),
                    boss_flags INTEGER NOT NULL,
                    boss_state_started_tick INTEGER NOT NULL
                        CHECK(boss_state_started_tick >= 0),
                    updated_at_epoch_ms INTEGER NOT NULL,
                    PRIMARY KEY(user_id, arena_key)
                )
                """);
        // Blocks refer to their instance by (user_id, arena_key), so deleting an instance row
        // removes its terrain overrides.
        statement.execute("""
                CREATE TABLE boss_instance_blocks(
                    user_id INTEGER NOT NULL
                        REFERENCES users(id) ON DELETE CASCADE,
                    arena_key TEXT NOT NULL,
                    x INTEGER NOT NULL,
                    y INTEGER NOT NULL,
                    z INTEGER NOT NULL,
                    block_id INTEGER NOT NULL,
                    ladder_facing_x INTEGER NOT NULL DEFAULT 0,
                    ladder_facing_z INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(user_id, arena_key, x, y, z),
                    FOREIGN KEY(user_id, arena_key)
                        REFERENCES boss_instances(user_id, arena_key)
                        ON DELETE CASCADE
                )
                """);
        statement.execute("""
                CREATE INDEX boss_instance_blocks_user_idx
                ON boss_instance_blocks(user_id, arena_key)
                """);
    }

    /**
     * The administrative login is created at first database startup and independently receives the
     * normal player entitlement. Databases that already have users are left untouched.
     */
    private synchronized void bootstrapAdministratorWhenEmpty() throws SQLException {
        // The first count is an early exit that avoids hashing when users already exist; the count
        // is repeated inside the transaction before inserting.
        if (registeredUserCount() != 0L) {
            return;
        }
        // The hasher takes a char array, and the outer finally zeroes this copy after use.
        char[] initialPassword = DEFAULT_ADMIN_PASSWORD.toCharArray();
        try {
            PasswordHasher.PasswordHash passwordHash = passwordHasher.hash(initialPassword);
            boolean originalAutoCommit = connection.getAutoCommit();
            // With auto-commit off, insertUser, grantRole and grantEntitlement all write into this
            // one transaction, so the account is not committed without its roles and entitlement.
            connection.setAutoCommit(false);
            try {
                if (registeredUserCount() == 0L) {
                    // passwordChangeRequired is true for this account; changePassword clears it.
                    UserProfile administrator = insertUser(
                            DEFAULT_ADMIN_USERNAME,
                            normalizeUsername(DEFAULT_ADMIN_USERNAME),
                            passwordHash,
                            true);
                    grantRole(administrator.userId(), "ADMIN");
                    grantRole(administrator.userId(), "PLAYER");
                    grantEntitlement(administrator.userId(), GAME_ACCESS_ENTITLEMENT, "BOOTSTRAP", null, null);
                }
                // The commit also runs when the second count found users and nothing was inserted.
                connection.commit();
            } catch (RuntimeException | SQLException exception) {
                // A failure in any of the three writes rolls back the account together with its
                // grants.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(originalAutoCommit);
            }
        } finally {
            // Runs even when hashing throws, so the password chars do not stay in memory.
            Arrays.fill(initialPassword, '\0');
        }
    }

    private synchronized UserProfile insertUser(
            String username,
            String normalizedUsername,
            PasswordHasher.PasswordHash passwordHash,
            boolean passwordChangeRequired
    ) throws SQLException {
        ensureOpen();
        long now = System.currentTimeMillis();
        // Inserts an enabled account; the UNIQUE normalized_username constraint rejects a second
        // account with the same key.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO users(
                    username, normalized_username, password_algorithm,
                    password_iterations, password_salt, password_hash, enabled,
                    password_change_required, created_at_epoch_ms, updated_at_epoch_ms
                ) VALUES(?, ?, ?, ?, ?, ?, 1, ?, ?, ?)
                """)) {
            statement.setString(1, username);
            statement.setString(2, normalizedUsername);
            statement.setString(3, passwordHash.algorithm());
            statement.setInt(4, passwordHash.iterations());
            statement.setBytes(5, passwordHash.salt());
            statement.setBytes(6, passwordHash.hash());
            // The flag is bound as a boolean into a column whose CHECK allows only 0 and 1.
            statement.setBoolean(7, passwordChangeRequired);
            statement.setLong(8, now);
            statement.setLong(9, now);
            statement.executeUpdate();
        }

        long userId;
        // last_insert_rowid is per connection, and the instance lock keeps other inserts on this
        // connection out, so it returns this account's id.
        try (Statement statement = connection.createStatement();
             ResultSet generatedKey = statement.executeQuery("SELECT last_insert_rowid()")) {
            if (!generatedKey.next()) {
                throw new SQLException("SQLite did not return a generated user id");
            }
            userId = generatedKey.getLong(1);
        }
        // The returned profile has no roles or entitlements; callers grant those separately.
        return new UserProfile(userId, username, passwordChangeRequired, Set.of(), Set.of());
    }

    private synchronized CredentialRow loadCredential(String normalizedUsername) throws SQLException {
        ensureOpen();
        // Returns null when no account has the normalized name. The stored algorithm, iteration
        // count, salt and hash are rebuilt into a PasswordHash, so verify uses the parameters each
        // account was hashed with.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, password_algorithm, password_iterations, password_salt,
                       password_hash, enabled
                FROM users
                WHERE normalized_username = ?
                """)) {
            statement.setString(1, normalizedUsername);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                return new CredentialRow(
                        result.getLong("id"),
                        new PasswordHasher.PasswordHash(
                                result.getString("password_algorithm"),
                                result.getInt("password_iterations"),
                                result.getBytes("password_salt"),
                                result.getBytes("password_hash")),
                        result.getBoolean("enabled"));
            }
        }
    }

    private AuthProtocol.ChatMessage loadChatMessage(long messageId) throws SQLException {
        // Called inside appendChatMessage's transaction; a missing row is reported as
        // SQLException, which rolls that transaction back.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, author_user_id, author_username, message_text,
                       created_at_epoch_ms
                FROM chat_messages
                WHERE id = ?
                """)) {
            statement.setLong(1, messageId);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("Missing newly inserted chat message " + messageId);
                }
                return readChatMessage(result);
            }
        }
    }

    private static AuthProtocol.ChatMessage readChatMessage(ResultSet result) throws SQLException {
        // Shared by single and bulk reads; a row the ChatMessage record rejects becomes
        // SQLException through corruptData.
        try {
            return new AuthProtocol.ChatMessage(
                    result.getLong("id"),
                    result.getLong("author_user_id"),
                    result.getString("author_username"),
                    result.getLong("created_at_epoch_ms"),
                    result.getString("message_text"));
        } catch (IllegalArgumentException exception) {
            throw corruptData("Invalid durable chat message", exception);
        }
    }

    private synchronized UserProfile loadProfileIfEnabled(long userId) throws SQLException {
        ensureOpen();
        String username;
        boolean passwordChangeRequired;
        // The profile is built from three queries: the enabled account row, its roles, and its
        // current entitlements. A missing or disabled account returns null before the other two
        // run.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT username, password_change_required
                FROM users
                WHERE id = ? AND enabled = 1
                """)) {
            statement.setLong(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                username = result.getString("username");
                passwordChangeRequired = result.getBoolean("password_change_required");
            }
        }

        Set<String> roles = new LinkedHashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT role FROM user_roles WHERE user_id = ? ORDER BY role")) {
            statement.setLong(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    roles.add(result.getString(1));
                }
            }
        }

        Set<String> entitlements = new LinkedHashSet<>();
        // Entitlements count only when ACTIVE and either without expiry or expiring after now.
        // Example: an expiry at 1000 ms is included when checked at 999 ms and excluded at 1000
        // ms, since the comparison is strict.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT entitlement_key
                FROM user_entitlements
                WHERE user_id = ?
                  AND status = 'ACTIVE'
                  AND (expires_at_epoch_ms IS NULL OR expires_at_epoch_ms > ?)
                ORDER BY entitlement_key
                """)) {
            statement.setLong(1, userId);
            statement.setLong(2, System.currentTimeMillis());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    entitlements.add(result.getString(1));
                }
            }
        }
        // Both sets are copied into unmodifiable sets for the record.
        return new UserProfile(userId, username, passwordChangeRequired, Set.copyOf(roles), Set.copyOf(entitlements));
    }

    private AuthProtocol.BlockEdit insertWorldEdit(
            AuthProtocol.BlockEdit requested,
            long authorUserId
    ) throws SQLException {
        // Needs an open transaction: the counter goes up first and the edit is written after, so a
        // failure in between is undone only by the caller's rollback.
        long revision = incrementWorldRevision();
        // A requested revision of 0 takes whatever number is allocated; any other value must equal
        // it.
        if (requested.revision() != 0L && requested.revision() != revision) {
            throw new SQLException("Pending world edit expected revision " + requested.revision()
                    + " but database allocated " + revision);
        }
        // A removal is stored with block name AIR, whatever name the request carried.
        String finalBlockName = requested.action() == AuthProtocol.BlockEditAction.REMOVE
                ? "AIR" : requested.blockName();
        AuthProtocol.BlockEdit authoritative = new AuthProtocol.BlockEdit(
                requested.requestId(), revision, authorUserId, requested.action(),
                requested.x(), requested.y(), requested.z(), finalBlockName,
                requested.ladderFacingX(), requested.ladderFacingZ());
        // The upsert replaces the row for the cell. Example: a PLACE at (1, 2, 3) stored as
        // revision 5 followed by a REMOVE there leaves one row with revision 6, action REMOVE and
        // block AIR.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO world_edits(
                    x, y, z, revision, author_user_id, action, block_name,
                    ladder_facing_x, ladder_facing_z, updated_at_epoch_ms
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(x, y, z) DO UPDATE SET
                    revision = excluded.revision,
                    author_user_id = excluded.author_user_id,
                    action = excluded.action,
                    block_name = excluded.block_name,
                    ladder_facing_x = excluded.ladder_facing_x,
                    ladder_facing_z = excluded.ladder_facing_z,
                    updated_at_epoch_ms = excluded.updated_at_epoch_ms
                """)) {
            statement.setInt(1, authoritative.x());
            statement.setInt(2, authoritative.y());
            statement.setInt(3, authoritative.z());
            statement.setLong(4, revision);
            statement.setLong(5, authorUserId);
            statement.setString(6, authoritative.action().name());
            statement.setString(7, finalBlockName);
            statement.setInt(8, authoritative.ladderFacingX());
            statement.setInt(9, authoritative.ladderFacingZ());
            statement.setLong(10, System.currentTimeMillis());
            statement.executeUpdate();
        }
        return authoritative;
    }

    private void savePlayerStateInTransaction(PersistedPlayer player) throws SQLException {
        // Player state goes first, so its revision guard can abort before anything else is
        // written.
        upsertPlayerState(player.state());
        upsertPlayerSurvivalState(player.state().userId(), player.state().survival());
        // The inventory is replaced wholesale: every slot row for the user is deleted and the
        // snapshot inserted, so slots absent from the snapshot end up empty.
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM player_inventory WHERE user_id = ?")) {
            delete.setLong(1, player.state().userId());
            delete.executeUpdate();
        }
        insertPlayerInventory(player.state().userId(), player.inventory());
    }

    private void upsertPlayerSurvivalState(long userId, PlayerSurvivalState survival) throws SQLException {
        // Unlike the other upserts this one has no revision guard, so each call replaces the
        // stored row.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO player_survival(
                    user_id,
                    burn_duration_ticks_remaining,
                    burn_damage_ticks_remaining,
                    air_ticks,
                    drown_damage_ticks_remaining,
                    airborne,
                    airborne_elapsed_ticks,
                    airborne_started_y,
                    fall_peak_y
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(user_id) DO UPDATE SET
                    burn_duration_ticks_remaining =
                        excluded.burn_duration_ticks_remaining,
                    burn_damage_ticks_remaining =
                        excluded.burn_damage_ticks_remaining,
                    air_ticks = excluded.air_ticks,
                    drown_damage_ticks_remaining =
                        excluded.drown_damage_ticks_remaining,
                    airborne = excluded.airborne,
                    airborne_elapsed_ticks = excluded.airborne_elapsed_ticks,
                    airborne_started_y = excluded.airborne_started_y,
                    fall_peak_y = excluded.fall_peak_y
                """)) {
            statement.setLong(1, userId);
            statement.setInt(2, survival.burnDurationTicksRemaining());
            statement.setInt(3, survival.burnDamageTicksRemaining());
            statement.setInt(4, survival.airTicks());
            statement.setInt(5, survival.drownDamageTicksRemaining());
            statement.setInt(6, survival.airborne() ? 1 : 0);
            statement.setLong(7, survival.airborneElapsedTicks());
            statement.setFloat(8, survival.airborneStartedY());
            statement.setFloat(9, survival.fallPeakY());
            // An unguarded upsert changes one row, so any other count is reported as a failure.
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Unable to persist survival state for user " + userId);
            }
        }
    }

    private void upsertPlayerState(PlayerState state) throws SQLException {
        // The update applies only when neither state_revision nor inventory_revision moves
        // backwards. Example: stored 12 and 4 accept 12 and 4 or 13 and 5, but 13 and 3 changes no
        // row and throws, rolling back the surrounding transaction.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO player_states(
                    user_id, state_revision, last_processed_action_id,
                    ack_pose_sequence, inventory_revision, x, y, z, yaw, pitch,
                    health, max_health, hunger, max_hunger,
                    hunger_drain_accumulator, hunger_effect_accumulator,
                    last_ate_at_seconds, selected_hotbar_slot,
                    crafting_columns, crafting_rows, updated_at_epoch_ms
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(user_id) DO UPDATE SET
                    state_revision = excluded.state_revision,
                    last_processed_action_id = excluded.last_processed_action_id,
                    ack_pose_sequence = excluded.ack_pose_sequence,
                    inventory_revision = excluded.inventory_revision,
                    x = excluded.x,
                    y = excluded.y,
                    z = excluded.z,
                    yaw = excluded.yaw,
                    pitch = excluded.pitch,
                    health = excluded.health,
                    max_health = excluded.max_health,
                    hunger = excluded.hunger,
                    max_hunger = excluded.max_hunger,
                    hunger_drain_accumulator = excluded.hunger_drain_accumulator,
                    hunger_effect_accumulator = excluded.hunger_effect_accumulator,
                    last_ate_at_seconds = excluded.last_ate_at_seconds,
                    selected_hotbar_slot = excluded.selected_hotbar_slot,
                    crafting_columns = excluded.crafting_columns,
                    crafting_rows = excluded.crafting_rows,
                    updated_at_epoch_ms = excluded.updated_at_epoch_ms
                WHERE excluded.state_revision >= player_states.state_revision
                  AND excluded.inventory_revision >= player_states.inventory_revision
                """)) {
            statement.setLong(1, state.userId());
            statement.setLong(2, state.stateRevision());
            statement.setLong(3, state.lastProcessedActionId());
            statement.setLong(4, state.ackPoseSequence());
            statement.setLong(5, state.inventoryRevision());
            statement.setFloat(6, state.x());
            statement.setFloat(7, state.y());
            statement.setFloat(8, state.z());
            statement.setFloat(9, state.yaw());
            statement.setFloat(10, state.pitch());
            statement.setInt(11, state.health());
            statement.setInt(12, state.maxHealth());
            statement.setInt(13, state.hunger());
            statement.setInt(14, state.maxHunger());
            statement.setDouble(15, state.hungerDrainAccumulator());
            statement.setDouble(16, state.hungerEffectAccumulator());
            // Negative infinity is stored as NULL, and loadPlayerState reads NULL back as negative
            // infinity.
            if (state.lastAteAtSeconds() == Double.NEGATIVE_INFINITY) {
                statement.setNull(17, Types.REAL);
            } else {
                statement.setDouble(17, state.lastAteAtSeconds());
            }
            statement.setInt(18, state.selectedHotbarSlot());
            statement.setInt(19, state.craftingColumns());
            statement.setInt(20, state.craftingRows());
            statement.setLong(21, System.currentTimeMillis());
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Refusing to overwrite newer player state for user " + state.userId());
            }
        }
    }

    private void insertPlayerInventory(long userId, List<PlayerInventorySlot> inventory) throws SQLException {
        // All slots go in as one batch; the user's rows were deleted just before, so old rows
        // cause no primary-key conflicts.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO player_inventory(
                    user_id, area, slot_index, item_id, item_count
                ) VALUES(?, ?, ?, ?, ?)
                """)) {
            for (PlayerInventorySlot slot : inventory) {
                statement.setLong(1, userId);
                statement.setString(2, slot.area().name());
                statement.setInt(3, slot.slotIndex());
                statement.setInt(4, slot.itemId());
                statement.setInt(5, slot.count());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private void replaceWorldDroppedItemsInTransaction(List<WorldDroppedItem> items) throws SQLException {
        // Deletes every drop row and batch-inserts the snapshot, binding parameters the same way
        // as saveWorldDroppedItem.
        try (Statement delete = connection.createStatement()) {
            delete.executeUpdate("DELETE FROM world_dropped_items");
        }
        // The insert has no conflict clause; immutableDroppedItemSet has already rejected
        // duplicate entity ids.
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO world_dropped_items(
                    entity_id, revision, item_id, item_count, x, y, z,
                    velocity_x, velocity_y, velocity_z, created_tick,
                    pickup_allowed_tick, expires_tick, owner_user_id,
                    scope_user_id, scope_arena_key, settled,
                    next_ground_check_tick, updated_at_epoch_ms
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
            for (WorldDroppedItem item : items) {
                bindWorldDroppedItem(insert, item);
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    private void replaceSharedContainersInTransaction(List<PersistedSharedContainer> containers)
            throws SQLException {
        // Deleting every container row also removes its slot rows through the cascading foreign
        // key.
        try (Statement delete = connection.createStatement()) {
            delete.executeUpdate("DELETE FROM shared_containers");
        }
        // One timestamp is shared by every container row in this save.
        long updatedAt = System.currentTimeMillis();
        try (PreparedStatement insertContainer = connection.prepareStatement("""
                INSERT INTO shared_containers(
                    x, y, z, kind, revision, burn_remaining_seconds,
                    burn_total_seconds, cook_progress_seconds,
                    updated_at_epoch_ms
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
                """);
             PreparedStatement insertSlot = connection.prepareStatement("""
                     INSERT INTO shared_container_slots(
                         x, y, z, slot_index, item_id, item_count
                     ) VALUES(?, ?, ?, ?, ?, ?)
                     """)) {
            for (PersistedSharedContainer container : containers) {
                insertContainer.setInt(1, container.x());
                insertContainer.setInt(2, container.y());
                insertContainer.setInt(3, container.z());
                insertContainer.setString(4, container.kind().name());
                insertContainer.setLong(5, container.revision());
                insertContainer.setDouble(6, container.burnRemainingSeconds());
                insertContainer.setDouble(7, container.burnTotalSeconds());
                insertContainer.setDouble(8, container.cookProgressSeconds());
                insertContainer.setLong(9, updatedAt);
                insertContainer.addBatch();
                // Slot rows repeat their container's coordinates, which form the foreign key to
                // shared_containers.
                for (SharedContainerSlot slot : container.slots()) {
                    insertSlot.setInt(1, container.x());
                    insertSlot.setInt(2, container.y());
                    insertSlot.setInt(3, container.z());
                    insertSlot.setInt(4, slot.slotIndex());
                    insertSlot.setInt(5, slot.itemId());
                    insertSlot.setInt(6, slot.count());
                    insertSlot.addBatch();
                }
            }
            // The container batch runs before the slot batch, because each slot row's foreign key
            // needs its container row to exist already.
            insertContainer.executeBatch();
            insertSlot.executeBatch();
        }
    }

    private void saveBossInstancesInTransaction(List<PersistedBossInstance> instances)
            throws SQLException {
        // Reads the stored terrain revision of every instance. The map drives both the deletion of
        // instances missing from the new set and, below, whether each instance's terrain is
        // rewritten.
        HashMap<BossInstanceIdentity, Long> storedTerrainRevisions = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT user_id, arena_key, terrain_revision
                FROM boss_instances
                """);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                storedTerrainRevisions.put(
                        new BossInstanceIdentity(result.getLong("user_id"), result.getString("arena_key")),
                        result.getLong("terrain_revision"));
            }
        }

        // The set is a complete replacement, so stored instances it omits are deleted. Their
        // blocks go with them through the ON DELETE CASCADE key.
        Set<BossInstanceIdentity> incomingIdentities = new HashSet<>();
        for (PersistedBossInstance instance : instances) {
            incomingIdentities.add(new BossInstanceIdentity(instance.userId(), instance.arenaKey()));
        }
        try (PreparedStatement deleteInstance = connection.prepareStatement(
                "DELETE FROM boss_instances WHERE user_id = ? AND arena_key = ?")) {
            for (BossInstanceIdentity stored : storedTerrainRevisions.keySet()) {
                if (!incomingIdentities.contains(stored)) {
                    deleteInstance.setLong(1, stored.userId());
                    deleteInstance.setString(2, stored.arenaKey());
                    deleteInstance.executeUpdate();
                }
            }
        }

        // One timestamp is shared by every boss row in this save.
        long updatedAt = System.currentTimeMillis();
        // An incoming row with a lower terrain_revision than the stored one changes nothing, and
        // the batch counts are not checked, so it is left as stored without an error, unlike the
        // player and world-state guards, which throw.
        try (PreparedStatement upsert = connection.prepareStatement("""
                INSERT INTO boss_instances(
                    user_id, arena_key, unlocked, unlock_arrow_granted,
                    defeated, terrain_revision,
                    boss_present, boss_x, boss_y, boss_z, boss_yaw,
                    boss_health, boss_max_health, boss_flags,
                    boss_state_started_tick, updated_at_epoch_ms
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(user_id, arena_key) DO UPDATE SET
                    unlocked = excluded.unlocked,
                    unlock_arrow_granted = excluded.unlock_arrow_granted,
                    defeated = excluded.defeated,
                    terrain_revision = excluded.terrain_revision,
                    boss_present = excluded.boss_present,
                    boss_x = excluded.boss_x,
                    boss_y = excluded.boss_y,
                    boss_z = excluded.boss_z,
                    boss_yaw = excluded.boss_yaw,
                    boss_health = excluded.boss_health,
                    boss_max_health = excluded.boss_max_health,
                    boss_flags = excluded.boss_flags,
                    boss_state_started_tick =
                        excluded.boss_state_started_tick,
                    updated_at_epoch_ms = excluded.updated_at_epoch_ms
                WHERE excluded.terrain_revision
                        >= boss_instances.terrain_revision
                """)) {
            for (PersistedBossInstance instance : instances) {
                upsert.setLong(1, instance.userId());
                upsert.setString(2, instance.arenaKey());
                upsert.setBoolean(3, instance.unlocked());
                upsert.setBoolean(4, instance.unlockArrowGranted());
                upsert.setBoolean(5, instance.defeated());
                upsert.setLong(6, instance.terrainRevision());
                upsert.setBoolean(7, instance.bossPresent());
                upsert.setFloat(8, instance.bossX());
                upsert.setFloat(9, instance.bossY());
                upsert.setFloat(10, instance.bossZ());
                upsert.setFloat(11, instance.bossYaw());
                upsert.setInt(12, instance.bossHealth());
                upsert.setInt(13, instance.bossMaxHealth());
                upsert.setInt(14, instance.bossFlags());
                upsert.setLong(15, instance.bossStateStartedTick());
                upsert.setLong(16, updatedAt);
                upsert.addBatch();
            }
            upsert.executeBatch();
        }

        try (PreparedStatement delete = connection.prepareStatement("""
                DELETE FROM boss_instance_blocks
                WHERE user_id = ? AND arena_key = ?
                """);
             PreparedStatement insert = connection.prepareStatement("""
                     INSERT INTO boss_instance_blocks(
                         user_id, arena_key, x, y, z, block_id,
                         ladder_facing_x, ladder_facing_z
                     ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)
                     """)) {
            for (PersistedBossInstance instance : instances) {
                Long storedRevision = storedTerrainRevisions.get(
                        new BossInstanceIdentity(instance.userId(), instance.arenaKey()));
                // Terrain is rewritten only for a new instance or a strictly higher terrain
                // revision. Example: with stored revision 4, incoming 4 updates the boss fields
                // but keeps the stored blocks, incoming 5 deletes and reinserts them, and incoming
                // 3 changes neither.
                if (storedRevision != null && storedRevision >= instance.terrainRevision()) {
                    continue; // An older snapshot must not replace newer stored terrain rows.
                }
                delete.setLong(1, instance.userId());
                delete.setString(2, instance.arenaKey());
                delete.executeUpdate();
                for (PersistedBossInstanceBlock block : instance.terrain()) {
                    insert.setLong(1, instance.userId());
                    insert.setString(2, instance.arenaKey());
                    insert.setInt(3, block.x());
                    insert.setInt(4, block.y());
                    insert.setInt(5, block.z());
                    insert.setInt(6, block.blockId());
                    // The record's ladderNormal fields fill the ladder_facing columns.
                    insert.setInt(7, block.ladderNormalX());
                    insert.setInt(8, block.ladderNormalZ());
                    insert.addBatch();
                }
                // Each instance's batch runs before the next instance's delete, so rows are
                // written in instance order.
                insert.executeBatch();
            }
        }
    }

    private static List<PersistedPlayer> immutablePlayerSet(Collection<PersistedPlayer> players) {
        // List.copyOf rejects null elements; the loop then rejects two players with the same user
        // id, since the second would overwrite the first's rows.
        List<PersistedPlayer> snapshot = List.copyOf(Objects.requireNonNull(players, "players"));
        Set<Long> userIds = new HashSet<>();
        for (PersistedPlayer player : snapshot) {
            Objects.requireNonNull(player, "player");
            if (!userIds.add(player.state().userId())) {
                throw new IllegalArgumentException("Duplicate player user id " + player.state().userId());
            }
        }
        return snapshot;
    }

    private static List<PersistedBossInstance> immutableBossInstanceSet(
            Collection<PersistedBossInstance> instances
    ) {
        // Same copy-and-check for boss instances, keyed by user id and arena key, the table's
        // primary key.
        List<PersistedBossInstance> snapshot = List.copyOf(Objects.requireNonNull(instances, "instances"));
        Set<BossInstanceIdentity> identities = new HashSet<>();
        for (PersistedBossInstance instance : snapshot) {
            Objects.requireNonNull(instance, "boss instance");
            if (!identities.add(new BossInstanceIdentity(instance.userId(), instance.arenaKey()))) {
                throw new IllegalArgumentException("Duplicate boss instance " + instance.userId()
                        + "/" + instance.arenaKey());
            }
        }
        return snapshot;
    }

    private static List<WorldDroppedItem> immutableDroppedItemSet(Collection<WorldDroppedItem> items) {
        // Duplicate entity ids are rejected because the replace inserts them into a primary-key
        // column.
        List<WorldDroppedItem> snapshot = List.copyOf(Objects.requireNonNull(items, "items"));
        Set<Long> entityIds = new HashSet<>();
        for (WorldDroppedItem item : snapshot) {
            Objects.requireNonNull(item, "dropped item");
            if (!entityIds.add(item.entityId())) {
                throw new IllegalArgumentException("Duplicate dropped item entity id " + item.entityId());
            }
        }
        return snapshot;
    }

    private static List<PersistedSharedContainer> immutableSharedContainerSet(
            Collection<PersistedSharedContainer> containers
    ) {
        // Containers are keyed by block cell, the primary key of shared_containers.
        List<PersistedSharedContainer> snapshot = List.copyOf(Objects.requireNonNull(containers, "containers"));
        Set<ContainerCell> cells = new HashSet<>();
        for (PersistedSharedContainer container : snapshot) {
            Objects.requireNonNull(container, "shared container");
            ContainerCell cell = new ContainerCell(container.x(), container.y(), container.z());
            if (!cells.add(cell)) {
                throw new IllegalArgumentException("Duplicate shared container at " + cell);
            }
        }
        return snapshot;
    }

    private static void validatePendingWorldEdit(AuthProtocol.BlockEdit edit) {
        Objects.requireNonNull(edit, "pending world edit");
        // The request id may be 0, which is what stored edits carry.
        if (edit.requestId() < 0L) {
            throw new IllegalArgumentException("World edit request id must not be negative");
        }
        // A revision of 0 means any allocated number is accepted; a positive one must match in
        // insertWorldEdit.
        if (edit.revision() < 0L) {
            throw new IllegalArgumentException("Pending world edit revision must not be negative");
        }
        if (edit.authorUserId() <= 0L) {
            throw new IllegalArgumentException("Pending world edit author must be positive");
        }
        // Bounds are checked against the playable world before any revision is spent.
        if (!PlayableWorldBounds.containsBlockCell(edit.x(), edit.y(), edit.z())) {
            throw new IllegalArgumentException("Pending world edit is outside playable bounds");
        }
        // Block names must start with an upper-case letter and have 1 to 64 characters of A-Z,
        // digits and underscore.
        if (!edit.blockName().matches("[A-Z][A-Z0-9_]{0,63}")) {
            throw new IllegalArgumentException("Pending world edit block name is invalid");
        }
        // Each ladder facing component is -1, 0 or 1 and at most one is non-zero: (1, 0) and (0,
        // 0) pass, while (1, -1) fails.
        if (edit.ladderFacingX() < -1 || edit.ladderFacingX() > 1
                || edit.ladderFacingZ() < -1 || edit.ladderFacingZ() > 1
                || Math.abs(edit.ladderFacingX()) + Math.abs(edit.ladderFacingZ()) > 1) {
            throw new IllegalArgumentException("Pending world edit ladder facing is invalid");
        }
    }

    private static void validatePlayerInventory(
            PlayerState state,
            List<PlayerInventorySlot> inventory
    ) {
        // Checks the inventory as a set against the player's state: one item per (area, index),
        // crafting indexes within the current grid, and a carried stack only in slot 0.
        Set<PlayerSlotKey> occupiedSlots = new HashSet<>();
        boolean hasCarried = false;
        for (PlayerInventorySlot slot : inventory) {
            Objects.requireNonNull(slot, "inventory slot");
            PlayerSlotKey key = new PlayerSlotKey(slot.area(), slot.slotIndex());
            if (!occupiedSlots.add(key)) {
                throw new IllegalArgumentException("Duplicate inventory slot "
                        + slot.area() + '[' + slot.slotIndex() + ']');
            }
            // Example: a 2x2 grid allows crafting indexes 0 to 3, so index 4 is rejected; a 3x3
            // grid allows up to 8.
            if (slot.area() == PlayerInventoryArea.CRAFTING
                    && slot.slotIndex() >= state.craftingColumns() * state.craftingRows()) {
                throw new IllegalArgumentException("Crafting slot is outside the player's selected crafting grid");
            }
            if (slot.area() == PlayerInventoryArea.CARRIED) {
                hasCarried = true;
            }
        }
        // If any carried slot is present, slot 0 of CARRIED must be among the occupied keys.
        if (hasCarried && !occupiedSlots.contains(new PlayerSlotKey(PlayerInventoryArea.CARRIED, 0))) {
            throw new IllegalArgumentException("Carried stack must use slot zero");
        }
    }

    private static void bindWorldState(PreparedStatement statement, WorldState world) throws SQLException {
        // Parameters follow upsertWorldState's VALUES list after the literal singleton id 1; the
        // last is the save time.
        statement.setLong(1, world.revision());
        statement.setLong(2, world.serverTick());
        statement.setDouble(3, world.worldTimeSeconds());
        statement.setString(4, world.weather().name());
        statement.setFloat(5, world.weatherIntensity());
        statement.setLong(6, world.weatherEndsAtTick());
        statement.setLong(7, world.nextEntityId());
        statement.setLong(8, System.currentTimeMillis());
    }

    private static void bindWorldDroppedItem(PreparedStatement statement, WorldDroppedItem item)
            throws SQLException {
        // Shared by the single upsert and the bulk replace, which list their columns in the same
        // order.
        statement.setLong(1, item.entityId());
        statement.setLong(2, item.revision());
        statement.setInt(3, item.itemId());
        statement.setInt(4, item.count());
        statement.setFloat(5, item.x());
        statement.setFloat(6, item.y());
        statement.setFloat(7, item.z());
        statement.setFloat(8, item.velocityX());
        statement.setFloat(9, item.velocityY());
        statement.setFloat(10, item.velocityZ());
        statement.setLong(11, item.createdTick());
        statement.setLong(12, item.pickupAllowedTick());
        statement.setLong(13, item.expiresTick());
        // An owner id of 0 means no owner and is stored as NULL, so the foreign key to users is
        // not checked for it.
        if (item.ownerUserId() == 0L) {
            statement.setNull(14, Types.BIGINT);
        } else {
            statement.setLong(14, item.ownerUserId());
        }
        // An unscoped item stores NULL in both scope columns; WorldDroppedItem has already set its
        // arena key to null in that case.
        if (item.scopeUserId() == 0L) {
            statement.setNull(15, Types.BIGINT);
            statement.setNull(16, Types.VARCHAR);
        } else {
            statement.setLong(15, item.scopeUserId());
            statement.setString(16, item.scopeArenaKey());
        }
        statement.setBoolean(17, item.settled());
        statement.setLong(18, item.nextGroundCheckTick());
        statement.setLong(19, System.currentTimeMillis());
    }

    private static SQLException corruptData(String message, IllegalArgumentException cause) {
        // Record validation failures on stored rows are wrapped so callers see SQLException, with
        // the original as its cause.
        return new SQLException(message, cause);
    }

    private long incrementWorldRevision() throws SQLException {
        // Adds one to the text counter in SQL and reads the result back. A missing row is an error
        // rather than a restart at 1, and because callers run this inside a transaction, a
        // rollback also undoes the increment.
        try (PreparedStatement update = connection.prepareStatement("""
                UPDATE server_metadata
                SET value = CAST(CAST(value AS INTEGER) + 1 AS TEXT)
                WHERE key = 'world_revision'
                """)) {
            if (update.executeUpdate() != 1) {
                throw new SQLException("Missing world_revision metadata");
            }
        }
        return currentWorldRevision();
    }

    private <T> T inTransaction(SqlSupplier<T> work) throws SQLException {
        // A transaction is started only when auto-commit is on. When a caller already has one
        // open, the work runs inside it, and commit, rollback and resetting auto-commit are left
        // to that caller.
        boolean ownsTransaction = connection.getAutoCommit();
        if (ownsTransaction) {
            connection.setAutoCommit(false);
        }
        try {
            T result = work.get();
            if (ownsTransaction) {
                connection.commit();
            }
            return result;
        } catch (RuntimeException | SQLException exception) {
            if (ownsTransaction) {
                try {
                    // A rollback failure is attached to the original exception, so the cause of
                    // the failed work is what propagates.
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
            }
            throw exception;
        } finally {
            if (ownsTransaction) {
                // Resets auto-commit to true, the mode seen on entry when this call owned the
                // transaction.
                connection.setAutoCommit(true);
            }
        }
    }

    private void ensureOpen() throws SQLException {
        if (closed) {
            throw new SQLException("User database is closed");
        }
    }

    public static String normalizeUsername(String username) {
        Objects.requireNonNull(username, "username");
        // Stripping comes first so outer whitespace never reaches the key.
        String stripped = username.strip();
        validateUsername(stripped);
        // NFKC folds compatibility forms before lower-casing, for example full-width 'ＡＢＣ' becomes
        // 'abc'. Locale.ROOT keeps the result independent of the default locale.
        String normalized = Normalizer.normalize(stripped, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        // Validation runs again because NFKC can change characters and length, so the key itself
        // must also meet the rules.
        validateUsername(normalized);
        return normalized;
    }

    private static void validateUsername(String username) {
        Objects.requireNonNull(username, "username");
        String stripped = username.strip();
        // Counting code points rather than chars keeps a character made of a surrogate pair at
        // length one.
        int codePoints = stripped.codePointCount(0, stripped.length());
        if (codePoints < MIN_USERNAME_CODE_POINTS || codePoints > MAX_USERNAME_CODE_POINTS) {
            throw new IllegalArgumentException("Username must contain "
                    + MIN_USERNAME_CODE_POINTS + "-" + MAX_USERNAME_CODE_POINTS + " characters");
        }
        // Accepts Unicode letters and digits plus underscore, period and hyphen. Example: 'ab'
        // fails on length and 'a b c' fails on the spaces.
        if (!stripped.matches("[\\p{L}\\p{N}_.-]+")) {
            throw new IllegalArgumentException(
                    "Username may contain letters, numbers, underscores, periods, and hyphens");
        }
    }

    private static String normalizeAuthorityKey(String value, String fieldName) {
        Objects.requireNonNull(value, fieldName);
        // Example: ' player ' becomes 'PLAYER'. A value with other characters, or longer than 64
        // characters after stripping, throws.
        String normalized = value.strip().toUpperCase(Locale.ROOT);
        if (!normalized.matches("[A-Z0-9_.-]{1,64}")) {
            throw new IllegalArgumentException("Invalid " + fieldName);
        }
        return normalized;
    }

    private static PasswordHasher.PasswordHash createDummyPasswordHash(PasswordHasher passwordHasher) {
        // Hashes a fixed password once with the same hasher as real accounts; the char array is
        // zeroed after use.
        char[] password = "not-a-real-user-password".toCharArray();
        try {
            return passwordHasher.hash(password);
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private static void setPosixPermissionsIfSupported(Path path, Set<PosixFilePermission> permissions)
            throws IOException {
        // A companion file that does not exist is skipped rather than created.
        if (!Files.exists(path)) {
            return;
        }
        try {
            // File systems without POSIX permissions throw UnsupportedOperationException, which
            // leaves their default permissions in place.
            Files.setPosixFilePermissions(path, permissions);
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX file systems keep their default permissions.
        }
    }

    private static void createDirectoriesOwnerOnly(Path directory) throws IOException {
        Set<PosixFilePermission> ownerOnly = EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE);
        try {
            // Creates the directory chain with read, write and execute for the owner only;
            // Files.createDirectories applies the attribute only to directories it creates.
            Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(ownerOnly));
        } catch (UnsupportedOperationException ignored) {
            // Where POSIX attributes are not supported, directories are created with default
            // permissions.
            Files.createDirectories(directory);
        }
    }

    /**
     * Each area's slot count bounds slotIndex in PlayerInventorySlot. CRAFTING's 9 covers a 3x3
     * grid, and validatePlayerInventory narrows it for a 2x2 grid.
     */
    public enum PlayerInventoryArea {
        HOTBAR(9),
        INVENTORY(27),
        AMMO(1),
        ARMOR(4),
        CARRIED(1),
        CRAFTING(9);

        private final int slotCount;
        PlayerInventoryArea(int slotCount) { this.slotCount = slotCount; }

        public int slotCount() { return slotCount; }

        /**
         * AMMO takes only arrows and ARMOR only armor; every other area takes any item.
         */
        private boolean accepts(ItemType item) {
            return switch (this) {
                case AMMO -> item.isArrow();
                case ARMOR -> item.isArmor();
                default -> true;
            };
        }
    }

    /**
     * One occupied inventory slot stored by item id; an empty slot is represented by leaving it
     * out of the list.
     */
    public record PlayerInventorySlot(
            PlayerInventoryArea area,
            int slotIndex,
            int itemId,
            int count
    ) {
        public PlayerInventorySlot {
            Objects.requireNonNull(area, "area");
            // The index must fall within the area's count: AMMO and CARRIED allow only 0, HOTBAR 0
            // to 8.
            if (slotIndex < 0 || slotIndex >= area.slotCount()) {
                throw new IllegalArgumentException("Slot " + slotIndex + " is outside " + area);
            }
            ItemType item = ItemType.fromId(itemId);
            if (item.isEmpty()) {
                throw new IllegalArgumentException("Empty items are not persisted");
            }
            // Count must be at least 1 and no more than the item's maximum stack size.
            if (count <= 0 || count > item.maxStackSize()) {
                throw new IllegalArgumentException("Invalid count " + count + " for " + item);
            }
            if (!area.accepts(item)) {
                throw new IllegalArgumentException(item + " cannot be stored in " + area);
            }
        }

        /**
         * Convenience form that stores the ItemType's id.
         */
        public PlayerInventorySlot(PlayerInventoryArea area, int slotIndex, ItemType item, int count) {
            this(area, slotIndex, Objects.requireNonNull(item, "item").id(), count);
        }

        /**
         * Resolves the stored id on each call.
         */
        public ItemType item() {
            return ItemType.fromId(itemId);
        }
    }

    /** Durable timed-effect and air state that belongs to the authenticated player record. */
    public record PlayerSurvivalState(
            int burnDurationTicksRemaining,
            int burnDamageTicksRemaining,
            int airTicks,
            int drownDamageTicksRemaining,
            boolean airborne,
            long airborneElapsedTicks,
            float airborneStartedY,
            float fallPeakY
    ) {
        public PlayerSurvivalState {
            // Timers must be non-negative and airborne time at most 1200 ticks, the same bounds
            // the player_survival table checks.
            if (burnDurationTicksRemaining < 0 || burnDamageTicksRemaining < 0
                    || drownDamageTicksRemaining < 0
                    || airborneElapsedTicks < 0L
                    || airborneElapsedTicks > 1200L) {
                throw new IllegalArgumentException("Survival timers are outside the supported range");
            }
            // Air ranges from 0 to 200 ticks, 200 being the full value fresh starts with.
            if (airTicks < 0 || airTicks > 200) {
                throw new IllegalArgumentException("Air is outside the authoritative meter");
            }
            requireFinite(airborneStartedY, "airborneStartedY");
            requireFinite(fallPeakY, "fallPeakY");
        }

        /**
         * Full air of 200, no burn or drowning timers, not airborne, and both the airborne start
         * height and fall peak at the given eye height.
         */
        public static PlayerSurvivalState fresh(float eyeY) {
            return new PlayerSurvivalState(0, 0, 200, 0,
                    false, 0L, eyeY, eyeY);
        }
    }

    public record PlayerState(
            long userId,
            long stateRevision,
            long lastProcessedActionId,
            long ackPoseSequence,
            long inventoryRevision,
            float x,
            float y,
            float z,
            float yaw,
            float pitch,
            int health,
            int maxHealth,
            int hunger,
            int maxHunger,
            double hungerDrainAccumulator,
            double hungerEffectAccumulator,
            double lastAteAtSeconds,
            int selectedHotbarSlot,
            int craftingColumns,
            int craftingRows,
            PlayerSurvivalState survival
    ) {
        public PlayerState {
            // A positive user id is required, since it is the player_states primary key.
            if (userId <= 0L) {
                throw new IllegalArgumentException("userId must be positive");
            }
            if (stateRevision < 0L || lastProcessedActionId < 0L
                    || ackPoseSequence < 0L || inventoryRevision < 0L) {
                throw new IllegalArgumentException("Player revisions and acknowledgements must not be negative");
            }
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
            requireFinite(yaw, "yaw");
            requireFinite(pitch, "pitch");
            // The ±90.01 bound is the one the player_states CHECK uses.
            if (pitch < -90.01F || pitch > 90.01F) {
                throw new IllegalArgumentException("pitch is outside the valid range");
            }
            validateMeter(health, maxHealth, "health");
            validateMeter(hunger, maxHunger, "hunger");
            // Only a maximum hunger of 20 is accepted.
            if (maxHunger != 20) {
                throw new IllegalArgumentException("maxHunger must match the current hunger simulation");
            }
            // Constructed only for its validation of the hunger fields.
            new PlayerHunger.Snapshot(hunger, hungerDrainAccumulator,
                    hungerEffectAccumulator, lastAteAtSeconds);
            // Hotbar selection must be 0 to 8, matching the nine HOTBAR slots.
            if (selectedHotbarSlot < 0 || selectedHotbarSlot >= 9) {
                throw new IllegalArgumentException("selectedHotbarSlot must be between 0 and 8");
            }
            validateCraftingDimensions(craftingColumns, craftingRows);
            Objects.requireNonNull(survival, "survival");
        }

        /**
         * Convenience form without survival; it attaches PlayerSurvivalState.fresh(y).
         */
        public PlayerState(
                long userId,
                long stateRevision,
                long lastProcessedActionId,
                long ackPoseSequence,
                long inventoryRevision,
                float x,
                float y,
                float z,
                float yaw,
                float pitch,
                int health,
                int maxHealth,
                int hunger,
                int maxHunger,
                double hungerDrainAccumulator,
                double hungerEffectAccumulator,
                double lastAteAtSeconds,
                int selectedHotbarSlot,
                int craftingColumns,
                int craftingRows
        ) {
            this(userId, stateRevision, lastProcessedActionId, ackPoseSequence,
                    inventoryRevision, x, y, z, yaw, pitch, health, maxHealth,
                    hunger, maxHunger, hungerDrainAccumulator, hungerEffectAccumulator,
                    lastAteAtSeconds, selectedHotbarSlot, craftingColumns, craftingRows,
                    PlayerSurvivalState.fresh(y));
        }

        /**
         * Builds the hunger snapshot from the four stored hunger fields.
         */
        public PlayerHunger.Snapshot hungerSnapshot() {
            return new PlayerHunger.Snapshot(
                    hunger, hungerDrainAccumulator, hungerEffectAccumulator, lastAteAtSeconds);
        }

        /**
         * Copy that replaces only the survival state; loadPlayerState uses it after reading the
         * survival row.
         */
        public PlayerState withSurvival(PlayerSurvivalState survival) {
            return new PlayerState(userId, stateRevision, lastProcessedActionId,
                    ackPoseSequence, inventoryRevision, x, y, z, yaw, pitch,
                    health, maxHealth, hunger, maxHunger, hungerDrainAccumulator,
                    hungerEffectAccumulator, lastAteAtSeconds, selectedHotbarSlot,
                    craftingColumns, craftingRows, survival);
        }
    }

    public record PersistedPlayer(PlayerState state, List<PlayerInventorySlot> inventory) {
        public PersistedPlayer {
            Objects.requireNonNull(state, "state");
            // The inventory is copied into an unmodifiable list before the set-level checks run
            // against the state.
            inventory = List.copyOf(Objects.requireNonNull(inventory, "inventory"));
            validatePlayerInventory(state, inventory);
        }
    }

    /** One durable occupied slot in a shared chest or campfire interior. */
    public record SharedContainerSlot(
            int slotIndex,
            int itemId,
            int count
    ) {
        public SharedContainerSlot {
            // Slot indexes run from 0 to 63, the same range the shared_container_slots CHECK
            // allows.
            if (slotIndex < 0 || slotIndex >= 64) {
                throw new IllegalArgumentException("Shared-container slot " + slotIndex
                        + " is outside bounds");
            }
            ItemType item = ItemType.fromId(itemId);
            if (item.isEmpty()) {
                throw new IllegalArgumentException("Empty shared-container items are not persisted");
            }
            if (count <= 0 || count > item.maxStackSize()) {
                throw new IllegalArgumentException("Invalid count " + count + " for " + item);
            }
        }

        public SharedContainerSlot(int slotIndex, ItemType item, int count) {
            this(slotIndex, Objects.requireNonNull(item, "item").id(), count);
        }

        public ItemType item() {
            return ItemType.fromId(itemId);
        }
    }

    /** One world-owned chest or campfire with its occupied slots. */
    public record PersistedSharedContainer(
            int x,
            int y,
            int z,
            AuthProtocol.ContainerKind kind,
            long revision,
            double burnRemainingSeconds,
            double burnTotalSeconds,
            double cookProgressSeconds,
            List<SharedContainerSlot> slots
    ) {
        /**
         * Convenience form with zero campfire progress, the only progress a chest may carry.
         */
        public PersistedSharedContainer(
                int x,
                int y,
                int z,
                AuthProtocol.ContainerKind kind,
                long revision,
                List<SharedContainerSlot> slots
        ) {
            this(x, y, z, kind, revision, 0D, 0D, 0D, slots);
        }

        public PersistedSharedContainer {
            // The container must sit inside the playable world and be a CHEST or CAMPFIRE.
            if (!PlayableWorldBounds.containsBlockCell(x, y, z)) {
                throw new IllegalArgumentException("Shared container is outside playable bounds");
            }
            Objects.requireNonNull(kind, "kind");
            if (kind != AuthProtocol.ContainerKind.CHEST
                    && kind != AuthProtocol.ContainerKind.CAMPFIRE) {
                throw new IllegalArgumentException(kind + " is not a durable shared container");
            }
            if (revision < 0L) {
                throw new IllegalArgumentException("Shared-container revision must not be negative");
            }
            // Progress must be finite, remaining burn no more than total burn, and cook progress
            // between 0 and 8 seconds.
            if (!Double.isFinite(burnRemainingSeconds) || !Double.isFinite(burnTotalSeconds)
                    || !Double.isFinite(cookProgressSeconds)
                    || burnRemainingSeconds < 0D || burnTotalSeconds < 0D
                    || burnRemainingSeconds > burnTotalSeconds
                    || cookProgressSeconds < 0D || cookProgressSeconds > 8D) {
                throw new IllegalArgumentException("Shared campfire progress is outside its valid range");
            }
            // Chests must carry zero for all three timers.
            if (kind == AuthProtocol.ContainerKind.CHEST
                    && (burnRemainingSeconds != 0D || burnTotalSeconds != 0D
                    || cookProgressSeconds != 0D)) {
                throw new IllegalArgumentException("Chest rows cannot contain campfire progress");
            }
            slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
            // At most 64 occupied slots, each index used once; campfires allow only indexes 0 to
            // 2.
            if (slots.size() > 64) {
                throw new IllegalArgumentException("Shared container has too many occupied slots");
            }
            Set<Integer> occupiedSlots = new HashSet<>();
            for (SharedContainerSlot slot : slots) {
                Objects.requireNonNull(slot, "shared-container slot");
                if (kind == AuthProtocol.ContainerKind.CAMPFIRE && slot.slotIndex() >= 3) {
                    throw new IllegalArgumentException("Campfire slot is outside campfire bounds");
                }
                if (!occupiedSlots.add(slot.slotIndex())) {
                    throw new IllegalArgumentException("Duplicate shared-container slot "
                            + slot.slotIndex());
                }
            }
        }
    }

    /** One block owned by one account's private boss-arena copy. */
    public record PersistedBossInstanceBlock(
            int x,
            int y,
            int z,
            int blockId,
            int ladderNormalX,
            int ladderNormalZ
    ) {
        public PersistedBossInstanceBlock {
            // y must lie in [-400, 64) and the column inside the boss arena boundary.
            if (y < -400 || y >= 64
                    || !BossInstanceBoundary.containsBlockColumn(x, z)) {
                throw new IllegalArgumentException("Boss-instance block lies outside the arena");
            }
            // The id must come back unchanged from Block.byId; an id that resolves to a block with
            // another id is refused.
            ElroLia.Block block = ElroLia.Block.byId(blockId);
            if (block.id() != blockId) {
                throw new IllegalArgumentException("Boss-instance block id is unknown");
            }
            // A ladder needs exactly one unit facing component, such as (0, -1); any other block
            // needs (0, 0).
            int facingMagnitude = Math.abs(ladderNormalX) + Math.abs(ladderNormalZ);
            if (block == ElroLia.Block.LADDER
                    ? facingMagnitude != 1 : facingMagnitude != 0) {
                throw new IllegalArgumentException("Boss-instance ladder facing is invalid");
            }
        }

        public ElroLia.Block block() {
            return ElroLia.Block.byId(blockId);
        }
    }

    /** One durable per-account boss arena with its boss state and sparse terrain overrides. */
    public record PersistedBossInstance(
            long userId,
            String arenaKey,
            boolean unlocked,
            boolean unlockArrowGranted,
            boolean defeated,
            long terrainRevision,
            boolean bossPresent,
            float bossX,
            float bossY,
            float bossZ,
            float bossYaw,
            int bossHealth,
            int bossMaxHealth,
            int bossFlags,
            long bossStateStartedTick,
            List<PersistedBossInstanceBlock> terrain
    ) {
        public PersistedBossInstance {
            if (userId <= 0L) {
                throw new IllegalArgumentException("Boss-instance user id must be positive");
            }
            arenaKey = Objects.requireNonNull(arenaKey, "arenaKey");
            // Arena keys start with a lower-case letter followed by up to 63 lower-case letters,
            // digits or underscores.
            if (!arenaKey.matches("[a-z][a-z0-9_]{0,63}")) {
                throw new IllegalArgumentException("Boss-instance arena key is invalid");
            }
            if (terrainRevision < 0L || bossStateStartedTick < 0L) {
                throw new IllegalArgumentException("Boss-instance revisions must not be negative");
            }
            requireFinite(bossX, "bossX");
            requireFinite(bossY, "bossY");
            requireFinite(bossZ, "bossZ");
            requireFinite(bossYaw, "bossYaw");
            validateMeter(bossHealth, bossMaxHealth, "boss health");
            // A defeated boss must have 0 health.
            if (defeated && bossHealth > 0) {
                throw new IllegalArgumentException("A defeated boss cannot retain health");
            }
            terrain = List.copyOf(Objects.requireNonNull(terrain, "terrain"));
            // Terrain holds at most 100000 blocks, and no two may share a cell.
            if (terrain.size() > 100_000) {
                throw new IllegalArgumentException("Boss instance has too many terrain overrides");
            }
            Set<BlockCoordinate> cells = new HashSet<>();
            for (PersistedBossInstanceBlock block : terrain) {
                Objects.requireNonNull(block, "boss-instance block");
                if (!cells.add(new BlockCoordinate(block.x(), block.y(), block.z()))) {
                    throw new IllegalArgumentException("Boss instance contains duplicate terrain cells");
                }
            }
        }
    }

    /**
     * Names stored in world_state.weather, whose CHECK allows exactly these three.
     */
    public enum WorldWeather {
        CLEAR,
        RAIN,
        STORM
    }

    public record WorldState(
            long revision,
            long serverTick,
            double worldTimeSeconds,
            WorldWeather weather,
            float weatherIntensity,
            long weatherEndsAtTick,
            long nextEntityId
    ) {
        public WorldState {
            // Non-negative revisions and ticks, finite non-negative world time, intensity within
            // [0, 1] and a positive next entity id, matching the world_state CHECK constraints.
            if (revision < 0L || serverTick < 0L || weatherEndsAtTick < 0L) {
                throw new IllegalArgumentException("World revisions and ticks must not be negative");
            }
            if (!Double.isFinite(worldTimeSeconds) || worldTimeSeconds < 0.0) {
                throw new IllegalArgumentException("worldTimeSeconds must be finite and non-negative");
            }
            Objects.requireNonNull(weather, "weather");
            if (!Float.isFinite(weatherIntensity) || weatherIntensity < 0.0F || weatherIntensity > 1.0F) {
                throw new IllegalArgumentException("weatherIntensity must be between zero and one");
            }
            if (nextEntityId <= 0L) {
                throw new IllegalArgumentException("nextEntityId must be positive");
            }
        }
    }

    public record WorldDroppedItem(
            long entityId,
            long revision,
            int itemId,
            int count,
            float x,
            float y,
            float z,
            float velocityX,
            float velocityY,
            float velocityZ,
            long createdTick,
            long pickupAllowedTick,
            long expiresTick,
            long ownerUserId,
            long scopeUserId,
            String scopeArenaKey,
            boolean settled,
            long nextGroundCheckTick
    ) {
        public WorldDroppedItem {
            // A positive entity id is required, since it is the world_dropped_items primary key.
            if (entityId <= 0L) {
                throw new IllegalArgumentException("entityId must be positive");
            }
            if (revision < 0L) {
                throw new IllegalArgumentException("revision must not be negative");
            }
            ItemType item = ItemType.fromId(itemId);
            if (item.isEmpty()) {
                throw new IllegalArgumentException("Dropped item cannot be empty");
            }
            if (count <= 0 || count > item.maxStackSize()) {
                throw new IllegalArgumentException("Invalid dropped-item count " + count + " for " + item);
            }
            requireFinite(x, "x");
            requireFinite(y, "y");
            requireFinite(z, "z");
            requireFinite(velocityX, "velocityX");
            requireFinite(velocityY, "velocityY");
            requireFinite(velocityZ, "velocityZ");
            // Ticks must be ordered: created ≤ pickup allowed ≤ expires.
            if (createdTick < 0L || pickupAllowedTick < createdTick || expiresTick < pickupAllowedTick) {
                throw new IllegalArgumentException("Dropped-item tick range is invalid");
            }
            if (ownerUserId < 0L) {
                throw new IllegalArgumentException("ownerUserId must not be negative");
            }
            if (scopeUserId < 0L) {
                throw new IllegalArgumentException("scopeUserId must not be negative");
            }
            // With no scope user, a blank arena key is normalized to null and a non-blank one is
            // refused; a scoped item needs a key of 1 to 64 characters from a-z, 0-9, '_' and '-'.
            if (scopeUserId == 0L) {
                if (scopeArenaKey != null && !scopeArenaKey.isBlank()) {
                    throw new IllegalArgumentException("Shared dropped items cannot name an instance arena");
                }
                scopeArenaKey = null;
            } else if (scopeArenaKey == null
                    || !scopeArenaKey.matches("[a-z0-9_-]{1,64}")) {
                throw new IllegalArgumentException("Instance-scoped dropped items require a valid arena key");
            }
            // && binds tighter than ||, so the check fails for any negative tick, or for a settled
            // item whose next check comes before its creation tick.
            if (nextGroundCheckTick < 0L || settled && nextGroundCheckTick < createdTick) {
                throw new IllegalArgumentException("nextGroundCheckTick is invalid for the dropped item");
            }
        }

        /**
         * Unscoped form: passes scope user 0 and no arena key.
         */
        public WorldDroppedItem(
                long entityId,
                long revision,
                int itemId,
                int count,
                float x,
                float y,
                float z,
                float velocityX,
                float velocityY,
                float velocityZ,
                long createdTick,
                long pickupAllowedTick,
                long expiresTick,
                long ownerUserId,
                boolean settled,
                long nextGroundCheckTick
        ) {
            this(entityId, revision, itemId, count, x, y, z, velocityX, velocityY,
                    velocityZ, createdTick, pickupAllowedTick, expiresTick,
                    ownerUserId, 0L, null, settled, nextGroundCheckTick);
        }

        /**
         * Unscoped form that takes an ItemType and stores its id.
         */
        public WorldDroppedItem(
                long entityId,
                long revision,
                ItemType item,
                int count,
                float x,
                float y,
                float z,
                float velocityX,
                float velocityY,
                float velocityZ,
                long createdTick,
                long pickupAllowedTick,
                long expiresTick,
                long ownerUserId,
                boolean settled,
                long nextGroundCheckTick
        ) {
            this(entityId, revision, Objects.requireNonNull(item, "item").id(), count,
                    x, y, z, velocityX, velocityY, velocityZ, createdTick,
                    pickupAllowedTick, expiresTick, ownerUserId, 0L, null,
                    settled, nextGroundCheckTick);
        }

        /**
         * Scoped form that takes an ItemType and stores its id.
         */
        public WorldDroppedItem(
                long entityId,
                long revision,
                ItemType item,
                int count,
                float x,
                float y,
                float z,
                float velocityX,
                float velocityY,
                float velocityZ,
                long createdTick,
                long pickupAllowedTick,
                long expiresTick,
                long ownerUserId,
                long scopeUserId,
                String scopeArenaKey,
                boolean settled,
                long nextGroundCheckTick
        ) {
            this(entityId, revision, Objects.requireNonNull(item, "item").id(), count,
                    x, y, z, velocityX, velocityY, velocityZ, createdTick,
                    pickupAllowedTick, expiresTick, ownerUserId, scopeUserId,
                    scopeArenaKey, settled, nextGroundCheckTick);
        }

        public ItemType item() {
            return ItemType.fromId(itemId);
        }
    }

    /** Result of a complete snapshot committed by one SQLite transaction. */
    public record AuthoritativeSaveResult(
            WorldState worldState,
            List<AuthProtocol.BlockEdit> worldEdits
    ) {
        public AuthoritativeSaveResult {
            Objects.requireNonNull(worldState, "worldState");
            worldEdits = List.copyOf(Objects.requireNonNull(worldEdits, "worldEdits"));
            // Example: world revision 43 with three edits starts the counter at 40 and requires
            // edits numbered 41, 42 and 43, each authoritative; with no edits the counter starts
            // and ends at 43.
            long previousRevision = worldState.revision() - worldEdits.size();
            for (AuthProtocol.BlockEdit edit : worldEdits) {
                Objects.requireNonNull(edit, "world edit");
                if (!edit.authoritative() || edit.revision() != ++previousRevision) {
                    throw new IllegalArgumentException("Persisted world edits are not a contiguous authoritative sequence");
                }
            }
            if (previousRevision != worldState.revision()) {
                throw new IllegalArgumentException("Persisted edits do not end at the world-state revision");
            }
        }
    }

    private static void validateMeter(int current, int maximum, String name) {
        // Maximum must be positive and the current value within 0 to maximum.
        if (maximum <= 0 || current < 0 || current > maximum) {
            throw new IllegalArgumentException(name + " is outside its valid range");
        }
    }

    private static void validateCraftingDimensions(int columns, int rows) {
        // Only 2x2 and 3x3 grids are supported.
        boolean personal = columns == 2 && rows == 2;
        boolean workbench = columns == 3 && rows == 3;
        if (!personal && !workbench) {
            throw new IllegalArgumentException("Unsupported crafting grid size " + columns + "x" + rows);
        }
    }

    private static void requireFinite(float value, String name) {
        // Rejects NaN and both infinities.
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    public record UserProfile(
            long userId,
            String username,
            boolean passwordChangeRequired,
            Set<String> roles,
            Set<String> entitlements
    ) {
        public UserProfile {
            // userId must be positive; roles and entitlements are copied into unmodifiable sets.
            if (userId <= 0L) {
                throw new IllegalArgumentException("userId must be positive");
            }
            Objects.requireNonNull(username, "username");
            roles = Set.copyOf(Objects.requireNonNull(roles, "roles"));
            entitlements = Set.copyOf(Objects.requireNonNull(entitlements, "entitlements"));
        }

        /**
         * Play access depends only on the GAME_ACCESS entitlement; roles do not grant it.
         */
        public boolean mayPlay() {
            return entitlements.contains(GAME_ACCESS_ENTITLEMENT);
        }
    }

    public record AuthenticationResult(boolean authenticated, UserProfile user) {
        public AuthenticationResult {
            // A result is authenticated exactly when it carries a user; the two factories below
            // build the only two allowed shapes.
            if (authenticated != (user != null)) {
                throw new IllegalArgumentException("Authenticated results must include a user");
            }
        }

        public static AuthenticationResult authenticated(UserProfile user) {
            return new AuthenticationResult(true, Objects.requireNonNull(user, "user"));
        }

        public static AuthenticationResult invalid() {
            return new AuthenticationResult(false, null);
        }
    }

    /**
     * Row data authenticate needs before deciding: the id, the stored hash parameters and the
     * enabled flag.
     */
    private record CredentialRow(
            long userId,
            PasswordHasher.PasswordHash passwordHash,
            boolean enabled
    ) {
    }

    /**
     * Key for duplicate detection in validatePlayerInventory.
     */
    private record PlayerSlotKey(PlayerInventoryArea area, int slotIndex) {
    }

    /**
     * Block cell used as map key when folding joined container rows and when checking for
     * duplicates.
     */
    private record ContainerCell(int x, int y, int z) {
    }

    /**
     * Cell key for duplicate terrain detection in PersistedBossInstance.
     */
    private record BlockCoordinate(int x, int y, int z) {
    }

    /**
     * Holds one boss_instances row, so loadBossInstances can finish and close the instance query
     * before the block queries run.
     */
    private record BossInstanceRow(
            long userId, String arenaKey, boolean unlocked, boolean unlockArrowGranted,
            boolean defeated, long terrainRevision, boolean bossPresent,
            float bossX, float bossY, float bossZ, float bossYaw,
            int bossHealth, int bossMaxHealth, int bossFlags,
            long bossStateStartedTick
    ) {
    }

    /**
     * Primary key of boss_instances, used to match stored rows with incoming instances.
     */
    private record BossInstanceIdentity(long userId, String arenaKey) {
    }

    /**
     * Accumulator for one container while joined rows are read; slots grows as further rows for
     * the same cell arrive.
     */
    private static final class SharedContainerRows {
        private final AuthProtocol.ContainerKind kind;
        private final long revision;
        private final double burnRemainingSeconds;
        private final double burnTotalSeconds;
        private final double cookProgressSeconds;
        private final List<SharedContainerSlot> slots = new ArrayList<>();

        private SharedContainerRows(AuthProtocol.ContainerKind kind, long revision,
                double burnRemainingSeconds, double burnTotalSeconds,
                double cookProgressSeconds) {
            this.kind = kind;
            this.revision = revision;
            this.burnRemainingSeconds = burnRemainingSeconds;
            this.burnTotalSeconds = burnTotalSeconds;
            this.cookProgressSeconds = cookProgressSeconds;
        }
    }

    /**
     * Supplier that may throw SQLException, used as the unit of work for inTransaction.
     */
    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws SQLException;
    }
}
