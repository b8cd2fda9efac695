package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies what the local client sends to the remote host.
 */
class IPv6ProxyForwardThread extends Thread
{
    private final IPv6ProxyClient client;

    IPv6ProxyForwardThread(IPv6ProxyClient client)
    {
        this.client = client;
    }

    public void run()
    {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = client.clientSocket.getInputStream();
            int n;
            while (!client.stopped && (n = in.read(buffer)) != -1) {
                client.output.write(buffer, 0, n);
                client.output.flush();
            }
            // the client has ended its request: pass the end on; the return
            // thread closes both sockets once the remote host has answered
            client.remoteSocket.shutdownOutput();
            return;
        } catch (IOException e) {
            // the connection ended
        }
        IPv6ProxyClient.closeClient(client);
    }
}
