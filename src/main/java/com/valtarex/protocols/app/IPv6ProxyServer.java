/*
 * Opens a one-shot local listener that hands its single incoming connection to an IPv6ProxyClient
 * aimed at a fixed host and port. The constructor starts a background thread running run. run
 * picks the first free port at or above the requested one, listens there with the accept timeout,
 * and then signals getPort. getPort blocks callers until the listening port, or -1 on setup
 * failure, is known. After one accept the listener is not accepted on again; stop closes it, stops
 * any client and interrupts the thread.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class IPv6ProxyServer implements Runnable {
    String host = "";
    int port = 0;
    int listenPort = 0;
    /**
     * Passed to setSoTimeout on the listener, where zero means accept waits without limit. An
     * expired timeout ends in the inner catch with listenPort set to -1.
     */
    int acceptTimeout = 0;
    ServerSocket serverSocket = null;
    IPv6ProxyClient client = null;
    private Thread thread = null;
    /**
     * Guarded by this object's monitor and set once setup either succeeds or fails, so getPort
     * returns once run has reached either point.
     */
    private boolean portReady = false;

    private static final String strings[] = { decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")) };

    public IPv6ProxyServer(String host, int port, int acceptTimeout) {
        Trace.logInfo(strings[4], strings[5] + host + strings[7]
                + port + strings[6] + acceptTimeout);
        this.host = host;
        this.port = port;
        this.acceptTimeout = acceptTimeout;
        thread = new Thread(this, strings[8] + port);
        thread.start();
    }

    public void run() {
        Socket socket = null;

        try {
            listenPort = findFreePort(port);
            Trace.logInfo(strings[13], strings[9] + listenPort);
            serverSocket = new ServerSocket(listenPort);
            serverSocket.setSoTimeout(acceptTimeout);

            // Signalled before accept so getPort can return the port while accept is still waiting
            // for a connection.
            synchronized (this) {
                portReady = true;
                notifyAll();
            }

            try {
                socket = serverSocket.accept();
                Trace.logInfo(strings[13], strings[11]
                        + socket.getInetAddress().getHostAddress() + strings[14] + port);
                // The client is aimed at the original port, not at the listening port found above.
                client = new IPv6ProxyClient(host, socket, port);
                client.start();
            } catch (java.io.IOException e) {
                Trace.logError(strings[13], strings[12], e);
                // This runs after portReady was already set, so a getPort caller may already have
                // received the listening port; only later callers see -1.
                listenPort = -1;
                if (socket != null)
                    socket.close();
            }
        } catch (Exception e) {
            Trace.logError(strings[13], strings[10], e);
            listenPort = -1;
            e.printStackTrace();
            synchronized (this) {
                portReady = true;
                notifyAll();
            }
        }
    }

    public boolean isRunning() {
        // Reports true until stop clears the field, even after run has finished.
        return (thread != null);
    }

    public int getPort() {
        synchronized (this) {
            try {
                while (!portReady)
                    wait();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                // Restores the interrupt flag; getPort then returns whatever listenPort holds at
                // that moment.
                Thread.currentThread().interrupt();
            }
        }

        Trace.logInfo(strings[2], strings[3] + listenPort);

        return listenPort;
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                // Closing the listener makes a pending accept throw, which ends run through its
                // inner catch.
                serverSocket.close();
            }
        } catch (IOException ioe) {
            Trace.logError(strings[1], strings[0], ioe);
            ioe.printStackTrace();
        }

        if (client != null)
            client.stopClient();

        Thread temp = thread;
        // The field is cleared before the interrupt so isRunning reports false at once.
        thread = null;
        if (temp != null)
            temp.interrupt();
    }

    /**
     * Probes ports upward by opening and closing a ServerSocket on each. For example, with 5000
     * busy and 5001 free it returns 5001. The probe socket is closed before run binds the returned
     * port.
     */
    private int findFreePort(int port) {

        while (true) {
            try {
                new ServerSocket(port).close();
                //
                // If this call succeeds, then the port number that the
                // ServerSocket was created on is free; otherwise, it's busy
                // with some other service.
                //
                return port;
            } catch (IOException e) {
                // port busy
            }
            ++port;
        }
    }

    private static char[] prepare(String str) {
        char[] s02 = str.toCharArray();
        if (s02.length == 1) {
            s02[0] ^= 0x3F;
        }

        return s02;
    }

    // undoes the XOR obfuscation of the string constants
    private static String decode(char[] s03) {
        for (int i = 0, k = s03.length; i < k; ++i) {
            switch (i % 5) {
            case 0:
                s03[i] ^= 0x67;
                break;
            case 1:
                s03[i] ^= 0x24;
                break;
            case 2:
                s03[i] ^= 0x36;
                break;
            case 3:
                s03[i] ^= 0x21;
                break;
            default:
                s03[i] ^= 0x3F;
            }
        }
        return new String(s03).intern();
    }
}
