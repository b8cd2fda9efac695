/*
 * Opens a tunnel through a proxy service over one TCP connection. It then either hands that
 * connection to the caller as a socket, or passes traffic with ProxyHelper.transfer between it and
 * one locally accepted connection. The constructor connects and starts a selector thread running
 * run. openSocket or openServerSocket then sends an OPEN_TUNNEL_REQUEST and blocks in
 * sendOpenRequest until readReply, on the selector thread, publishes the reply in lastPacket and
 * notifies. Both sides meet on this object's monitor, while lock serializes open requests. Once a
 * reply with a zero status arrives, tunnelOpen switches run from reading replies to moving data
 * between the two attachments.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class ProxyClient implements Runnable {
    public static final int INITIAL_BUFFER_SIZE = 2048;
    public static final int MAX_BUFFER_SIZE = 262144;
    /**
     * Upper bound in milliseconds on each select, so the loop rechecks its stop condition at least
     * this often even without events.
     */
    public static final long SELECT_TIMEOUT = 60000L;
    /**
     * Packet being filled by readReply across reads; it is replaced by a fresh one each time a
     * complete, valid packet is published.
     */
    private ProxyPacket readPacket;
    /**
     * Most recent complete packet; it is read and written under this object's monitor and compared
     * by reference in sendOpenRequest to detect a new reply.
     */
    private ProxyPacket lastPacket;
    private SocketAttachment primaryAttachment;
    private SocketAttachment secondaryAttachment;
    private Thread thread;
    private ServerSocketChannel serverChannel;
    private SocketChannel socketChannel;
    private int lastStatusCode;
    /**
     * Chooses what readReply does on a successful reply: open a local listener, or hand over the
     * proxy connection.
     */
    private boolean listenMode;
    private boolean tunnelOpen;
    private Selector selector;
    private Object lock;
    private Object selectorLock;
    /**
     * Milliseconds from the constructor. It is used as the socket read timeout and as the reply
     * wait in sendOpenRequest, where zero or less waits without limit.
     */
    private int timeout;

    private static final String strings[] = { decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")) };

    public ProxyClient(String host, int port, int timeout) throws IOException {
        readPacket = new ProxyPacket();
        lastPacket = null;
        lastStatusCode = 0;
        listenMode = false;
        tunnelOpen = false;
        selector = null;
        lock = new Object();
        selectorLock = new Object();
        this.timeout = timeout;

        System.getProperty(strings[15]);
        SocketChannel channel;

        channel = SocketChannel.open();
        channel.socket().setTcpNoDelay(true);
        channel.socket().setKeepAlive(true);
        channel.configureBlocking(true);

        // Zero leaves the socket's default of no read timeout.
        if (timeout != 0)
            channel.socket().setSoTimeout(timeout);

        channel.connect(new InetSocketAddress(host, port));
        if (!channel.finishConnect())
            throw new IOException(strings[16]);

        selector = Selector.open();
        // Flipping freshly allocated buffers sets their limit to zero, so both start with no
        // readable bytes.
        primaryAttachment = new SocketAttachment(channel, selector, selectorLock,
                ByteBuffer.allocateDirect(INITIAL_BUFFER_SIZE).flip(),
                ByteBuffer.allocateDirect(INITIAL_BUFFER_SIZE).flip());
        thread = new Thread(this, strings[14] + host + "" + port + "");
        thread.start();
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    /**
     * Returns the local port of the listener readReply creates. It returns -1 when no listener
     * exists, for example when the reply carries a nonzero status.
     */
    public int openServerSocket(long timeout) throws IOException {
        listenMode = true;
        sendOpenRequest(timeout);
        if (serverChannel == null)
            return -1;

        return serverChannel.socket().getLocalPort();
    }

    public Socket openSocket(long timeout) throws IOException {
        listenMode = false;
        sendOpenRequest(timeout);
        if (socketChannel == null)
            return null;

        // socketChannel was taken over from the primary attachment in readReply and set to
        // blocking mode there.
        return new ChannelSocket(socketChannel);
    }

    private final void sendOpenRequest(long timeout) throws IOException {
        synchronized (lock) {
            // A second open after a successful one is refused; tunnelOpen never returns to false
            // in this class.
            if (tunnelOpen) {
                Trace.logError(strings[4], strings[2]);
                throw new IOException(strings[2]);
            }

            ProxyPacket requestPacket = new ProxyPacket(AppConstants.OPEN_TUNNEL_REQUEST);
            requestPacket.addField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID, new byte[] {});
            // The snapshot, write and wait all happen under this monitor, and readReply stores
            // lastPacket only under it. A reply therefore cannot be published between the snapshot
            // and the first wait and be missed.
            synchronized (this) {
                ProxyPacket lastPacketCheck = lastPacket;
                primaryAttachment.write(requestPacket.toByteArray());

                boolean waitingForReply = thread != null
                        && (lastPacket == lastPacketCheck || lastPacket.getCmd() != AppConstants.OPEN_TUNNEL_REPLY);

                // The deadline comes from the constructor timeout. For example, with 5000 ms, a
                // wake-up by an unrelated packet after 3000 ms leaves a 2000 ms wait.
                long deadline = System.currentTimeMillis() + this.timeout;
                while (waitingForReply) {
                    long left = deadline - System.currentTimeMillis();
                    if (this.timeout > 0 && left <= 0)
                        break;
                    try {
                        wait(this.timeout > 0 ? left : 0L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }

                    // Waiting also ends once thread is cleared, which stop and the end of run both
                    // do before notifying.
                    waitingForReply = thread != null
                            && (lastPacket == lastPacketCheck || lastPacket.getCmd() != AppConstants.OPEN_TUNNEL_REPLY);
                }

                // Reference comparison: unchanged means no packet arrived at all, whether because
                // of the deadline, an interrupt or the selector thread ending.
                if (lastPacket == lastPacketCheck) {
                    Trace.logError(strings[4],
                            strings[1] + thread + strings[0]);
                    throw new IOException(strings[3]);
                }

                byte field[] = lastPacket.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS);
                if (field.length < 2) // empty status: the server could not reach the target
                    throw new IOException(strings[3]);
                // Two bytes, big-endian: {0x01, 0x02} gives 258, and readReply treats {0, 0} as
                // success.
                lastStatusCode = ((field[0] & 0xff) << 8) + (field[1] & 0xff);
            }
        }
    }

    public void stop() {
        Trace.logInfo(strings[6], strings[5]);
        Thread tempThread = thread;
        // Clearing thread is what ends the run loop. The notify releases waiters in
        // sendOpenRequest, and wakeup cuts short a pending select so the loop sees the change.
        thread = null;
        synchronized (this) {
            notifyAll();
        }
        if (tempThread != null)
            tempThread.interrupt();
        if (selector != null)
            selector.wakeup();
    }

    public void run() {
        boolean lastSelectReturnedZero = false;

        try {
            while (thread == Thread.currentThread()) {
                synchronized (selectorLock) {
                    // lets a thread holding the lock finish its work with the selector first
                }
                long start = System.currentTimeMillis();
                int count = selector.select(SELECT_TIMEOUT);
                long end = System.currentTimeMillis();
                Iterator i = selector.selectedKeys().iterator();

                while (i.hasNext()) {
                    SelectionKey key = (SelectionKey) i.next();
                    i.remove();
                    Object attachment = key.attachment();
                    SelectableChannel channel = key.channel();
                    // A listener key means accept. Before the tunnel is open, any other ready key
                    // is a reply from the proxy; afterwards, data moves from whichever attachment
                    // is ready to the other.
                    if (channel instanceof ServerSocketChannel) {
                        // Only the first accepted connection is used: its key is cancelled and the
                        // listener closed right after.
                        SocketChannel socketChannel = ((ServerSocketChannel) channel).accept();
                        if (socketChannel != null) {
                            socketChannel.socket().setTcpNoDelay(true);
                            socketChannel.socket().setKeepAlive(true);
                            // The secondary shares the primary's two buffers instead of allocating
                            // its own, receiving the write buffer first.
                            secondaryAttachment = new SocketAttachment(socketChannel,
                                    selector,
                                    selectorLock,
                                    primaryAttachment.getWriteBuffer(),
                                    primaryAttachment.getReadBuffer());
                            key.cancel();
                            serverChannel.close();
                        }
                    } else

                    if (!tunnelOpen)
                        readReply();
                    else

                    if (attachment == primaryAttachment)
                        ProxyHelper.transfer(primaryAttachment, secondaryAttachment);
                    else

                    if (attachment == secondaryAttachment)
                        ProxyHelper.transfer(secondaryAttachment, primaryAttachment);
                }
                // two empty selects in a row that returned at once: rebuild the selector
                if (count == 0 && lastSelectReturnedZero && start + 10L > end) {
                    // A select limited to 60 seconds that returns zero keys within 10 ms points to
                    // a selector spinning without events. For example, start 1000 and end 1004
                    // pass the test since 1010 > 1004. Keys move to a fresh selector and the old
                    // one is closed.
                    Trace.logInfo(strings[13],
                            strings[11]);
                    Selector oldSelector = selector;
                    Selector newSelector = Selector.open();
                    Iterator keys = oldSelector.keys().iterator();
                    while (keys.hasNext()) {
                        SelectionKey key = (SelectionKey) keys.next();
                        Object attachment = key.attachment();
                        // Attachments re-register themselves; any other key, such as the
                        // listener's, is copied with its interest set and attachment.
                        if (attachment instanceof SocketAttachment) {
                            ((SocketAttachment) attachment).register(newSelector);
                        } else {
                            key.channel().register(newSelector, key.interestOps(), key.attachment());
                        }
                    }
                    oldSelector.close();
                    // Reset so that another rebuild needs two more fast empty selects.
                    lastSelectReturnedZero = false;
                    selector = newSelector;
                } else {
                    lastSelectReturnedZero = (count == 0);
                }
            }
        } catch (IOException ioe) {
            Trace.logError(strings[13], strings[12], ioe);
        } finally {
            Trace.logInfo(strings[13],
                    strings[10]);
            try {
                // Each close has its own try, so a failure does not skip the rest. A null
                // secondary attachment when no connection was accepted is one such failure.
                primaryAttachment.close();
            } catch (Exception exception) {
            }
            try {
                secondaryAttachment.close();
            } catch (Exception exception1) {
            }
            try {
                selector.close();
            } catch (Exception exception2) {
            }
            // Clearing thread and notifying lets a waiting sendOpenRequest give up now instead of
            // at its deadline.
            thread = null;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private void readReply() throws IOException {
        primaryAttachment.doWrite();
        // read may consume only part of a packet; readPacket keeps what it has until isComplete
        // reports the whole packet.
        readPacket.read(primaryAttachment.channel);
        if (readPacket.isComplete())
            if (readPacket.isValid()) {
                synchronized (this) {
                    // notifyAll wakes the waiter, but it cannot resume until this block ends.
                    // serverChannel or socketChannel below is therefore set before sendOpenRequest
                    // returns.
                    lastPacket = readPacket;
                    readPacket = new ProxyPacket();
                    notifyAll();
                    if (lastPacket.getCmd() == AppConstants.OPEN_TUNNEL_REPLY
                            && java.util.Arrays.equals(lastPacket.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS), new byte[] { 0, 0 })) {
                        // Only a status of exactly two zero bytes opens the tunnel; any other
                        // reply is published but leaves run reading replies.
                        tunnelOpen = true;
                        if (listenMode) {
                            serverChannel = ServerSocketChannel.open();
                            serverChannel.configureBlocking(false);
                            // Port 0 lets the system choose a free port. Registering for OP_ACCEPT
                            // with no attachment routes its readiness to the accept branch of run.
                            serverChannel.socket().bind(new InetSocketAddress(strings[9], 0));
                            serverChannel.register(selector, SelectionKey.OP_ACCEPT, null);
                        } else {
                            socketChannel = primaryAttachment.channel;
                            // The channel reference is moved out of the attachment before the
                            // attachment is closed, and the selector thread is then stopped,
                            // leaving the connection to the socket that openSocket returns.
                            primaryAttachment.channel = null;
                            primaryAttachment.close();
                            socketChannel.socket().setTcpNoDelay(false);
                            socketChannel.configureBlocking(true);
                            stop();
                        }
                    }
                }
            } else {
                // A complete but invalid packet ends the selector thread, and a waiting
                // sendOpenRequest then fails because no new packet arrived.
                Trace.logError(strings[8], strings[7]);
                stop();
            }
    }

    private static char[] prepare(String str) {
        char[] s02 = str.toCharArray();
        if (s02.length == 1) {
            s02[0] ^= 0x49;
        }

        return s02;
    }

    // undoes the XOR obfuscation of the string constants
    private static String decode(char[] s03) {
        for (int i = 0, k = s03.length; i < k; ++i) {
            switch (i % 5) {
            case 0:
                s03[i] ^= 0x66;
                break;
            case 1:
                s03[i] ^= 0x70;
                break;
            case 2:
                s03[i] ^= 0x59;
                break;
            case 3:
                s03[i] ^= 0x73;
                break;
            default:
                s03[i] ^= 0x49;
            }
        }
        return new String(s03).intern();
    }
}
