/*
 * Encodes and decodes every client-server message as a length-prefixed frame. readFrame takes one
 * header and payload off a stream and returns an immutable Frame. Each decodeX method wraps that
 * frame in a PayloadReader, which checks the message type first, reads the fields in a fixed order
 * and ends with finish() to reject leftover bytes. Each encoder fills a PayloadWriter in that same
 * order and calls toFrame, which applies the size limit and writes the header. The encoder and
 * decoder for a message type must list their fields identically, because nothing on the wire names
 * or tags a field.
 */
package com.elrolia.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Client-server wire protocol.
 *
 * <p>Every frame is a 12-byte big-endian header (protocol version, message type, payload length,
 * each an {@code int}) followed by the payload. The fixed header makes every frame at least 12
 * bytes long, which the server needs to tell a first frame from a PROXY v2 signature, and its
 * first byte is 0 for any sane version, so it never starts like that signature. Payload fields are
 * big-endian; floats and doubles are sent as their raw bits, strings as an {@code int} byte count
 * followed by UTF-8, lists and sets as an {@code int} element count followed by the elements, and
 * enums as one byte holding the constant's position.</p>
 *
 * <p>Message types: 1 login request, 2 login response, 3 ping, 4 pong, 5 disconnect, 6 error,
 * 16 pose update, 17 player snapshot, 18 player remove, 19 block edit, 20 world edit snapshot page,
 * 21 game action, 22 game state snapshot, 23 chat send, 24 chat message, 25 chat history,
 * 26 pose correction.</p>
 */
public final class AuthProtocol {
    /**
     * Written into every header that header() builds; readFrame does not compare an incoming
     * version with this one and only exposes it through Frame.protocolVersion().
     */
    private static final int PROTOCOL_VERSION = 12;
    /**
     * Three big-endian ints of 4 bytes each: version, message type and payload length.
     */
    private static final int HEADER_BYTES = 12;
    /**
     * A game-state snapshot budgets 1687552 bytes for instance terrain and water cells; the rest of
     * the 2 MiB covers the other snapshot parts.
     */
    private static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;
    /** Longest chat line in code points; 100 such lines with their headers always fit one chat-history frame. */
    private static final int MAX_CHAT_CODE_POINTS = 256;

    /**
     * Type codes carried in the header's second int; PayloadReader compares a frame's type with
     * one of these before it reads any field.
     */
    private static final int LOGIN_REQUEST = 1;
    private static final int LOGIN_RESPONSE = 2;
    private static final int PING = 3;
    private static final int PONG = 4;
    private static final int DISCONNECT = 5;
    private static final int ERROR = 6;
    private static final int POSE_UPDATE = 16;
    private static final int PLAYER_SNAPSHOT = 17;
    private static final int PLAYER_REMOVE = 18;
    private static final int BLOCK_EDIT = 19;
    private static final int WORLD_EDIT_SNAPSHOT = 20;
    private static final int GAME_ACTION = 21;
    private static final int GAME_STATE_SNAPSHOT = 22;
    private static final int CHAT_SEND = 23;
    private static final int CHAT_MESSAGE = 24;
    private static final int CHAT_HISTORY = 25;
    private static final int POSE_CORRECTION = 26;

    private AuthProtocol() {
    }

    /** One encoded frame. Immutable, so one instance may be queued for and written to many sessions. */
    public static final class Frame {
        private final int protocolVersion;
        private final int messageType;
        /** Header plus payload, exactly as written on the wire. Never mutated. */
        private final byte[] wire;

        /**
         * Private, so frames come only from readFrame, PayloadWriter.toFrame and disconnect, and
         * each of them passes in a wire array it has just created.
         */
        private Frame(int protocolVersion, int messageType, byte[] wire) {
            this.protocolVersion = protocolVersion;
            this.messageType = messageType;
            this.wire = wire;
        }

        public int protocolVersion() {
            return protocolVersion;
        }

        public int messageType() {
            return messageType;
        }

        /** Returns a copy of the payload, without the header. */
        public byte[] payload() {
            // Copies bytes 12 to the end, so a caller can change the result without touching the
            // shared wire array; a frame with no payload gives a zero-length array.
            return Arrays.copyOfRange(wire, HEADER_BYTES, wire.length);
        }

        /** Total encoded size on the wire, header included. */
        public int wireBytes() {
            // Header plus payload length, so never below 12; a disconnect frame gives exactly 12.
            return wire.length;
        }
    }

