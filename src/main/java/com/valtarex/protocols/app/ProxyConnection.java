/*
 * Relays TCP traffic between a client connection and an outbound connection to a target host. A
 * client-side instance reads an open-tunnel request that carries a session id. It removes the
 * matching session from the server's session map and starts a connect to that session's host and
 * port through a second instance. The second instance shares the first one's two buffers
 * crosswise. Once the connect finishes, a status reply goes back to the client, and both sides
 * move bytes through SocketAttachment.handle. Closing either side closes its peer, and clients
 * that never open a tunnel are closed by checkForTimeOut.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class ProxyConnection extends SocketAttachment
{
    final ProxyServer server;

    /**
     * Stays true for the client side; the outbound side starts false until completeConnect
     * succeeds.
     */
    private boolean connected = true;

    /**
     * The other end of the tunnel; null before a tunnel is opened and after a failed connect or a
     * close.
     */
    private ProxyConnection peer;

    /**
     * Milliseconds; set at construction and whenever a complete packet arrives, and compared by
     * checkForTimeOut.
     */
    private long lastActivity = System.currentTimeMillis();

    /**
     * Non-null while in the handshake phase; null means the tunnel is up and handle relays raw
     * bytes instead.
     */
    private ProxyPacket pendingPacket;

    public ProxyConnection(ProxyServer server, SocketChannel channel) throws IOException
    {
        // Each buffer is flipped right after allocation so it starts with position 0 and limit 0,
        // that is, with nothing to read.
        super(channel, ProxyServer.getSelector(server), ProxyServer.getLock(server), ByteBuffer.allocateDirect(ProxyServer.INITIAL_BUFFER_SIZE).flip(), ByteBuffer.allocateDirect(ProxyServer.INITIAL_BUFFER_SIZE).flip());

        this.server = server;
        // Keeps this connection under the open-tunnel timeout until a session is found and it is
        // removed again in handle.
        ProxyServer.getTimedConnections(server).add(this);
        this.pendingPacket = new ProxyPacket();
        // Runs a first handshake pass at once rather than waiting for the selector.
        handle();
    }

    public ProxyConnection(ProxyServer server, SocketChannel channel, ProxyConnection peer) throws IOException
    {
        // The peer's write buffer and read buffer go into the opposite slots, so the two
        // connections share one pair of buffers and what one side fills the other drains.
        super(channel, ProxyServer.getSelector(server), ProxyServer.getLock(server), peer.getWriteBuffer(), peer.getReadBuffer());
        this.server = server;
        this.connected = false;
        this.peer = peer;
        // Back-link so that closing either side also reaches this one.
        this.peer.peer = this;
    }

    /**
     * Applies only while no peer exists. Example: with a timeout of 30000 ms, lastActivity 1000
     * and now 31001, 31001 - 30000 = 1001 > 1000, so the connection is closed and true is
     * returned.
     */
    public boolean checkForTimeOut(long now)
    {
        boolean timedOut = false;

        if (this.peer == null && now - ProxyServer.OPEN_TUNNEL_TIMEOUT > this.lastActivity)
        {
            Trace.logError(strings[8], strings[7] + this.toString());
            close();
            timedOut = true;
        }

        return timedOut;
    }

    /**
     * Also used as the value stored in the server's connections map.
     */
    public String toString()
    {
        if (this.peer == null)
        {
            return this.channel.socket().getRemoteSocketAddress() + strings[1];
        }
        return this.channel.socket().getRemoteSocketAddress() + strings[0] + this.peer.channel.socket().getRemoteSocketAddress();
    }

    /**
     * On success, connect interest is dropped, the client gets status {0, 0}, and this side is
     * recorded and marked connected. On failure, the client gets an empty status field and its
     * pendingPacket is reset so it can send another open-tunnel request. Both sides are then
     * unlinked, and only this side is closed.
     */
    private void completeConnect()
    {
        ProxyPacket loginReply = new ProxyPacket(AppConstants.OPEN_TUNNEL_REPLY);

        try
        {
            if (!this.channel.finishConnect())
            {
                // A connect that has not finished is treated the same as a failed one.
                throw new IOException();
            }

            // Stops the selector from reporting connect readiness again.
            key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
            loginReply.addField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS, new byte[] { 0, 0 });
            this.peer.write(loginReply.toByteArray());
            synchronized (ProxyServer.getConnections(server))
            {
                ProxyServer.getConnections(server).put(this, this.toString());
            }

            this.connected = true;
        }
        catch (IOException e)
        {
            loginReply.addField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS, new byte[] {});
            try
            {
                this.peer.write(loginReply.toByteArray());
            }
            catch (Exception e1)
            {
            }
            // Unlinking before close() keeps the close from cascading to the client.
            this.peer.pendingPacket = new ProxyPacket();
            this.peer.peer = null;
            this.peer = null;
            close();
        }
    }

    /**
     * Clears its own peer reference before closing the peer. The peer's close then calls back into
     * this method once, and that call stops because this.peer is already null.
     */
    public void close()
    {
        try
        {
            synchronized (ProxyServer.getConnections(server))
            {
                ProxyServer.getConnections(server).remove(this);
            }
        }
        catch (Exception e)
        {
            // ignored
        }

        super.close();
        ProxyConnection p = this.peer;
        this.peer = null;

        if (p != null)
        {
            p.close();
        }
    }

    void remoteClose()
    {
        close();
    }

    public void handle() throws IOException
    {
        // The outbound side finishes its connect first when the selector reports it.
        if (!this.connected && (key.readyOps() & SelectionKey.OP_CONNECT) != 0)
        {
            completeConnect();
        }

        try
        {
            if (this.pendingPacket != null)
            {
                // Flushes any queued reply before reading more of the packet.
                doWrite();
                this.pendingPacket.read(this.channel);

                // A partial packet stays pending across calls until it is complete.
                if (this.pendingPacket.isComplete())
                {
                    this.lastActivity = System.currentTimeMillis();

                    if (this.pendingPacket.isValid())
                    {
                        if (this.pendingPacket.getCmd() == AppConstants.OPEN_TUNNEL_REQUEST)
                        {
                            byte[] sid = this.pendingPacket.getField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID);
                            // The bytes are read as a signed big-endian number and truncated to 64
                            // bits; for example {0x01, 0x00} gives 256.
                            Long id = new Long(new BigInteger(sid).longValue());
                            ProxyServer.Session session = null;
                            SocketChannel socket;

                            synchronized (ProxyServer.getSessionMap(this.server))
                            {
                                // Removing under the map's lock means each session id can open at
                                // most one tunnel; an expired session is consumed and rejected.
                                session = (ProxyServer.Session) ProxyServer.getSessionMap(this.server).remove(id);

                                if (session != null)
                                {
                                    if (session.isExpired())
                                    {
                                        session = null;
                                    }
                                }
                            }

                            // Unknown or expired session: the reply carries status {1, 1}, and a
                            // fresh packet lets the client try again.
                            if (session == null)
                            {
                                ProxyPacket p = new ProxyPacket(AppConstants.OPEN_TUNNEL_REPLY);
                                p.addField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS, new byte[] { 1, 1 });
                                write(p.toByteArray());
                                this.pendingPacket = new ProxyPacket();
                            }
                            else
                            {
                                // Once a session is found, the open-tunnel timeout no longer
                                // applies.
                                ProxyServer.getTimedConnections(this.server).remove(this);
                                // Setting this to null switches later handle calls to relay mode.
                                this.pendingPacket = null;
                                socket = SocketChannel.open();
                                socket.socket().setTcpNoDelay(true);
                                socket.socket().setKeepAlive(true);
                                this.peer = new ProxyConnection(this.server, socket, this);
                                // Because the peer's connected flag is false, this interest makes
                                // the selector drive the peer's handle into completeConnect.
                                this.peer.key.interestOps(this.peer.key.interestOps() | SelectionKey.OP_CONNECT);

                                try
                                {
                                    socket.connect(new InetSocketAddress(ProxyServer.Session.getHost(session), ProxyServer.Session.getPort(session)));
                                }
                                catch (Exception e)
                                {
                                    Trace.logError(strings[3], strings[2], e);
                                    // Cleared first so that the peer's close does not also close
                                    // this client.
                                    this.peer.peer = null;
                                    this.peer.close();
                                    ProxyPacket p = new ProxyPacket(AppConstants.OPEN_TUNNEL_REPLY);
                                    p.addField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS, new byte[] {});
                                    write(p.toByteArray());
                                    this.pendingPacket = new ProxyPacket();
                                    this.peer = null;
                                }
                            }
                        }
                        else
                        {
                            // Not a login command
                            Trace.logError(strings[3], strings[4]);
                            close();
                        }
                    }
                    else
                    {
                        // Invalid ProxyPacket
                        Trace.logError(strings[3], strings[5]);
                        close();
                    }
                }
            }
            else
            {
                // Buffer states are captured before the relay pass so that full-to-empty and
                // empty-to-full transitions can be detected afterwards.
                boolean readBufferWasFull = ProxyHelper.isFull(this.getReadBuffer());
                boolean writeBufferWasEmpty = ProxyHelper.isEmpty(this.getWriteBuffer());

                super.handle();

                if (readBufferWasFull && ProxyHelper.isEmpty(this.getReadBuffer()))
                {
                    ProxyHelper.onReadBufferDrained(this, this.peer);
                }
                if (writeBufferWasEmpty && ProxyHelper.isFull(this.getWriteBuffer()))
                {
                    ProxyHelper.onWriteBufferFilled(this, this.peer);
                }

                // The shared buffers may have changed, so the peer's read and write interest is
                // recomputed.
                if (this.peer != null)
                {
                    this.peer.updateWriteInterest();
                    this.peer.updateReadInterest();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, in the handshake or the relay, closes this side and, through close, its
            // peer.
            Trace.logError(strings[3], strings[6], e);
            close();
        }
    }

    /**
     * Only a one-character input is changed, by a fixed mask; longer input is returned as is.
     */
    private static char[] decodeChars(String in)
    {
        char[] cs = in.toCharArray();
        if (cs.length == 1)
        {
            cs[0] = (char) (cs[0] ^ 9);
        }
        return cs;
    }

    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String decodeString(char[] in)
    {
        char[] cs = in;
        int l = cs.length;
        for (int i = 0; l > i; i++)
        {
            cs[i] = (char) (cs[i] ^ (
                    (i % 5 == 0) ? 71
                            : (i % 5 == 1) ? 13
                                    : (i % 5 == 2) ? 52
                                            : (i % 5 == 3) ? 9
                                                    : (i % 5 == 4) ? 9
                                                            : 9));
        }

        String s = new String(cs);
        return s.intern();
    }

    /**
     * Log texts used by toString, checkForTimeOut and handle, indexed 0 to 8.
     */
    private static final String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")) };
}
