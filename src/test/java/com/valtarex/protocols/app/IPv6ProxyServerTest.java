/*
 * Tests IPv6ProxyServer as a TCP relay from a client to a target on loopback, with an echo server
 * as the target. The tests check that 10000 bytes make the round trip intact and that end of
 * stream is passed through. They check that a client which half-closes after its request still
 * gets the whole answer. They also check that getPort returns -1 within 5 seconds when no
 * listening port can be found.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class IPv6ProxyServerTest
{
    /** One client relayed both ways to a loopback echo server. */
    @Test
    void relaysBytesBothWaysToTheTarget() throws Exception
    {
        // The echo server takes one connection and copies it back until end of stream, then its
        // try block closes the socket.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[1024];
                    int n;
                    while ((n = in.read(b)) != -1) {
                        out.write(b, 0, n);
                    }
                } catch (Exception e) {
                    // test ends
                }
            });
            echoThread.start();

            IPv6ProxyServer proxy = new IPv6ProxyServer("127.0.0.1", echo.getLocalPort(), 5000);
            int port = proxy.getPort();
            // The proxy must listen above the target's port. The last test relies on this: with
            // the target on 65535, no higher port remains.
            assertTrue(port > echo.getLocalPort(), "the target's own port is taken");

            try (Socket client = new Socket("127.0.0.1", port)) {
                client.setSoTimeout(5000);
                // 10000 bytes, each i mod 256, exceed the echo's 1024-byte buffer, so the relay
                // has to forward several reads in each direction.
                byte[] sent = new byte[10000];
                for (int i = 0; i < sent.length; i++) {
                    sent[i] = (byte) i;
                }
                client.getOutputStream().write(sent);
                byte[] got = new byte[sent.length];
                // readFully waits for all 10000 bytes, or throws SocketTimeoutException after the
                // 5 s read timeout.
                new DataInputStream(client.getInputStream()).readFully(got);
                assertArrayEquals(sent, got);

                // The half-close must reach the echo through the proxy. The echo's read then
                // returns -1 and it closes, and that close must arrive back here as -1.
                client.shutdownOutput();
                assertEquals(-1, client.getInputStream().read(), "the end of stream is passed on");
            }
            echoThread.join(5000);
        }
    }

    /** A client that ends its request (half-close) still gets the whole answer. */
    @Test
    void answerToAHalfClosedRequestArrives() throws Exception
    {
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (Exception e) {
                    // test ends
                }
            }).start();
            int port = new IPv6ProxyServer("127.0.0.1", echo.getLocalPort(), 5000).getPort();
            try (Socket client = new Socket("127.0.0.1", port)) {
                client.setSoTimeout(5000);
                client.getOutputStream().write(new byte[] { 1, 2, 3 });
                // readAllBytes returns only once the proxy closes its side, so the proxy must keep
                // relaying the answer after the client's output has ended.
                client.shutdownOutput();
                assertArrayEquals(new byte[] { 1, 2, 3 }, client.getInputStream().readAllBytes());
            }
        }
    }

    /** No port is left to listen on (the target holds the last one): getPort answers -1. */
    @Test
    void getPortAnswersWhenNoPortCanBeListenedOn() throws Exception
    {
        try (ServerSocket target = new ServerSocket(65535, 1, InetAddress.getLoopbackAddress())) {
            IPv6ProxyServer proxy = new IPv6ProxyServer("127.0.0.1", 65535, 5000);
            // assertTimeoutPreemptively runs getPort on another thread and aborts it after 5 s, so
            // an endless port search fails the test instead of hanging it.
            assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(5), proxy::getPort));
        }
    }
}
