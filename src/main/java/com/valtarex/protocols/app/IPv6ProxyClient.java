/*
 * Relays one accepted client connection to a remote host. The constructor records the target host,
 * the already-accepted client socket and the target port, and run, on its own thread, connects to
 * that host and port. run stores the remote socket's streams in the input and output fields and
 * then starts an IPv6ProxyForwardThread and an IPv6ProxyReturnThread, each given this object, so
 * those threads share its sockets, streams and stopped flag. If connecting fails, both sockets are
 * closed and no helper thread is started.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class IPv6ProxyClient extends Thread {

    Socket clientSocket = null;
    Socket remoteSocket = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    /**
     * Default target port; the only constructor always replaces it.
     */
    int port = 4122;
    boolean stopped = false;

    String host = "";

    private static final String strings[] = { decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")) };

    public IPv6ProxyClient(String host, Socket socket, int port) {
        Trace.logInfo(strings[6], strings[3] + host + strings[4] + socket + strings[5] + port);
        this.host = host;
        this.clientSocket = socket;
        this.port = port;
    }

    // close all connections
    private void closeSockets() {
        try {
            clientSocket.close();
            if (remoteSocket != null)
                remoteSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopClient() {
        // Sockets are closed before the flag is set; closing a socket also makes blocking reads or
        // writes on its streams in other threads fail.
        closeSockets();
        stopped = true;
    }

    public void run() {
        try {
            Trace.logInfo(strings[0], strings[1] + host + strings[2] + port);
            // Connecting blocks this thread, not the caller of start; an unknown host or a refused
            // connection ends in the catch blocks below.
            remoteSocket = new Socket(host, port);
            input = new DataInputStream(remoteSocket.getInputStream());
            output = new DataOutputStream(remoteSocket.getOutputStream());
            new IPv6ProxyForwardThread(this).start();
            new IPv6ProxyReturnThread(this).start();
        } catch (UnknownHostException e) {
            System.err.println(e);
            closeSockets();
        } catch (IOException e) {
            System.err.println(e);
            closeSockets();
        }
    }

    // close all connections
    static void closeClient(IPv6ProxyClient client) {
        // Lets code holding only a client reference close both sockets without reaching the
        // private closeSockets; unlike stopClient it leaves the stopped flag unchanged.
        client.closeSockets();
    }

    private static char[] prepare(String str) {
        char[] s02 = str.toCharArray();
        if (s02.length == 1) {
            s02[0] ^= 0x74;
        }

        return s02;
    }

    // undoes the XOR obfuscation of the string constants
    private static String decode(char[] s03) {
        for (int i = 0, k = s03.length; i < k; ++i) {
            switch (i % 5) {
            case 0:
                s03[i] ^= 0x46;
                break;
            case 1:
                s03[i] ^= 0x6E;
                break;
            case 2:
                s03[i] ^= 0x3B;
                break;
            case 3:
                s03[i] ^= 0x7E;
                break;
            default:
                s03[i] ^= 0x74;
            }
        }
        return new String(s03).intern();
    }
}
