/*
 * Tests IPv6Socket against a listener on ::1. A successful connection must come from a local
 * address other than loopback, and a refused connection must end in an IOException thrown from the
 * constructor. The first test is skipped on hosts that lack a usable source address.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class IPv6SocketTest
{
    // The connection always takes the interface walk, so it needs a global IPv6 source address
    @Test
    void connectsToLoopbackListenerFromChosenSource() throws Exception
    {
        // Here a global address is any IPv6 address that is neither loopback nor link-local, on
        // any interface.
        boolean source = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
            .flatMap(nif -> Collections.list(nif.getInetAddresses()).stream())
            .anyMatch(a -> a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress());
        assumeTrue(source, "no global IPv6 address on this host");

        InetAddress loopback = InetAddress.getByName("::1");
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
            IPv6Socket socket = new IPv6Socket(loopback, listener.getLocalPort(), 2000);
            Socket accepted = listener.accept())
        {
            assertTrue(socket.isConnected());
            // The listener sees the socket's own local address, so this is the same connection,
            // made from the source it chose.
            assertEquals(accepted.getInetAddress(), socket.getLocalAddress());
            assertNotEquals(loopback, socket.getLocalAddress());
        }
    }

    // A refused connection (or no source address to take) is the constructor's IOException, not an unconnected socket
    @Test
    void refusedConnectionThrows() throws Exception
    {
        InetAddress loopback = InetAddress.getByName("::1");
        int port;
        // Binding a listener and closing it at once gives a port that is most likely free, so a
        // connection to it is refused.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback))
        {
            port = listener.getLocalPort();
        }
        // close() runs only if the constructor returned, and then no IOException is thrown and the
        // test fails.
        assertThrows(IOException.class, () -> new IPv6Socket(loopback, port, 2000).close());
    }
}
