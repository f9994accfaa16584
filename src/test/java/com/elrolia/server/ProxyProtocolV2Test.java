package com.elrolia.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ProxyProtocolV2Test {

    private static final byte[] SIGNATURE = {
            '\r', '\n', '\r', '\n', 0x00, '\r', '\n', 'Q', 'U', 'I', 'T', '\n'
    };
    private static final byte[] APPLICATION = {0x00, 0x0C, 0x01, 0x02};

    private static byte[] header(int versionAndCommand, int family, int declaredLength, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(16 + payload.length + APPLICATION.length);
        buffer.put(SIGNATURE).put((byte) versionAndCommand).put((byte) family).putShort((short) declaredLength);
        return buffer.put(payload).put(APPLICATION).array();
    }

    private static byte[] ipv4Payload() throws Exception {
        return ByteBuffer.allocate(12)
                .put(InetAddress.getByName("203.0.113.7").getAddress())
                .put(InetAddress.getByName("10.0.0.1").getAddress())
                .putShort((short) 50000).putShort((short) 25565).array();
    }

    private static ProxyProtocolV2.Connection inspect(byte[] bytes) throws Exception {
        return ProxyProtocolV2.inspect(new ByteArrayInputStream(bytes), InetAddress.getLoopbackAddress());
    }

    @Test
    void ipv6HeaderWithTrailingTlvsIsFullyConsumed() throws Exception {
        InetAddress source = InetAddress.getByName("2001:db8::5");
        ByteBuffer payload = ByteBuffer.allocate(36 + 5);
        payload.put(source.getAddress()).put(new byte[16]).putShort((short) 1).putShort((short) 2);
        payload.put(new byte[] {0x04, 0x00, 0x02, 'h', 'i'});
        ProxyProtocolV2.Connection connection = inspect(header(0x21, 0x21, 41, payload.array()));

        assertEquals(source, connection.sourceAddress());
        assertArrayEquals(APPLICATION, connection.input().readAllBytes());
    }

    @Test
    void plainTrafficIsLeftUntouchedForTheProtocol() throws Exception {
        InetAddress peer = InetAddress.getByName("198.51.100.2");
        for (byte[] data : new byte[][] {
                "\u0000\u0000\u0000\u0020login frame bytes".getBytes(), APPLICATION}) {
            ProxyProtocolV2.Connection connection = ProxyProtocolV2.inspect(new ByteArrayInputStream(data), peer);
            assertFalse(connection.proxied());
            assertEquals(peer, connection.sourceAddress());
            assertArrayEquals(data, connection.input().readAllBytes());
        }
    }

    @Test
    void malformedOrUntrustedHeadersAreRefused() throws Exception {
        byte[] payload = ipv4Payload();
        byte[] valid = header(0x21, 0x11, payload.length, payload);
        assertThrows(ProxyProtocolV2.ProtocolException.class, () -> ProxyProtocolV2.inspect(
                new ByteArrayInputStream(valid), InetAddress.getByName("198.51.100.2")));

        ByteArrayOutputStream truncated = new ByteArrayOutputStream();
        truncated.write(SIGNATURE);
        truncated.write(0x21);
        for (byte[] bytes : new byte[][] {
                truncated.toByteArray(),
                header(0x20, 0x11, payload.length, payload),
                header(0x21, 0x31, payload.length, payload),
                header(0x21, 0x11, 8, payload),
                header(0x21, 0x11, ProxyProtocolV2.MAX_PAYLOAD_BYTES + 1, payload),
                header(0x21, 0x21, 36, payload)}) {
            assertThrows(ProxyProtocolV2.ProtocolException.class, () -> inspect(bytes));
        }
    }
}
