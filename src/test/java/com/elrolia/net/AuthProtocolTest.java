package com.elrolia.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.net.AuthProtocol.*;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class AuthProtocolTest {

    /** Writes the frame, reads it back from the bytes, and checks the read consumed exactly one frame. */
    private static Frame wire(Frame frame) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AuthProtocol.writeFrame(out, frame);
        assertEquals(frame.wireBytes(), out.size());
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Frame read = AuthProtocol.readFrame(in);
        assertEquals(0, in.available());
        assertEquals(12, read.protocolVersion());
        assertEquals(frame.messageType(), read.messageType());
        return read;
    }

    private static byte[] rawFrame(int version, int type, int length, byte[] payload) {
        return ByteBuffer.allocate(12 + payload.length).putInt(version).putInt(type).putInt(length).put(payload).array();
    }

    @Test
    void loginRequestWipesItsPasswordAndPingEchoesItsNonce() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        char[] password = "pä55 wörd✓".toCharArray();
        AuthProtocol.writeLoginRequest(out, 1L, "Ælfric", password);
        Frame frame = AuthProtocol.readFrame(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, frame.messageType());
        char[] decodedPassword;
        try (LoginRequest request = AuthProtocol.decodeLoginRequest(frame)) {
            assertEquals(1L, request.requestId());
            assertEquals("Ælfric", request.username());
            decodedPassword = request.password();
            assertArrayEquals(password, decodedPassword);
        }
        assertArrayEquals(new char[password.length], decodedPassword);

        long nonce = Double.doubleToLongBits(1234.5678);
        assertEquals(nonce, AuthProtocol.decodePingOrPong(wire(AuthProtocol.ping(nonce))));
        assertEquals(Long.MIN_VALUE, AuthProtocol.decodePingOrPong(wire(AuthProtocol.pong(Long.MIN_VALUE))));
    }

    @Test
    void movementMessagesRoundTripWithExactFloatBits() throws IOException {
        float oddNaN = Float.intBitsToFloat(0x7fc0_1234);
        PoseUpdate pose = new PoseUpdate(5L, -1L, oddNaN, -0.0f, 3.25f, 359.9f, -90f, -1L);
        PoseUpdate decodedPose = AuthProtocol.decodePoseUpdate(wire(AuthProtocol.poseUpdate(pose)));
        assertEquals(pose, decodedPose);
        assertEquals(0x7fc0_1234, Float.floatToRawIntBits(decodedPose.x()));
        assertEquals(Float.floatToRawIntBits(-0.0f), Float.floatToRawIntBits(decodedPose.y()));

        PoseCorrection correction = new PoseCorrection(8L, 3L, 1f, 2f, 3f, 4f, 5f, true);
        assertEquals(correction, AuthProtocol.decodePoseCorrection(wire(AuthProtocol.poseCorrection(correction))));

        PlayerSnapshot snapshot = new PlayerSnapshot(77L, 0x0102_0304_0506_0708L, "Bob", 900L, 12L, 2L,
                1.5f, 64f, -3f, 90f, 10f);
        Frame snapshotFrame = wire(AuthProtocol.playerSnapshot(snapshot));
        assertEquals(snapshot, AuthProtocol.decodePlayerSnapshot(snapshotFrame));
        assertEquals(snapshot.userId(), ByteBuffer.wrap(snapshotFrame.payload(), 8, 8).getLong());

        PlayerRemove remove = new PlayerRemove(4L, "INSTANCE_VISIBILITY");
        assertEquals(remove, AuthProtocol.decodePlayerRemove(wire(AuthProtocol.playerRemove(remove))));
    }

    @Test
    void fullSizeGameStateSnapshotRoundTrips() throws IOException {
        // The server budgets 15 bytes per terrain block and 13 per water cell out of 1687552 bytes.
        List<InstanceBlockState> terrain = new ArrayList<>();
        for (int i = 0; i < 100_000; i++) {
            terrain.add(new InstanceBlockState(i, -400 + i % 464, -300 - i, i % 27, i % 3 - 1, 0));
        }
        List<WaterCellState> cells = new ArrayList<>();
        for (int i = 0; i < 14_427; i++) {
            cells.add(new WaterCellState(-i, 63 - i % 464, i, i % 9));
        }
        List<SlotState> slots = List.of(new SlotState(InventoryArea.HOTBAR, 0, new ItemStackState(5, 64)),
                new SlotState(InventoryArea.ARMOR, 3, ItemStackState.empty()));
        PlayerGameState player = new PlayerGameState(9L, 40L, 77L, 2L, 1f, 2f, 3f, 45f, -10f, 17, 20, 12, 20,
                150, 200, true, -1L, false, 33L, 4, new ItemStackState(7, 1), 3, 3, slots,
                List.of(new SlotState(InventoryArea.CRAFTING, 8, new ItemStackState(2, 1))),
                new ContainerState(ContainerKind.CAMPFIRE, 4, 5, 6, 0L, 0.25f, 0.75f,
                        List.of(new SlotState(InventoryArea.COOKING_FUEL, 0, new ItemStackState(3, 2)))));
        GameStateSnapshot snapshot = new GameStateSnapshot(
                new WorldGameState(1234L, 567.891, WeatherType.STORM, 1.0f, 5000L), player,
                List.of(new DroppedItemState(1L, 5, 3, 1f, 2f, 3f, 0.1f, -0.2f, 0.3f, 10L, 20L, 30L)),
                List.of(new ProjectileState(2L, ProjectileKind.ROW_BOMB, 2L, 1f, 2f, 3f, 4f, 5f, 6f, true, -1, 2,
                        -3, 100L, 200L)),
                List.of(new MobState(3L, EntityKind.FIREFLY, 1f, 2f, 3f, 270f, 4, 5, 6, 99L)),
                new BossState(true, 7f, 8f, 9f, 300, 400, 3, 55L),
                new BossInstanceState(6L, true, true, false, true, terrain),
                new WaterRegionState(-208, -508, 208, -92, cells));
        Frame frame = wire(AuthProtocol.gameStateSnapshot(snapshot));
        assertTrue(frame.wireBytes() > 1_687_552, "snapshot should be full size");
        assertEquals(snapshot, AuthProtocol.decodeGameStateSnapshot(frame));

        GameStateSnapshot quiet = new GameStateSnapshot(snapshot.world(), player, List.of(), List.of(), List.of(),
                BossState.absent(), new BossInstanceState(0L, false, false, false, false, List.of()),
                new WaterRegionState(0, 0, 0, 0, List.of()));
        assertEquals(quiet, AuthProtocol.decodeGameStateSnapshot(wire(AuthProtocol.gameStateSnapshot(quiet))));

        // Values that the one-byte wire fields cannot carry are refused instead of being corrupted.
        GameStateSnapshot badWater = new GameStateSnapshot(snapshot.world(), player, List.of(), List.of(),
                List.of(), BossState.absent(), quiet.instance(),
                new WaterRegionState(0, 0, 0, 0, List.of(new WaterCellState(0, 0, 0, 256))));
        assertThrows(AuthProtocol.ProtocolException.class, () -> AuthProtocol.gameStateSnapshot(badWater));
    }

    @Test
    void readFrameConsumesOneFrameAndReportsEndOfStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AuthProtocol.writeFrame(out, AuthProtocol.ping(1L));
        AuthProtocol.writeFrame(out, AuthProtocol.pong(2L));
        byte[] bytes = out.toByteArray();
        InputStream in = new ByteArrayInputStream(bytes);
        assertEquals(1L, AuthProtocol.decodePingOrPong(AuthProtocol.readFrame(in)));
        assertEquals(2L, AuthProtocol.decodePingOrPong(AuthProtocol.readFrame(in)));
        assertThrows(EOFException.class, () -> AuthProtocol.readFrame(in));
        // Cut inside the header and inside the payload.
        for (int cut : new int[] {5, 15}) {
            InputStream truncated = new ByteArrayInputStream(Arrays.copyOf(bytes, cut));
            assertThrows(EOFException.class, () -> AuthProtocol.readFrame(truncated));
        }
    }

    @Test
    void badLengthsAreProtocolErrorsButOtherVersionsStillParse() throws IOException {
        for (int length : new int[] {-1, 2 * 1024 * 1024 + 1}) {
            InputStream in = new ByteArrayInputStream(rawFrame(12, 3, length, new byte[0]));
            assertThrows(AuthProtocol.ProtocolException.class, () -> AuthProtocol.readFrame(in));
        }
        Frame old = AuthProtocol.readFrame(new ByteArrayInputStream(
                rawFrame(11, 3, 8, ByteBuffer.allocate(8).putLong(99L).array())));
        assertEquals(11, old.protocolVersion());
        assertEquals(99L, AuthProtocol.decodePingOrPong(old));
    }

    @Test
    void malformedPayloadsAreProtocolErrors() throws IOException {
        Frame shortRemove = AuthProtocol.readFrame(new ByteArrayInputStream(rawFrame(12, 18, 4, new byte[4])));
        assertThrows(AuthProtocol.ProtocolException.class, () -> AuthProtocol.decodePlayerRemove(shortRemove));
        Frame badStatus = AuthProtocol.readFrame(new ByteArrayInputStream(rawFrame(12, 6, 13,
                ByteBuffer.allocate(13).putLong(0L).put((byte) 99).putInt(0).array())));
        assertThrows(AuthProtocol.ProtocolException.class, () -> AuthProtocol.decodeError(badStatus));
        Frame trailing = AuthProtocol.readFrame(new ByteArrayInputStream(rawFrame(12, 3, 9, new byte[9])));
        assertThrows(AuthProtocol.ProtocolException.class, () -> AuthProtocol.decodePingOrPong(trailing));
        // A decoder refuses another message type, e.g. an error frame where a login response belongs.
        Frame error = AuthProtocol.error(0L, LoginStatus.INVALID_REQUEST, "no");
        assertThrows(AuthProtocol.ProtocolException.class, () -> AuthProtocol.decodeLoginResponse(error));
    }

    @Test
    void chatTextIsNormalizedOrRejected() {
        assertEquals("hi there 🙂", AuthProtocol.normalizeChatText("  \u0007hi\u0000 there 🙂\t\r\n"));
        for (String blank : new String[] {"", "   ", "\u0001\u001b\n", " \u0085 \u3000"}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> AuthProtocol.normalizeChatText(blank));
            assertFalse(error.getMessage().isBlank());
        }
        String longest = "🙂".repeat(256);
        assertEquals(longest, AuthProtocol.normalizeChatText(" " + longest + " "));
        IllegalArgumentException tooLong = assertThrows(IllegalArgumentException.class,
                () -> AuthProtocol.normalizeChatText(longest + "!"));
        assertTrue(tooLong.getMessage().contains("256"), tooLong.getMessage());
        // The client shows these rejections before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> new ChatSend(1L, " \t "));
        assertThrows(IllegalArgumentException.class, () -> new ChatSend(1L, longest + "!"));
    }
}
