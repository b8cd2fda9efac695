package com.valtarex.protocols.http;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class HttpHelperTest
{
    /** The blank scheme prefix leaves no URL, so a listening host reads as unreachable. */
    @Test
    void pingStopsAtTheBlankScheme() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertFalse(HttpHelper.httpPing("127.0.0.1:" + server.getLocalPort()));
        }
    }
}
