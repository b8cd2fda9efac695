package com.valtarex.protocols.app;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Buffer tests and flow control shared by the two legs of a tunnel. The
 * buffers are kept flipped (ready to be drained); a closed leg's are null.
 */
class ProxyHelper
{
    private ProxyHelper()
    {
    }

    static boolean isFull(ByteBuffer buffer)
    {
        return buffer != null && buffer.position() == 0 && buffer.limit() == buffer.capacity();
    }

    static boolean isEmpty(ByteBuffer buffer)
    {
        return buffer == null || !buffer.hasRemaining();
    }

    /**
     * The read buffer, full before, has been drained: reading may go on.
     */
    static void onReadBufferDrained(ProxyConnection self, ProxyConnection peer)
    {
        self.updateReadInterest();
        if (peer != null) {
            peer.updateWriteInterest();
        }
    }

    /**
     * The write buffer, empty before, is full: the peer, which fills it, pauses
     * reading until it is drained.
     */
    static void onWriteBufferFilled(ProxyConnection self, ProxyConnection peer)
    {
        self.updateWriteInterest();
        if (peer != null) {
            peer.updateReadInterest();
        }
    }

    /**
     * Moves the bytes of a ready leg and lets the other leg pick them up.
     */
    static void transfer(SocketAttachment from, SocketAttachment to) throws IOException
    {
        from.handle();
        if (to != null) {
            to.updateWriteInterest();
            to.updateReadInterest();
        }
    }
}
