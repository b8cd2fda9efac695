/*
 * Runs a single selector thread that accepts TCP connections on a port, wraps each one in a
 * ProxyConnection, and dispatches each ready key to its attachment's handle(). After each select
 * it also replaces a selector that keeps returning at once, checks the timeouts of entries in
 * timedConnections and drops expired sessions. Other threads create sessions through
 * createSession, and each session maps a random id to a target host and port, with one local and
 * one remote connection slot. Package code reaches the selector, lock and collections through
 * static accessors, and lock lets other threads change interest ops between selects. Stopping
 * clears thread, which ends the loop, and the loop's cleanup then closes the channels.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ProxyServer implements Runnable
{
    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
     */
    public static final long SESSION_TIMEOUT = 1000 * 60 * 60;
    public static final long OPEN_TUNNEL_TIMEOUT;
    public static final long SELECT_TIMEOUT = 1000 * 10;
    public static final int INITIAL_BUFFER_SIZE = 2 * 1024;
    public static final int MAX_BUFFER_SIZE = 256 * 1024;

    static {
        // Read from a system property at class load, defaulting to 5000 ms; a value that is not a
        // number makes class initialization fail with NumberFormatException.
        OPEN_TUNNEL_TIMEOUT = Long.parseLong(System.getProperty(
            decodeString(decodeChars("")),
            Long.toString(1000 * 5)));
    }

    private SecureRandom random;
    private int port;
    /**
     * Non-null while running; the loop compares it with the current thread to decide whether to
     * keep going.
     */
    private Thread thread;
    /**
     * Maps a Long session id to its Session and is guarded by synchronizing on the map itself.
     */
    private HashMap sessions = new HashMap();
    private HashMap connections = new HashMap();
    private HashSet timedConnections = new HashSet();
    private Selector selector = null;
    /**
     * Other threads hold this while they wake the selector and change interest ops, and run()
     * passes through it before each select.
     */
    private Object lock = new Object();

    public ProxyServer(int port)
    {
        this.port = port;
        // The thread starts inside the constructor, so run() may begin before the caller has the
        // object.
        thread = new Thread(this, strings[12]);
        thread.start();
    }

    public boolean isRunning()
    {
        return thread != null;
    }

    public void stop()
    {
        // Copying the field to a local keeps the null check and the interrupt on the same value
        // even if another thread clears the field meanwhile.
        Thread tmp = thread;
        thread = null;
        if (tmp != null) {
            // The interrupt wakes a blocked select, after which the loop sees that thread no
            // longer matches and exits.
            tmp.interrupt();
        }
    }

    public Iterator getActiveConnections()
    {
        synchronized (connections) {
            // Returns a snapshot copied under the map's lock, so later changes do not affect the
            // caller's iteration.
            return new java.util.ArrayList(connections.values()).iterator();
        }
    }

    public Iterator getSessions()
    {
        synchronized (sessions) {
            return new java.util.ArrayList(sessions.values()).iterator();
        }
    }

    @Override
    public void run()
    {
        Trace.logInfo(strings[1], strings[2]);
        ServerSocketChannel ssc = null;
        // Starts at 1 so a single empty return at startup cannot trigger the selector rebuild
        // below.
        int lastSelect = 1;
        try {
            Trace.logInfo(strings[1], strings[0]);
            selector = Selector.open();
            ssc = ServerSocketChannel.open();
            ssc.configureBlocking(false);
            ssc.register(selector, SelectionKey.OP_ACCEPT, null);
            ssc.socket().bind(new InetSocketAddress(port));
            Trace.logInfo(strings[1], strings[8]);
            for (;;) {
                if (thread != Thread.currentThread()) {
                    break;
                }
                // Blocks while SocketAttachment.write holds the lock, so its wakeup and interest
                // change finish before select blocks again.
                synchronized (lock) {
                    // pause the thread until op changes complete
                }
                long start = System.currentTimeMillis();
                // Waits at most SELECT_TIMEOUT, 10 s, so the timeout and expiry checks below run
                // at least that often even without traffic.
                int selected = selector.select(SELECT_TIMEOUT);
                long end = System.currentTimeMillis();
                Iterator iter = selector.selectedKeys().iterator();
                while (iter.hasNext()) {
                    SelectionKey key = (SelectionKey) iter.next();
                    // The selector never clears its selected set, so without this removal the key
                    // would be handled again after the next select.
                    iter.remove();
                    Object attachment = null;
                    try {
                        SelectableChannel channel = key.channel();
                        attachment = key.attachment();
                        if (channel == ssc) {
                            Trace.logInfo(strings[1], strings[4]);
                            SocketChannel sc =
                                ((ServerSocketChannel) channel).accept();
                            // A non-blocking accept returns null when no connection is pending.
                            if (sc != null) {
                                Trace.logInfo(strings[1], strings[7]);
                                sc.socket().setTcpNoDelay(true);
                                sc.socket().setKeepAlive(true);
                                new com.valtarex.protocols.app.
                                    ProxyConnection(this, sc);
                            }
                        } else if (attachment != null) {
                            ((com.valtarex.protocols.app.
                                ProxyConnection) attachment)
                                .handle();
                        } else {
                            // A key with no attachment, such as one whose SocketAttachment was
                            // closed and detached, is cancelled here.
                            try {
                                key.cancel();
                            } catch (Exception t) {
                            }
                        }
                    } catch (Exception t) {
                        if ((attachment == null) ||
                            !(attachment instanceof com.valtarex.protocols.app.
                            ProxyConnection)) {
                            // a failed accept ends no other connection: log it;
                            // the next select offers the connection again
                            Trace.logError(strings[1], strings[3], t);
                            continue;
                        }
                        ((com.valtarex.protocols.app.
                            ProxyConnection) attachment)
                            .close();
                    }
                }
                // the selector returned at once twice without any ready keys:
                // move all registrations to a fresh selector
                if ((selected == 0) && (lastSelect == 0) &&
                    ((start + 10) > end)) {
                    // Reached, for example, when start is 1000 and end is 1005 (1010 > 1005) on
                    // the second empty return in a row.
                    Trace.logInfo(strings[1], strings[5]);
                    Selector newSelector = Selector.open();
                    iter = selector.keys().iterator();
                    while (iter.hasNext()) {
                        SelectionKey key = (SelectionKey) iter.next();
                        Object attachment = key.attachment();

                        // A SocketAttachment re-registers itself so its own key field and interest
                        // ops follow the move; any other key is copied with its interest ops and
                        // attachment.
                        if (attachment instanceof SocketAttachment) {
                            ((SocketAttachment) attachment)
                                .register(newSelector);
                        } else {
                            key.channel().register(newSelector, key.interestOps(),
                                key.attachment());
                        }
                    }
                    // The old selector is closed only after every channel has a key on the new
                    // one.
                    selector.close();
                    selector = newSelector;
                    // Counts as a non-empty select, so the very next empty return cannot set off
                    // another rebuild.
                    selected = 1;
                }
                lastSelect = selected;
                long now = System.currentTimeMillis();
                iter = timedConnections.iterator();
                while (iter.hasNext()) {
                    com.valtarex.protocols.app.ProxyConnection conn =
                        (com.valtarex.protocols.app.ProxyConnection)
                            iter.next();
                    // A connection whose checkForTimeOut returns true leaves the timed set.
                    if (conn.checkForTimeOut(now)) {
                        iter.remove();
                    }
                }
                synchronized (sessions) {
                    iter = sessions.values().iterator();
                    while (iter.hasNext()) {
                        com.valtarex.protocols.app.ProxyServer.Session s2 =
                            (com.valtarex.protocols.app.ProxyServer.Session)
                                iter.next();
                        // isExpired also refreshes the deadline of any session that still holds a
                        // local connection.
                        if (s2.isExpired()) {
                            iter.remove();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure on the selector or the server socket ends the server, and the finally
            // block cleans up.
            Trace.logInfo(strings[1], strings[3]);
            return;
        } finally {
            Trace.logInfo(strings[1], strings[6]);
            // Clears thread so isRunning reports false however the loop ended.
            stop();
            try {
                // ssc is still null if opening failed, and this catch swallows that along with any
                // close error.
                ssc.close();
            } catch (Exception t) {
            }
            try {
                selector.close();
            } catch (Exception t) {
            }
            // Iterates over a copy of the keys, so close() may change the connections map without
            // disturbing this loop.
            Iterator iter = new java.util.ArrayList(connections.keySet()).iterator();
            while (iter.hasNext()) {
                com.valtarex.protocols.app.ProxyConnection conn =
                    (com.valtarex.protocols.app.ProxyConnection) iter.next();
                conn.close();
            }
        }
    }

    public long createSession(String natAddress, int natPort)
    {
        synchronized (sessions) {
            // The generator is created on first use, under the sessions lock. If the algorithm is
            // unavailable, the error is logged and rethrown unchecked.
            if (random == null) {
                try {
                    random = SecureRandom.getInstance(strings[9]);
                } catch (NoSuchAlgorithmException e) {
                    Trace.logError(strings[11], strings[10], e);
                    throw new RuntimeException(e);
                }
            }
            Long sessionId = new Long(random.nextLong());
            // Draws again until the id differs from every live session id, so ids are unique among
            // current sessions.
            while (sessions.containsKey(sessionId)) {
                sessionId = new Long(random.nextLong());
            }
            sessions.put(sessionId, new Session(sessionId.longValue(),
                natAddress, natPort));
            return sessionId.longValue();
        }
    }

    /**
     * One proxied session: the target host and port given at creation, at most one local and one
     * remote connection, and an expiry deadline.
     */
    class Session
    {
        private long sessionId;
        private String host;
        private int port;
        private ProxyConnection localConn;
        private ProxyConnection remoteConn;
        private long expires;

        public Session(long sessionId, String natAddress, int natPort)
        {
            this.sessionId = sessionId;
            this.host = natAddress;
            this.port = natPort;
            expires = System.currentTimeMillis() + SESSION_TIMEOUT;
        }

        /**
         * Binds the first connection offered for each side and from then on accepts only that one;
         * for example, local A returns true and is bound, then local B returns false while A stays
         * bound.
         */
        public boolean hasConnection(ProxyConnection conn, boolean remote)
        {
            if (remote) {
                if (remoteConn == null) {
                    remoteConn = conn;
                } else if (remoteConn != conn) {
                    return false;
                }
            } else {
                if (localConn == null) {
                    localConn = conn;
                } else if (this.localConn != conn) {
                    return false;
                }
            }
            return true;
        }

        public boolean removeConnection(ProxyConnection conn)
        {
            // The local slot is checked first; the result is false when conn is in neither slot.
            if (localConn == conn) {
                localConn = null;
                return true;
            }
            if (remoteConn == conn) {
                remoteConn = null;
                return true;
            }
            return false;
        }

        /**
         * A session with a local connection never expires and has its deadline pushed to now plus
         * one hour. Once the local slot is empty it expires one hour after the last refresh,
         * whatever the remote slot holds.
         */
        public boolean isExpired()
        {
            if (localConn != null) {
                expires = System.currentTimeMillis() + SESSION_TIMEOUT;
                return false;
            }
            return System.currentTimeMillis() > expires;
        }

        public void remoteClose()
        {
            // Passes the close on to each bound connection.
            if (localConn != null) {
                localConn.remoteClose();
            }
            if (remoteConn != null) {
                remoteConn.remoteClose();
            }
        }

        static String getHost(Session session) {
            return session.host;
        }

        static int getPort(Session session) {
            return session.port;
        }
    }

    /**
     * Package access to private server state; code touching sessions synchronizes on that map, as
     * run() and createSession do.
     */
    static Selector getSelector(ProxyServer proxyServer) {
        return proxyServer.selector;
    }

    static Object getLock(ProxyServer proxyServer) {
        return proxyServer.lock;
    }

    static HashSet getTimedConnections(ProxyServer proxyServer) {
        return proxyServer.timedConnections;
    }

    static HashMap getConnections(ProxyServer proxyServer) {
        return proxyServer.connections;
    }

    static HashMap getSessionMap(ProxyServer proxyServer) {
        return proxyServer.sessions;
    }

    /**
     * XORs each character in place with one of five keys, picked by index modulo 5, and returns
     * the interned result.
     */
    private static String decodeString(char p[]) {
         int i = 0;
         for (int n = (p = p).length; n > i; ++i) {
              switch (i % 5) {
                   case 0:  p[i] ^=  (char) 9;  break;
                   case 1:  p[i] ^=  (char) 15;  break;
                   case 2:  p[i] ^=  (char) 125;  break;
                   case 3:  p[i] ^=  (char) 18;  break;
                   default:  p[i] ^=  (char) 116;  break;
              }
         }
         return new String(p).intern();
    }

    private static char[] decodeChars(String s) {
        char sArr[] = s.toCharArray();
        if (sArr.length == 1) {
            sArr[0] ^= 0x74;
        }
        return sArr;
    }

    /**
     * Log texts, the thread name and the random-number algorithm name, built at class load and
     * used by index.
     */
    private static final String[] strings = new String[] {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")) };

}
