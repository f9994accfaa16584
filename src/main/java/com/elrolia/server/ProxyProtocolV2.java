/*
 * Decides, from the first bytes of a new connection, whether a version-2 PROXY header comes before
 * the application data, and which client address to report. inspect reads a 12-byte prefix.
 * Without the signature it pushes those bytes back and reports the transport peer; otherwise it
 * checks the fixed header, consumes the whole payload and reports the source address carried in
 * it. Callers must keep reading from the returned Connection's stream, which holds any pushed-back
 * bytes.
 */
package com.elrolia.server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Minimal HAProxy PROXY protocol version 2 parser.
 *
 * <p>The parser accepts only the version-2 PROXY command and IPv4/IPv6 streaming
 * addresses. Any other address family or transport is rejected deterministically
 * instead of forwarding an unsupported client into application protocols.
 */
final class ProxyProtocolV2 {
    private static final byte[] SIGNATURE = {
            '\r', '\n', '\r', '\n', 0x00, '\r', '\n', 'Q', 'U', 'I', 'T', '\n'
    };
    private static final int IPV4_ADDRESS_BLOCK_BYTES = 12;
    private static final int IPV6_ADDRESS_BLOCK_BYTES = 36;
    static final int MAX_PAYLOAD_BYTES = 512;

    private static final int VERSION_AND_COMMAND_PROXY = 0x21;
    private static final int FAMILY_INET_STREAM = 0x11;
    private static final int FAMILY_INET6_STREAM = 0x21;

    private ProxyProtocolV2() {
    }

    static Connection inspect(InputStream rawInput, InetAddress transportPeer) throws IOException {
        Objects.requireNonNull(rawInput, "rawInput");
        Objects.requireNonNull(transportPeer, "transportPeer");

        // The pushback buffer is exactly SIGNATURE.length bytes, enough to return the whole prefix
        // read just below.
        PushbackInputStream input = new PushbackInputStream(rawInput, SIGNATURE.length);
        // Near end of stream this can return fewer than 12 bytes; a short prefix never equals
        // SIGNATURE, so it is pushed back and the connection is treated as unproxied.
        byte[] prefix = input.readNBytes(SIGNATURE.length);
        if (!Arrays.equals(prefix, SIGNATURE)) {
            input.unread(prefix);
            return new Connection(input, transportPeer, false);
        }
        // Only a loopback transport peer may send the header; from any other peer it raises
        // ProtocolException instead of being passed on as application data.
        if (!transportPeer.isLoopbackAddress()) {
            throw new ProtocolException("PROXY protocol header received from an untrusted peer");
        }

        DataInputStream data = new DataInputStream(input);
        final int versionAndCommand;
        final int familyAndProtocol;
        final int payloadLength;
        try {
            versionAndCommand = data.readUnsignedByte();
            familyAndProtocol = data.readUnsignedByte();
            // Consumes two single bytes and a big-endian 16-bit length, so payloadLength is 0 to
            // 65535 before the checks below.
            payloadLength = data.readUnsignedShort();
        } catch (EOFException exception) {
            throw new ProtocolException("Truncated PROXY protocol header", exception);
        }
        if (versionAndCommand != VERSION_AND_COMMAND_PROXY) {
            throw new ProtocolException("Unsupported PROXY protocol version or command");
        }

        final int addressBlockLength;
        switch (familyAndProtocol) {
            case FAMILY_INET_STREAM -> addressBlockLength = IPV4_ADDRESS_BLOCK_BYTES;
            case FAMILY_INET6_STREAM -> addressBlockLength = IPV6_ADDRESS_BLOCK_BYTES;
            default -> throw new ProtocolException("Unsupported PROXY protocol address family or transport");
        }
        // The lower bound keeps the 4- or 16-byte source copy at offset 0 inside the payload. The
        // upper bound rejects, for example, an IPv4 header announcing 600 bytes before any payload
        // is read.
        if (payloadLength < addressBlockLength || payloadLength > MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("Invalid PROXY protocol payload length " + payloadLength);
        }

        byte[] payload = input.readNBytes(payloadLength);
        if (payload.length != payloadLength) {
            throw new ProtocolException("Truncated PROXY protocol payload");
        }
        // The source address opens the block; the rest of the block and any trailing payload bytes
        // are read and ignored.
        int sourceAddressLength = familyAndProtocol == FAMILY_INET_STREAM ? 4 : 16;
        byte[] sourceAddress = Arrays.copyOfRange(payload, 0, sourceAddressLength);
        try {
            return new Connection(input, InetAddress.getByAddress(sourceAddress), true);
        } catch (UnknownHostException exception) {
            throw new ProtocolException("Invalid PROXY protocol source address", exception);
        }
    }

    record Connection(InputStream input, InetAddress sourceAddress, boolean proxied) {
        Connection {
            Objects.requireNonNull(input, "input");
            Objects.requireNonNull(sourceAddress, "sourceAddress");
        }
    }

    /**
     * Extends IOException, so callers already handling I/O failures also receive header
     * rejections.
     */
    static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolException(String message) {
            super(message);
        }

        ProtocolException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