    /** A malformed or oversized frame or payload. The message may be shown to the peer. */
    public static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        public ProtocolException(String message) {
            super(message);
        }
    }

    /**
     * Sent as one byte holding the ordinal, so both ends must declare the constants in the same
     * order; decoding rejects any byte at or past the constant count, which is 6 here.
     */
    public enum LoginStatus { SUCCESS, INVALID_CREDENTIALS, RATE_LIMITED, UNSUPPORTED_VERSION, INVALID_REQUEST, SERVER_ERROR }

    /**
     * PLACE goes out as byte 0 and REMOVE as byte 1.
     */
    public enum BlockEditAction { PLACE, REMOVE }

    /**
     * NONE is index 0, which ContainerState.none() uses.
     */
    public enum ContainerKind { NONE, CHEST, CAMPFIRE, WORKBENCH }

    /**
     * Valid wire bytes are 0 to 2; byte 3 or higher fails decoding.
     */
    public enum EntityKind { PIG, CHICKEN, FIREFLY }

    /** Switch expressions without a default cover exactly these constants. */
    public enum ProjectileKind { ARROW, ROCK, SKY_KNIFE, MAGICAL_ARROW, ROW_BOMB }

    /** Same names as the persisted world weather. */
    public enum WeatherType { CLEAR, RAIN, STORM }

    /** Same names as InventorySlotRef.Area; both are converted by name. */
    public enum InventoryArea {
        /**
         * Eleven constants, so valid bytes run from 0 to 10; the value is written both in game
         * actions and in every slot of a snapshot.
         */
        NONE, INVENTORY, HOTBAR, AMMO, ARMOR, CHEST, COOKING_FUEL, COOKING_INPUT, COOKING_OUTPUT, CRAFTING,
        CRAFTING_RESULT
    }

    /** Switch expressions without a default cover exactly these constants. */
    public enum ActionKind {
        /**
         * Seventeen constants, so valid wire bytes run from 0 to 16.
         */
        SELECT_HOTBAR, INVENTORY_CLICK, INVENTORY_CLOSE, OPEN_CONTAINER, DROP_ITEM, START_BREAK, CANCEL_BREAK,
        FINISH_BREAK, PLACE_BLOCK, USE_BUCKET, BOW_DRAW, BOW_RELEASE, MELEE_ATTACK, EAT_HELD, ADMIN_DAY, ADMIN_NIGHT,
        ADMIN_FLY
    }

    /** A decoded login request. {@link #close()} wipes the password. */
    public static final class LoginRequest implements AutoCloseable {
        private final long requestId;
        private final String username;
        private final char[] password;

        /**
         * Keeps the char array it is given, without copying, so close() clears the same array that
         * decodeLoginRequest built.
         */
        private LoginRequest(long requestId, String username, char[] password) {
            this.requestId = requestId;
            this.username = username;
            this.password = password;
        }

        public long requestId() {
            return requestId;
        }

        public String username() {
            return username;
        }

        /** Returns the stored password itself, so a caller that zero-fills it wipes this copy. */
        public char[] password() {
            return password;
        }

        @Override
        public void close() {
            // Zero-fills in place; afterwards password() returns an array of '\0' of the same
            // length, while username and requestId stay readable.
            Arrays.fill(password, '\0');
        }
    }

    /**
     * The component order matches the wire order in encodeLoginResponse and decodeLoginResponse;
     * roles and entitlements travel as string sets, and the decoded order is the order in which
     * they were written.
     */
    public record LoginResponse(long requestId, LoginStatus status, long userId, long worldSeed, String username,
            boolean passwordChangeRequired, boolean playWizardIntro, String message, Set<String> roles,
            Set<String> entitlements) {
        public static LoginResponse failure(long requestId, LoginStatus status, String message) {
            // Zero user id and seed, an empty username and no roles or entitlements, so a failure
            // encodes like any other response, with only the status and the message filled in.
            return new LoginResponse(requestId, status, 0L, 0L, "", false, false, message, Set.of(), Set.of());
        }

        public boolean successful() {
            return status == LoginStatus.SUCCESS;
        }
    }

    /**
     * Payload of an ERROR frame: request id, status byte and message string, in that order.
     */
    public record ProtocolError(long requestId, LoginStatus status, String message) {
    }

    /**
     * Encoded as two longs, five floats and one long: 8 + 8 + 20 + 8 = 44 bytes of payload.
     */
    public record PoseUpdate(long sequence, long movementEpoch, float x, float y, float z, float yawDegrees,
            float pitchDegrees, long instanceTerrainRevision) {
    }

    /**
     * Encoded as two longs, five floats and a boolean byte: 8 + 8 + 20 + 1 = 37 bytes of payload.
     */
    public record PoseCorrection(long processedSequence, long movementEpoch, float x, float y, float z,
            float yawDegrees, float pitchDegrees, boolean hardReset) {
    }

    public record PlayerSnapshot(long serverSequence, long userId, String username, long serverTick,
            long clientPoseSequence, long movementEpoch, float x, float y, float z, float yawDegrees,
            float pitchDegrees) {
        /** A snapshot in movement epoch 0, the epoch every session starts in. */
        public PlayerSnapshot(long serverSequence, long userId, String username, long serverTick,
                long clientPoseSequence, float x, float y, float z, float yawDegrees, float pitchDegrees) {
            // Delegates with 0L in the movementEpoch position, which lies between
            // clientPoseSequence and x.
            this(serverSequence, userId, username, serverTick, clientPoseSequence, 0L, x, y, z, yawDegrees,
                    pitchDegrees);
        }
    }

    public record PlayerRemove(long userId, String reason) {
    }

    /**
     * putBlockEdit writes this as three longs, an action byte, three ints, the block name string
     * and two ints, which is 49 bytes plus the UTF-8 bytes of the name.
     */
    public record BlockEdit(long requestId, long revision, long authorUserId, BlockEditAction action, int x, int y,
            int z, String blockName, int ladderFacingX, int ladderFacingZ) {
        /** Edits committed by the server carry a revision; client requests carry 0. */
        public boolean authoritative() {
            // Both zero and negative revisions count as requests.
            return revision > 0L;
        }
    }

    /**
     * Encoded as the revision, the page index, the final flag and the edit list; toFrame checks
     * each page on its own against the payload limit.
     */
    public record WorldEditSnapshot(long revision, int pageIndex, boolean finalPage, List<BlockEdit> edits) {
    }

    /**
     * Fixed size on the wire: two longs, two enum bytes and eight ints, 8 + 8 + 1 + 1 + 32 = 50
     * bytes.
     */
    public record GameAction(long requestId, long expectedInventoryRevision, ActionKind kind, InventoryArea area,
            int slot, int flags, int x, int y, int z, int faceX, int faceY, int faceZ) {
    }

    public record ChatSend(long requestId, String message) {
        /** Rejects text that normalizes to nothing or is too long, with a message the player can be shown. */
        public ChatSend {
            // Called only for its checks, so decodeChatSend throws IllegalArgumentException, not
            // ProtocolException, when a received line normalizes to nothing or runs past 256 code
            // points.
            normalizeChatText(message);
        }
    }

    /**
     * putChatMessage and readChatMessage give single messages and history entries the same layout.
     */
    public record ChatMessage(long messageId, long authorUserId, String authorUsername, long createdAtEpochMs,
            String text) {
    }

    /**
     * Each message is written in full, so the frame's size is bounded only by the payload limit
     * that toFrame applies.
     */
    public record ChatHistory(List<ChatMessage> messages) {
    }

    public record ItemStackState(int itemId, int count) {
        /**
         * Item 0 with count 0, which isEmpty reports as empty.
         */
        public static ItemStackState empty() {
            return new ItemStackState(0, 0);
        }

        /** Item id 0 is AIR. */
        public boolean isEmpty() {
            // Either test alone makes a stack empty, so item 5 with count 0 and item 0 with count
            // 3 are both empty.
            return itemId == 0 || count <= 0;
        }
    }

    /**
     * Takes 13 bytes on the wire: an area byte, the slot int and the stack's two ints.
     */
    public record SlotState(InventoryArea area, int slot, ItemStackState stack) {
    }

    public record ContainerState(ContainerKind kind, int x, int y, int z, long revision, float burnFraction,
            float cookFraction, List<SlotState> slots) {
        public static ContainerState none() {
            return new ContainerState(ContainerKind.NONE, 0, 0, 0, 0L, 0.0f, 0.0f, List.of());
        }
    }

    /**
     * worldTimeSeconds is the only double on the wire and is sent as its 64 raw bits.
     */
    public record WorldGameState(long serverTick, double worldTimeSeconds, WeatherType weather,
            float weatherIntensity, long weatherEndsAtTick) {
    }

    /**
     * putPlayerGameState and readPlayerGameState mirror this field for field; each of the three
     * slot lists is prefixed by its own count.
     */
    public record PlayerGameState(long stateRevision, long lastProcessedActionId, long ackPoseSequence, long userId,
            float x, float y, float z, float yaw, float pitch, int health, int maxHealth, int hunger, int maxHunger,
            int air, int maxAir, boolean headUnderwater, long burningUntilTick, boolean flyMode,
            long inventoryRevision, int selectedHotbar, ItemStackState carried, int craftingColumns,
            int craftingRows, List<SlotState> slots, List<SlotState> craftingSlots, ContainerState container) {
    }

    /**
     * Fixed size per element: a long, two ints, six floats and three longs, 8 + 8 + 24 + 24 = 64
     * bytes.
     */
    public record DroppedItemState(long id, int item, int count, float x, float y, float z, float vx, float vy,
            float vz, long createdTick, long pickupAllowedTick, long expiresTick) {
    }

    /**
     * Fixed size per element: 8 + 1 + 8 + 24 + 1 + 12 + 16 = 70 bytes.
     */
    public record ProjectileState(long id, ProjectileKind kind, long ownerUserId, float x, float y, float z,
            float vx, float vy, float vz, boolean embedded, int supportX, int supportY, int supportZ,
            long createdTick, long expiresTick) {
    }

    /**
     * Fixed size per element: a long, a kind byte, four floats, three ints and a long, 8 + 1 + 16
     * + 12 + 8 = 45 bytes.
     */
    public record MobState(long id, EntityKind kind, float x, float y, float z, float yaw, int health,
            int maxHealth, int flags, long stateStartedTick) {
    }

    /**
     * Every field is written even when present is false, so an absent boss still costs 1 + 12 + 12
     * + 8 = 33 bytes.
     */
    public record BossState(boolean present, float x, float y, float z, int health, int maxHealth, int flags,
            long stateStartedTick) {
        public static BossState absent() {
            return new BossState(false, 0.0f, 0.0f, 0.0f, 0, 0, 0, 0L);
        }
    }

    /** On the wire: three ints, then the block id and both ladder normals as one byte each (15 bytes). */
    public record InstanceBlockState(int x, int y, int z, int blockId, int ladderNormalX, int ladderNormalZ) {
    }

    /**
     * The terrain list is written whether or not terrainIncluded is set; only the list's count
     * tells how many blocks follow.
     */
    public record BossInstanceState(long terrainRevision, boolean unlocked, boolean active, boolean defeated,
            boolean terrainIncluded, List<InstanceBlockState> terrain) {
    }

    /** On the wire: three ints, then bits as one byte (13 bytes). */
    public record WaterCellState(int x, int y, int z, int bits) {
    }

    /**
     * Four bounding ints come first, then the cell list.
     */
    public record WaterRegionState(int minX, int minZ, int maxX, int maxZ, List<WaterCellState> cells) {
    }

    /**
     * Encoded in component order: world, player, drops, projectiles, mobs, boss, instance and
     * water region.
     */
    public record GameStateSnapshot(WorldGameState world, PlayerGameState player, List<DroppedItemState> drops,
            List<ProjectileState> projectiles, List<MobState> mobs, BossState boss, BossInstanceState instance,
            WaterRegionState waterRegion) {
    }

    /**
     * Reads exactly one frame, of any protocol version, without reading past it.
     *
     * @throws EOFException if the stream ends before the frame is complete
     * @throws ProtocolException if the payload length is negative or too large
     */
    public static Frame readFrame(InputStream input) throws IOException {
        Objects.requireNonNull(input, "input");
        // The header is read into its own array first, so the length can be checked before
        // anything is sized by it.
        byte[] header = new byte[HEADER_BYTES];
        readFully(input, header, 0, HEADER_BYTES);
        ByteBuffer fields = ByteBuffer.wrap(header);
        int protocolVersion = fields.getInt();
        int messageType = fields.getInt();
        int payloadLength = fields.getInt();
        // Checked before any allocation, so one frame never costs more than 12 bytes plus 2 MiB; a
        // length with its top bit set, such as 0x80000000, reads as negative and fails here too.
        if (payloadLength < 0 || payloadLength > MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("Invalid frame payload length " + payloadLength);
        }
        // Copies the header into the start of the final array, so the frame holds header and
        // payload together exactly as sent, and only the payload is left to read.
        byte[] wire = Arrays.copyOf(header, HEADER_BYTES + payloadLength);
        // With a payload length of 0 this reads nothing and returns at once.
        readFully(input, wire, HEADER_BYTES, payloadLength);
        return new Frame(protocolVersion, messageType, wire);
    }

    /** Writes the whole frame in one call and flushes. */
    public static void writeFrame(OutputStream output, Frame frame) throws IOException {
        Objects.requireNonNull(output, "output");
        // Writes the wire array as it stands, header included, so the bytes sent equal those that
        // readFrame produced or toFrame built.
        output.write(frame.wire);
        output.flush();
    }

    private static void readFully(InputStream input, byte[] target, int offset, int length) throws IOException {
        // readNBytes blocks until length bytes have arrived or the stream has ended, so a short
        // count means end of stream and not a partial read to retry.
        if (input.readNBytes(target, offset, length) < length) {
            throw new EOFException("Stream ended inside a frame");
        }
    }

    /** Writes a login request; no reference to the password is kept and encoded copies are wiped. */
    public static void writeLoginRequest(OutputStream output, long requestId, String username, char[] password)
            throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(requestId);
        writer.putString(username);
        // A fresh encoder reports malformed input, such as an unpaired surrogate, by throwing
        // CharacterCodingException (an IOException) before anything is written.
        ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password));
        byte[] passwordBytes = new byte[encoded.remaining()];
        encoded.get(passwordBytes);
        // The encoder's buffer can have capacity past its limit, so the whole backing array is
        // cleared and not just the bytes that were copied.
        Arrays.fill(encoded.array(), (byte) 0);
        // A length followed by bytes is the layout putString uses, which is why decodeLoginRequest
        // can read it with getLength and slice.
        writer.putInt(passwordBytes.length);
        writer.putBytes(passwordBytes);
        Arrays.fill(passwordBytes, (byte) 0);
        Frame frame = writer.toFrame(LOGIN_REQUEST);
        // The finally block clears the frame and the writer's buffer whether the write succeeds or
        // throws; this frame is never returned, so no other code holds its wire array.
        try {
            writeFrame(output, frame);
        } finally {
            Arrays.fill(frame.wire, (byte) 0);
            writer.wipe();
        }
    }

    public static LoginRequest decodeLoginRequest(Frame frame) throws IOException {
        // The constructor throws ProtocolException if the frame's type is not LOGIN_REQUEST.
        PayloadReader reader = new PayloadReader(frame, LOGIN_REQUEST);
        long requestId = reader.getLong();
        String username = reader.getString();
        // getLength rejects a password length that is negative or larger than the payload that is
        // left.
        int length = reader.getLength();
        CharBuffer decoded;
        try {
            // A fresh decoder rejects malformed UTF-8 instead of replacing it.
            decoded = StandardCharsets.UTF_8.newDecoder().decode(reader.slice(length));
        } catch (CharacterCodingException exception) {
            throw new ProtocolException("Password is not valid UTF-8");
        }
        char[] password = new char[decoded.remaining()];
        decoded.get(password);
        // Clears the decoder's output buffer, which can be larger than the decoded text, after the
        // characters have been copied out.
        Arrays.fill(decoded.array(), '\0');
        // Any bytes after the password make the whole request invalid.
        reader.finish();
        return new LoginRequest(requestId, username, password);
    }

    public static void writeLoginResponse(OutputStream output, LoginResponse response) throws IOException {
        writeFrame(output, encodeLoginResponse(response));
    }

    public static Frame encodeLoginResponse(LoginResponse response) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(response.requestId());
        writer.putEnum(response.status());
        writer.putLong(response.userId());
        writer.putLong(response.worldSeed());
        writer.putString(response.username());
        writer.putBoolean(response.passwordChangeRequired());
        writer.putBoolean(response.playWizardIntro());
        writer.putString(response.message());
        // Each set is written as a count and then its strings in iteration order; the decoder
        // keeps whatever order arrives.
        writer.putStrings(response.roles());
        writer.putStrings(response.entitlements());
        return writer.toFrame(LOGIN_RESPONSE);
    }

    public static LoginResponse decodeLoginResponse(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, LOGIN_RESPONSE);
        // Java evaluates constructor arguments from left to right, so the reader calls run in
        // component order, and that order must equal the order in which encodeLoginResponse
        // writes.
        LoginResponse response = new LoginResponse(reader.getLong(), reader.getEnum(LoginStatus.values()),
                reader.getLong(), reader.getLong(), reader.getString(), reader.getBoolean(), reader.getBoolean(),
                reader.getString(), reader.getStrings(), reader.getStrings());
        reader.finish();
        return response;
    }

    /**
     * Uses the same status enum as login responses; decodeError reads the frame back as a
     * ProtocolError.
     */
    public static Frame error(long requestId, LoginStatus status, String message) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(requestId);
        writer.putEnum(status);
        writer.putString(message);
        return writer.toFrame(ERROR);
    }

    public static ProtocolError decodeError(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, ERROR);
        ProtocolError error = new ProtocolError(reader.getLong(), reader.getEnum(LoginStatus.values()),
                reader.getString());
        reader.finish();
        return error;
    }

    /** A disconnect notice has no payload. */
    public static Frame disconnect() {
        // Built straight from a header with payload length 0, without a PayloadWriter, so each
        // call returns a new 12-byte frame.
        return new Frame(PROTOCOL_VERSION, DISCONNECT, header(DISCONNECT, 0));
    }

    public static Frame ping(long nonce) throws IOException {
        // The nonce is the whole 8-byte payload; pong uses the same layout under a different type.
        return new PayloadWriter().putLong(nonce).toFrame(PING);
    }

    public static Frame pong(long nonce) throws IOException {
        return new PayloadWriter().putLong(nonce).toFrame(PONG);
    }

    /** Returns the nonce of a ping or a pong. */
    public static long decodePingOrPong(Frame frame) throws IOException {
        // Any type other than PONG is checked against PING, so a frame of a third type fails with
        // an error that names type 3 as expected.
        PayloadReader reader = new PayloadReader(frame, frame.messageType() == PONG ? PONG : PING);
        long nonce = reader.getLong();
        reader.finish();
        return nonce;
    }

    public static Frame poseUpdate(PoseUpdate pose) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(pose.sequence());
        writer.putLong(pose.movementEpoch());
        writer.putFloat(pose.x());
        writer.putFloat(pose.y());
        writer.putFloat(pose.z());
        writer.putFloat(pose.yawDegrees());
        writer.putFloat(pose.pitchDegrees());
        // The terrain revision goes last, after the five floats.
        writer.putLong(pose.instanceTerrainRevision());
        return writer.toFrame(POSE_UPDATE);
    }

    public static PoseUpdate decodePoseUpdate(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, POSE_UPDATE);
        PoseUpdate pose = new PoseUpdate(reader.getLong(), reader.getLong(), reader.getFloat(), reader.getFloat(),
                reader.getFloat(), reader.getFloat(), reader.getFloat(), reader.getLong());
        reader.finish();
        return pose;
    }

    public static Frame poseCorrection(PoseCorrection correction) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(correction.processedSequence());
        writer.putLong(correction.movementEpoch());
        writer.putFloat(correction.x());
        writer.putFloat(correction.y());
        writer.putFloat(correction.z());
        writer.putFloat(correction.yawDegrees());
        writer.putFloat(correction.pitchDegrees());
        writer.putBoolean(correction.hardReset());
        return writer.toFrame(POSE_CORRECTION);
    }

    public static PoseCorrection decodePoseCorrection(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, POSE_CORRECTION);
        PoseCorrection correction = new PoseCorrection(reader.getLong(), reader.getLong(), reader.getFloat(),
                reader.getFloat(), reader.getFloat(), reader.getFloat(), reader.getFloat(), reader.getBoolean());
        reader.finish();
        return correction;
    }

    /** The payload starts with the server sequence and the user id, as two longs; the queue reads the id there. */
    public static Frame playerSnapshot(PlayerSnapshot snapshot) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(snapshot.serverSequence());
        // HEADER_BYTES is 12 and the server sequence takes 8 bytes, so the user id sits at wire
        // offsets 20 to 27.
        writer.putLong(snapshot.userId());
        writer.putString(snapshot.username());
        writer.putLong(snapshot.serverTick());
        writer.putLong(snapshot.clientPoseSequence());
        writer.putLong(snapshot.movementEpoch());
        writer.putFloat(snapshot.x());
        writer.putFloat(snapshot.y());
        writer.putFloat(snapshot.z());
        writer.putFloat(snapshot.yawDegrees());
        writer.putFloat(snapshot.pitchDegrees());
        return writer.toFrame(PLAYER_SNAPSHOT);
    }

    public static PlayerSnapshot decodePlayerSnapshot(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, PLAYER_SNAPSHOT);
        PlayerSnapshot snapshot = new PlayerSnapshot(reader.getLong(), reader.getLong(), reader.getString(),
                reader.getLong(), reader.getLong(), reader.getLong(), reader.getFloat(), reader.getFloat(),
                reader.getFloat(), reader.getFloat(), reader.getFloat());
        reader.finish();
        return snapshot;
    }

    public static Frame playerRemove(PlayerRemove remove) throws IOException {
        // The user id as 8 bytes, then the reason string.
        return new PayloadWriter().putLong(remove.userId()).putString(remove.reason()).toFrame(PLAYER_REMOVE);
    }

    public static PlayerRemove decodePlayerRemove(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, PLAYER_REMOVE);
        PlayerRemove remove = new PlayerRemove(reader.getLong(), reader.getString());
        reader.finish();
        return remove;
    }

    public static Frame blockEdit(BlockEdit edit) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        // worldEditSnapshot uses the same helper, so a single edit and an edit inside a page have
        // identical bytes.
        putBlockEdit(writer, edit);
        return writer.toFrame(BLOCK_EDIT);
    }

    public static BlockEdit decodeBlockEdit(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, BLOCK_EDIT);
        BlockEdit edit = readBlockEdit(reader);
        reader.finish();
        return edit;
    }

    public static Frame worldEditSnapshot(WorldEditSnapshot snapshot) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(snapshot.revision());
        writer.putInt(snapshot.pageIndex());
        writer.putBoolean(snapshot.finalPage());
        // The list count comes first, then each edit in putBlockEdit layout; a page whose edits
        // push the payload past 2 MiB fails in toFrame.
        writer.putList(snapshot.edits(), AuthProtocol::putBlockEdit);
        return writer.toFrame(WORLD_EDIT_SNAPSHOT);
    }

    public static WorldEditSnapshot decodeWorldEditSnapshot(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, WORLD_EDIT_SNAPSHOT);
        // Reads in order: revision, page index, final flag, then the edit list.
        WorldEditSnapshot snapshot = new WorldEditSnapshot(reader.getLong(), reader.getInt(), reader.getBoolean(),
                reader.getList(AuthProtocol::readBlockEdit));
        reader.finish();
        return snapshot;
    }

    private static void putBlockEdit(PayloadWriter writer, BlockEdit edit) {
        writer.putLong(edit.requestId());
        writer.putLong(edit.revision());
        writer.putLong(edit.authorUserId());
        // The action goes out as its ordinal byte, 0 for PLACE and 1 for REMOVE.
        writer.putEnum(edit.action());
        writer.putInt(edit.x());
        writer.putInt(edit.y());
        writer.putInt(edit.z());
        writer.putString(edit.blockName());
        writer.putInt(edit.ladderFacingX());
        writer.putInt(edit.ladderFacingZ());
    }

    /**
     * Must stay in step with putBlockEdit, since the order of the arguments is the order of the
     * reads.
     */
    private static BlockEdit readBlockEdit(PayloadReader reader) throws ProtocolException {
        return new BlockEdit(reader.getLong(), reader.getLong(), reader.getLong(),
                reader.getEnum(BlockEditAction.values()), reader.getInt(), reader.getInt(), reader.getInt(),
                reader.getString(), reader.getInt(), reader.getInt());
    }

    public static Frame gameAction(GameAction action) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        writer.putLong(action.requestId());
        writer.putLong(action.expectedInventoryRevision());
        // kind and area take one byte each; decoding rejects ActionKind bytes above 16 and
        // InventoryArea bytes above 10.
        writer.putEnum(action.kind());
        writer.putEnum(action.area());
        writer.putInt(action.slot());
        writer.putInt(action.flags());
        writer.putInt(action.x());
        writer.putInt(action.y());
        writer.putInt(action.z());
        writer.putInt(action.faceX());
        writer.putInt(action.faceY());
        writer.putInt(action.faceZ());
        return writer.toFrame(GAME_ACTION);
    }

    public static GameAction decodeGameAction(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, GAME_ACTION);
        GameAction action = new GameAction(reader.getLong(), reader.getLong(), reader.getEnum(ActionKind.values()),
                reader.getEnum(InventoryArea.values()), reader.getInt(), reader.getInt(), reader.getInt(),
                reader.getInt(), reader.getInt(), reader.getInt(), reader.getInt(), reader.getInt());
        reader.finish();
        return action;
    }

    public static Frame gameStateSnapshot(GameStateSnapshot snapshot) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        WorldGameState world = snapshot.world();
        // The world state comes first and takes 8 + 8 + 1 + 4 + 8 = 29 bytes.
        writer.putLong(world.serverTick());
        writer.putDouble(world.worldTimeSeconds());
        writer.putEnum(world.weather());
        writer.putFloat(world.weatherIntensity());
        writer.putLong(world.weatherEndsAtTick());
        // The player state follows in putPlayerGameState layout, before any entity lists.
        putPlayerGameState(writer, snapshot.player());
        // Each drop adds 64 bytes after the list count.
        writer.putList(snapshot.drops(), (out, drop) -> {
            out.putLong(drop.id());
            out.putInt(drop.item());
            out.putInt(drop.count());
            out.putFloat(drop.x());
            out.putFloat(drop.y());
            out.putFloat(drop.z());
            out.putFloat(drop.vx());
            out.putFloat(drop.vy());
            out.putFloat(drop.vz());
            out.putLong(drop.createdTick());
            out.putLong(drop.pickupAllowedTick());
            out.putLong(drop.expiresTick());
        });
        writer.putList(snapshot.projectiles(), (out, projectile) -> {
            out.putLong(projectile.id());
            out.putEnum(projectile.kind());
            out.putLong(projectile.ownerUserId());
            out.putFloat(projectile.x());
            out.putFloat(projectile.y());
            out.putFloat(projectile.z());
            out.putFloat(projectile.vx());
            out.putFloat(projectile.vy());
            out.putFloat(projectile.vz());
            out.putBoolean(projectile.embedded());
            out.putInt(projectile.supportX());
            out.putInt(projectile.supportY());
            out.putInt(projectile.supportZ());
            out.putLong(projectile.createdTick());
            out.putLong(projectile.expiresTick());
        });
        writer.putList(snapshot.mobs(), (out, mob) -> {
            out.putLong(mob.id());
            out.putEnum(mob.kind());
            out.putFloat(mob.x());
            out.putFloat(mob.y());
            out.putFloat(mob.z());
            out.putFloat(mob.yaw());
            out.putInt(mob.health());
            out.putInt(mob.maxHealth());
            out.putInt(mob.flags());
            out.putLong(mob.stateStartedTick());
        });
        // The boss fields are always written, whether or not a boss is present.
        BossState boss = snapshot.boss();
        writer.putBoolean(boss.present());
        writer.putFloat(boss.x());
        writer.putFloat(boss.y());
        writer.putFloat(boss.z());
        writer.putInt(boss.health());
        writer.putInt(boss.maxHealth());
        writer.putInt(boss.flags());
        writer.putLong(boss.stateStartedTick());
        BossInstanceState instance = snapshot.instance();
        writer.putLong(instance.terrainRevision());
        writer.putBoolean(instance.unlocked());
        writer.putBoolean(instance.active());
        writer.putBoolean(instance.defeated());
        writer.putBoolean(instance.terrainIncluded());
        // Each terrain block adds 15 bytes after the list count.
        writer.putList(instance.terrain(), (out, block) -> {
            out.putInt(block.x());
            out.putInt(block.y());
            out.putInt(block.z());
            // A block id outside 0 to 255 throws ProtocolException here instead of being changed
            // by the byte cast; 200 goes out as byte 0xC8, and getUnsignedByte reads it back as
            // 200.
            out.putNarrow(block.blockId(), 0, 255, "Instance block id");
            // Ladder normals use the signed byte range, so -1 goes out as 0xFF and getSignedByte
            // returns -1.
            out.putNarrow(block.ladderNormalX(), Byte.MIN_VALUE, Byte.MAX_VALUE, "Instance ladder normal");
            out.putNarrow(block.ladderNormalZ(), Byte.MIN_VALUE, Byte.MAX_VALUE, "Instance ladder normal");
        });
        WaterRegionState water = snapshot.waterRegion();
        writer.putInt(water.minX());
        writer.putInt(water.minZ());
        writer.putInt(water.maxX());
        writer.putInt(water.maxZ());
        // Each water cell adds 13 bytes after the list count.
        writer.putList(water.cells(), (out, cell) -> {
            out.putInt(cell.x());
            out.putInt(cell.y());
            out.putInt(cell.z());
            out.putNarrow(cell.bits(), 0, 255, "Water cell bits");
        });
        // The whole snapshot is checked here against the 2 MiB limit; an oversized one throws
        // ProtocolException and no frame is produced.
        return writer.toFrame(GAME_STATE_SNAPSHOT);
    }

    public static GameStateSnapshot decodeGameStateSnapshot(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, GAME_STATE_SNAPSHOT);
        // These reads mirror the writes in gameStateSnapshot, so a change in order on one side
        // must be matched on the other.
        WorldGameState world = new WorldGameState(reader.getLong(), reader.getDouble(),
                reader.getEnum(WeatherType.values()), reader.getFloat(), reader.getLong());
        PlayerGameState player = readPlayerGameState(reader);
        List<DroppedItemState> drops = reader.getList(in -> new DroppedItemState(in.getLong(), in.getInt(),
                in.getInt(), in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(),
                in.getLong(), in.getLong(), in.getLong()));
        List<ProjectileState> projectiles = reader.getList(in -> new ProjectileState(in.getLong(),
                in.getEnum(ProjectileKind.values()), in.getLong(), in.getFloat(), in.getFloat(), in.getFloat(),
                in.getFloat(), in.getFloat(), in.getFloat(), in.getBoolean(), in.getInt(), in.getInt(), in.getInt(),
                in.getLong(), in.getLong()));
        List<MobState> mobs = reader.getList(in -> new MobState(in.getLong(), in.getEnum(EntityKind.values()),
                in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), in.getInt(), in.getInt(), in.getInt(),
                in.getLong()));
        BossState boss = new BossState(reader.getBoolean(), reader.getFloat(), reader.getFloat(), reader.getFloat(),
                reader.getInt(), reader.getInt(), reader.getInt(), reader.getLong());
        // terrainIncluded is read but does not steer the list read; the count alone decides how
        // many blocks follow.
        BossInstanceState instance = new BossInstanceState(reader.getLong(), reader.getBoolean(),
                reader.getBoolean(), reader.getBoolean(), reader.getBoolean(),
                reader.getList(in -> new InstanceBlockState(in.getInt(), in.getInt(), in.getInt(),
                        in.getUnsignedByte(), in.getSignedByte(), in.getSignedByte())));
        WaterRegionState water = new WaterRegionState(reader.getInt(), reader.getInt(), reader.getInt(),
                reader.getInt(), reader.getList(in -> new WaterCellState(in.getInt(), in.getInt(), in.getInt(),
                        in.getUnsignedByte())));
        // Nothing may remain after the water cells.
        reader.finish();
        return new GameStateSnapshot(world, player, drops, projectiles, mobs, boss, instance, water);
    }

    /**
     * The fixed part before the first slot list is 32 + 20 + 24 + 1 + 8 + 1 + 8 + 4 + 8 + 8 = 114
     * bytes.
     */
    private static void putPlayerGameState(PayloadWriter writer, PlayerGameState player) throws ProtocolException {
        writer.putLong(player.stateRevision());
        writer.putLong(player.lastProcessedActionId());
        writer.putLong(player.ackPoseSequence());
        writer.putLong(player.userId());
        writer.putFloat(player.x());
        writer.putFloat(player.y());
        writer.putFloat(player.z());
        writer.putFloat(player.yaw());
        writer.putFloat(player.pitch());
        writer.putInt(player.health());
        writer.putInt(player.maxHealth());
        writer.putInt(player.hunger());
        writer.putInt(player.maxHunger());
        writer.putInt(player.air());
        writer.putInt(player.maxAir());
        writer.putBoolean(player.headUnderwater());
        writer.putLong(player.burningUntilTick());
        writer.putBoolean(player.flyMode());
        writer.putLong(player.inventoryRevision());
        writer.putInt(player.selectedHotbar());
        // The carried stack is two ints with no presence flag, so ItemStackState.empty() goes out
        // as two zeros.
        putItemStack(writer, player.carried());
        writer.putInt(player.craftingColumns());
        writer.putInt(player.craftingRows());
        // Each slot takes 13 bytes: an area byte, the slot int, the item id and the count.
        writer.putList(player.slots(), AuthProtocol::putSlot);
        writer.putList(player.craftingSlots(), AuthProtocol::putSlot);
        ContainerState container = player.container();
        // The container fields are always written; for ContainerState.none() they are all zero,
        // followed by an empty slot list.
        writer.putEnum(container.kind());
        writer.putInt(container.x());
        writer.putInt(container.y());
        writer.putInt(container.z());
        writer.putLong(container.revision());
        writer.putFloat(container.burnFraction());
        writer.putFloat(container.cookFraction());
        writer.putList(container.slots(), AuthProtocol::putSlot);
    }

    /**
     * Nested calls are also evaluated from left to right, so readItemStack and the ContainerState
     * arguments run exactly where their fields sit in the payload.
     */
    private static PlayerGameState readPlayerGameState(PayloadReader reader) throws ProtocolException {
        return new PlayerGameState(reader.getLong(), reader.getLong(), reader.getLong(), reader.getLong(),
                reader.getFloat(), reader.getFloat(), reader.getFloat(), reader.getFloat(), reader.getFloat(),
                reader.getInt(), reader.getInt(), reader.getInt(), reader.getInt(), reader.getInt(), reader.getInt(),
                reader.getBoolean(), reader.getLong(), reader.getBoolean(), reader.getLong(), reader.getInt(),
                readItemStack(reader), reader.getInt(), reader.getInt(), reader.getList(AuthProtocol::readSlot),
                reader.getList(AuthProtocol::readSlot),
                new ContainerState(reader.getEnum(ContainerKind.values()), reader.getInt(), reader.getInt(),
                        reader.getInt(), reader.getLong(), reader.getFloat(), reader.getFloat(),
                        reader.getList(AuthProtocol::readSlot)));
    }

    private static void putItemStack(PayloadWriter writer, ItemStackState stack) {
        writer.putInt(stack.itemId());
        writer.putInt(stack.count());
    }

    private static ItemStackState readItemStack(PayloadReader reader) throws ProtocolException {
        // Item id first, then count; neither value is range-checked.
        return new ItemStackState(reader.getInt(), reader.getInt());
    }

    private static void putSlot(PayloadWriter writer, SlotState slot) {
        writer.putEnum(slot.area());
        writer.putInt(slot.slot());
        putItemStack(writer, slot.stack());
    }

    private static SlotState readSlot(PayloadReader reader) throws ProtocolException {
        // The area byte, the slot int and the stack, in the order putSlot writes them.
        return new SlotState(reader.getEnum(InventoryArea.values()), reader.getInt(), readItemStack(reader));
    }

    public static Frame chatSend(ChatSend chat) throws IOException {
        // The ChatSend record already passed normalizeChatText's checks when it was built, but the
        // message is sent in the form it was given, not the normalized form.
        return new PayloadWriter().putLong(chat.requestId()).putString(chat.message()).toFrame(CHAT_SEND);
    }

    public static ChatSend decodeChatSend(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, CHAT_SEND);
        // The ChatSend constructor runs normalizeChatText, so a bad line surfaces here as
        // IllegalArgumentException before finish() is reached.
        ChatSend chat = new ChatSend(reader.getLong(), reader.getString());
        reader.finish();
        return chat;
    }

    public static Frame chatMessage(ChatMessage message) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        putChatMessage(writer, message);
        return writer.toFrame(CHAT_MESSAGE);
    }

    public static ChatMessage decodeChatMessage(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, CHAT_MESSAGE);
        ChatMessage message = readChatMessage(reader);
        reader.finish();
        return message;
    }

    public static Frame chatHistory(ChatHistory history) throws IOException {
        PayloadWriter writer = new PayloadWriter();
        // A count, then each message in full; the size of a history is bounded only by the 2 MiB
        // check in toFrame.
        writer.putList(history.messages(), AuthProtocol::putChatMessage);
        return writer.toFrame(CHAT_HISTORY);
    }

    public static ChatHistory decodeChatHistory(Frame frame) throws IOException {
        PayloadReader reader = new PayloadReader(frame, CHAT_HISTORY);
        ChatHistory history = new ChatHistory(reader.getList(AuthProtocol::readChatMessage));
        reader.finish();
        return history;
    }

    /**
     * Single messages and history entries share this layout.
     */
    private static void putChatMessage(PayloadWriter writer, ChatMessage message) {
        writer.putLong(message.messageId());
        writer.putLong(message.authorUserId());
        writer.putString(message.authorUsername());
        writer.putLong(message.createdAtEpochMs());
        writer.putString(message.text());
    }

    private static ChatMessage readChatMessage(PayloadReader reader) throws ProtocolException {
        return new ChatMessage(reader.getLong(), reader.getLong(), reader.getString(), reader.getLong(),
                reader.getString());
    }

    /**
     * Returns the stored and broadcast form of a chat line: control characters are dropped and
     * surrounding whitespace is stripped.
     *
     * @throws IllegalArgumentException if nothing is left, or more than {@link #MAX_CHAT_CODE_POINTS} code points
     */
    public static String normalizeChatText(String text) {
        Objects.requireNonNull(text, "text");
        StringBuilder kept = new StringBuilder(text.length());
        // isISOControl drops code points 0 to 31 and 127 to 159, newlines and tabs included, so
        // "a\nb" becomes "ab".
        text.codePoints().filter(codePoint -> !Character.isISOControl(codePoint)).forEach(kept::appendCodePoint);
        // strip() trims Unicode whitespace as well as ASCII spaces, so "  hi  " gives "hi".
        String normalized = kept.toString().strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Chat message cannot be empty.");
        }
        // Counts code points, not chars: an emoji outside the Basic Multilingual Plane takes two
        // chars but counts once, so 256 such emoji pass.
        if (normalized.codePointCount(0, normalized.length()) > MAX_CHAT_CODE_POINTS) {
            throw new IllegalArgumentException(
                    "Chat message cannot be longer than " + MAX_CHAT_CODE_POINTS + " characters.");
        }
        return normalized;
    }

    private static byte[] header(int messageType, int payloadLength) {
        // ByteBuffer is big-endian by default, which matches the manual shifts in PayloadWriter
        // and the reads in readFrame.
        return ByteBuffer.allocate(HEADER_BYTES).putInt(PROTOCOL_VERSION).putInt(messageType).putInt(payloadLength)
                .array();
    }

    /**
     * Separate from java.util.function so that element writers can throw the checked
     * ProtocolException, as putNarrow does.
     */
    @FunctionalInterface
    private interface ElementWriter<T> {
        void put(PayloadWriter writer, T element) throws ProtocolException;
    }

    /**
     * Lets element readers throw the checked ProtocolException, which java.util.function types
     * cannot declare.
     */
    @FunctionalInterface
    private interface ElementReader<T> {
        T get(PayloadReader reader) throws ProtocolException;
    }

    /** Big-endian payload builder; the header space is reserved up front and filled by toFrame. */
    private static final class PayloadWriter {
        /**
         * Starts at 128 bytes, with the first 12 left free for the header.
         */
        private byte[] bytes = new byte[128];
        /**
         * size includes the header space, so the payload length is always size minus 12.
         */
        private int size = HEADER_BYTES;

        private void ensure(int extra) {
            if (size + extra > bytes.length) {
                // Doubles the buffer, or grows it to the exact need if doubling is not enough: at
                // size 120, adding 16 bytes needs 136, and max(256, 136) gives 256.
                bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + extra));
            }
        }

        PayloadWriter putByte(int value) {
            ensure(1);
            // Keeps only the low 8 bits, so values 0 to 255 from putEnum and putBoolean pass
            // through unchanged.
            bytes[size++] = (byte) value;
            return this;
        }

        PayloadWriter putInt(int value) {
            ensure(Integer.BYTES);
            // Most significant byte first: 0x01020304 is written as 01 02 03 04.
            bytes[size++] = (byte) (value >>> 24);
            bytes[size++] = (byte) (value >>> 16);
            bytes[size++] = (byte) (value >>> 8);
            bytes[size++] = (byte) value;
            return this;
        }

        PayloadWriter putLong(long value) {
            // High 32 bits first, then the low 32, which is the big-endian order that
            // ByteBuffer.getLong reads.
            putInt((int) (value >>> 32));
            return putInt((int) value);
        }

        void putFloat(float value) {
            // Raw bits keep NaN payloads as they are, so the value read back has the identical bit
            // pattern.
            putInt(Float.floatToRawIntBits(value));
        }

        void putDouble(double value) {
            putLong(Double.doubleToRawLongBits(value));
        }

        void putBoolean(boolean value) {
            putByte(value ? 1 : 0);
        }

        void putEnum(Enum<?> value) {
            // Only the ordinal is sent; the receiver maps it back by position in its own values()
            // array.
            putByte(value.ordinal());
        }

        /** Writes a value that the wire format keeps in one byte, refusing values that would not survive. */
        void putNarrow(int value, int min, int max, String field) throws ProtocolException {
            if (value < min || value > max) {
                throw new ProtocolException(field + " " + value + " does not fit the wire format");
            }
            putByte(value);
        }

        void putBytes(byte[] value) {
            ensure(value.length);
            System.arraycopy(value, 0, bytes, size, value.length);
            size += value.length;
        }

        PayloadWriter putString(String value) {
            // The length prefix counts UTF-8 bytes, not chars: "é" is one char but 2 bytes.
            byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
            putInt(encoded.length);
            putBytes(encoded);
            return this;
        }

        void putStrings(Collection<String> values) {
            // The count comes from size(), and the strings follow in the collection's iteration
            // order.
            putInt(values.size());
            for (String value : values) {
                putString(value);
            }
        }

        <T> void putList(List<T> values, ElementWriter<T> elementWriter) throws ProtocolException {
            // The element count comes first, then each element in the layout the given writer
            // produces.
            putInt(values.size());
            for (T value : values) {
                elementWriter.put(this, value);
            }
        }

        Frame toFrame(int messageType) throws ProtocolException {
            int payloadLength = size - HEADER_BYTES;
            // Only the upper bound is checked, because size never drops below HEADER_BYTES.
            if (payloadLength > MAX_PAYLOAD_BYTES) {
                throw new ProtocolException("Message type " + messageType + " payload of " + payloadLength
                        + " bytes exceeds the " + MAX_PAYLOAD_BYTES + "-byte limit");
            }
            // Copies exactly size bytes, so the frame never shares the writer's growable buffer;
            // later puts or wipe() leave the frame unchanged.
            byte[] wire = Arrays.copyOf(bytes, size);
            // Overwrites the reserved first 12 bytes with version, type and length.
            System.arraycopy(header(messageType, payloadLength), 0, wire, 0, HEADER_BYTES);
            return new Frame(PROTOCOL_VERSION, messageType, wire);
        }

        void wipe() {
            // writeLoginRequest calls this after sending, since until then this array also holds
            // the encoded password.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** Bounds-checked payload reader; running short or reading nonsense is a ProtocolException. */
    private static final class PayloadReader {
        private final ByteBuffer buffer;
        private final int messageType;

        PayloadReader(Frame frame, int expectedType) throws ProtocolException {
            // The type is checked before any field, so every decoder rejects a frame that belongs
            // to another message.
            if (frame.messageType() != expectedType) {
                throw new ProtocolException("Expected message type " + expectedType + " but received "
                        + frame.messageType());
            }
            messageType = expectedType;
            // Wraps the frame's array without copying, with position 12 and limit at the end, so
            // remaining() equals the payload length.
            buffer = ByteBuffer.wrap(frame.wire, HEADER_BYTES, frame.wire.length - HEADER_BYTES);
        }

        private void need(int count) throws ProtocolException {
            // Every read calls this first, so a short payload gives ProtocolException instead of
            // BufferUnderflowException.
            if (buffer.remaining() < count) {
                throw new ProtocolException("Truncated payload for message type " + messageType);
            }
        }

        int getSignedByte() throws ProtocolException {
            need(1);
            // Sign-extends, so byte 0xFF gives -1.
            return buffer.get();
        }

        int getUnsignedByte() throws ProtocolException {
            // Masking turns -1 back into 255, so values 0 to 255 survive the round trip.
            return getSignedByte() & 0xFF;
        }

        int getInt() throws ProtocolException {
            need(Integer.BYTES);
            return buffer.getInt();
        }

        long getLong() throws ProtocolException {
            need(Long.BYTES);
            return buffer.getLong();
        }

        float getFloat() throws ProtocolException {
            return Float.intBitsToFloat(getInt());
        }

        double getDouble() throws ProtocolException {
            return Double.longBitsToDouble(getLong());
        }

        boolean getBoolean() throws ProtocolException {
            // Only 0 and 1 are accepted; a byte of 2 is rejected rather than read as true.
            int value = getSignedByte();
            if (value != 0 && value != 1) {
                throw new ProtocolException("Invalid boolean in message type " + messageType);
            }
            return value == 1;
        }

        <E extends Enum<E>> E getEnum(E[] constants) throws ProtocolException {
            // Read unsigned, so the index is 0 to 255 and never negative; only the upper bound
            // needs a check.
            int index = getUnsignedByte();
            if (index >= constants.length) {
                throw new ProtocolException("Unknown " + constants.getClass().getComponentType().getSimpleName()
                        + " " + index + " in message type " + messageType);
            }
            return constants[index];
        }

        /** Reads a byte or element count, which can never exceed the bytes that are left. */
        int getLength() throws ProtocolException {
            int length = getInt();
            // This also bounds list capacity: a count of a billion in a 40-byte payload fails here
            // before any ArrayList is sized by it.
            if (length < 0 || length > buffer.remaining()) {
                throw new ProtocolException("Invalid length " + length + " in message type " + messageType);
            }
            return length;
        }

        ByteBuffer slice(int length) {
            // The absolute slice shares the frame's array, and moving the position past it makes
            // the next read start after these bytes; the length must already be checked, as
            // getLength does.
            ByteBuffer slice = buffer.slice(buffer.position(), length);
            buffer.position(buffer.position() + length);
            return slice;
        }

        String getString() throws ProtocolException {
            ByteBuffer encoded = slice(getLength());
            try {
                // A new decoder on each call reports malformed bytes instead of replacing them
                // with U+FFFD.
                return StandardCharsets.UTF_8.newDecoder().decode(encoded).toString();
            } catch (CharacterCodingException exception) {
                throw new ProtocolException("Invalid UTF-8 text in message type " + messageType);
            }
        }

        Set<String> getStrings() throws ProtocolException {
            int count = getLength();
            // Duplicates collapse and first-seen order is kept, so the returned set can be smaller
            // than the count on the wire.
            Set<String> values = new LinkedHashSet<>();
            for (int i = 0; i < count; i++) {
                values.add(getString());
            }
            return Collections.unmodifiableSet(values);
        }

        <T> List<T> getList(ElementReader<T> elementReader) throws ProtocolException {
            int count = getLength();
            // The capacity comes from a count that getLength has already bounded by the bytes
            // left.
            List<T> values = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                values.add(elementReader.get(this));
            }
            return Collections.unmodifiableList(values);
        }

        void finish() throws ProtocolException {
            // Every decoder ends here, so a payload longer than its fields, such as a 45-byte pose
            // update instead of 44 bytes, is rejected.
            if (buffer.hasRemaining()) {
                throw new ProtocolException(buffer.remaining() + " unexpected trailing bytes in message type "
                        + messageType);
            }
        }
    }
}
