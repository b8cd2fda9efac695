package com.valtarex.protocols.socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Records that the handshake of the socket it is added to has completed. The
 * SSL implementation may call it on its own thread.
 */
class SSLHandshakeCompletedListener implements HandshakeCompletedListener
{
    private volatile boolean handshakeCompleted = false;

    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        handshakeCompleted = true;
    }

    boolean isHandshakeCompleted()
    {
        return handshakeCompleted;
    }
}
