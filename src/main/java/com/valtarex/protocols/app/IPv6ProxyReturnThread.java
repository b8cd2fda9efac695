/*
 * Copies bytes from the remote host's input back to the local client socket in 4096-byte chunks
 * until end of stream, an I/O error or the client's stopped flag, then closes the client.
 */
package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies what the remote host answers back to the local client.
 */
class IPv6ProxyReturnThread extends Thread
{
    private final IPv6ProxyClient client;

    IPv6ProxyReturnThread(IPv6ProxyClient client)
    {
        this.client = client;
    }

    public void run()
    {
        byte[] buffer = new byte[4096];
        try {
            OutputStream out = client.clientSocket.getOutputStream();
            int n;
            // The stopped flag is checked before each read, so setting it takes effect only once
            // the current read returns.
            while (!client.stopped && (n = client.input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the connection ended
        }
        // Reached on every exit from the loop, errors included.
        IPv6ProxyClient.closeClient(client);
    }
}
