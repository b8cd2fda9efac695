/*
 * Tests ProxyPacket: the bytes toByteArray writes, and how a frame is parsed incrementally from a
 * loopback socket channel, including the error code set for a bad header, a bad trailer and an
 * unterminated field. It also checks that the ProxyServer and ProxyClient constructors fail with
 * the expected exception types.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

class ProxyTest
{
    /** A peer's packet (10-byte header) is parsed; this code's own header lacks the blank signature. */
    @Test
    void packetCodec() throws Exception
    {
        ProxyPacket reply = new ProxyPacket(0x81);
        reply.addField(1, new byte[] { 0, 0 });
        // The written frame is 13 bytes, while parsed frames carry four extra bytes after the
        // first, which parse inserts.
        assertArrayEquals(new byte[] { 1, (byte) 0x81, 0, 0, 0, 6, 1, 0, 2, 0, 0, -1, 13 }, reply.toByteArray());

        assertEquals(ProxyPacket.ERROR_NONE, parse(1, 1, 0, 0, 0, 6, 1, 0, 2, 7, 9, -1, 13).getErrorCode());
        assertArrayEquals(new byte[] { 7, 9 }, parse(1, 1, 0, 0, 0, 6, 1, 0, 2, 7, 9, -1, 13).getField(1));
        // The first byte is 2 where valid frames start with 1.
        assertEquals(ProxyPacket.ERROR_BAD_HEADER, parse(2, 1, 0, 0, 0, 1, 13).getErrorCode());
        assertEquals(ProxyPacket.ERROR_BAD_TRAILER, parse(1, 1, 0, 0, 0, 0, 0).getErrorCode());
        // The byte that should be -1 after the field is 0, which gives the unterminated-field
        // error.
        assertEquals(ProxyPacket.ERROR_FIELD_NOT_TERMINATED, parse(1, 1, 0, 0, 0, 6, 1, 0, 2, 7, 9, 0, 13).getErrorCode());
    }

    private static ProxyPacket parse(int... bytes) throws Exception
    {
        // The array is four bytes longer: data[1] to data[4] stay zero, and each later byte shifts
        // up by four.
        byte[] data = new byte[bytes.length + 4];
        data[0] = (byte) bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            data[i + 4] = (byte) bytes[i]; // any 4 signature bytes (zeros)
        }
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel out = SocketChannel.open(server.getLocalAddress());
                    SocketChannel in = server.accept()) {
                out.write(ByteBuffer.wrap(data));
                // The half-close gives the reader end of stream after the frame.
                out.shutdownOutput();
                ProxyPacket packet = new ProxyPacket();
                // A frame may need several read calls, and error cases also end the loop, since
                // their packets are returned here.
                while (!packet.isComplete()) {
                    packet.read(in);
                }
                return packet;
            }
        }
    }

    /** The proxy server and client stop at their blank property keys. */
    @Test
    void serverAndClientStopAtTheirBlankPropertyKeys() throws Exception
    {
        // A failing static initializer surfaces as ExceptionInInitializerError; any later use of
        // ProxyServer in the same JVM throws NoClassDefFoundError instead.
        assertThrows(ExceptionInInitializerError.class, () -> new ProxyServer(0));
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The peer never accepts, so only the constructor's own exception is checked.
            assertThrows(IllegalArgumentException.class, () -> new ProxyClient("127.0.0.1", peer.getLocalPort(), 1000));
        }
    }
}
