package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Handler an embedding application gives to an {@link Adsap2Server}: it names the client certificates
 * trusted for a peer, answers each request and is told when the server stops.
 */
public interface InterfaceAdsap2RequestHandler
{
    /**
     * @param peerAddress IP address text of the connecting client
     * @return the client certificates trusted for that peer
     */
    X509Certificate[] getCertificates(String peerAddress);

    /**
     * @param peerAddress IP address text of the client
     * @param request the request received
     * @return the reply to send
     */
    Adsap2Message handleRequest(String peerAddress, Adsap2Message request)
        throws ExceptionRequestFailed, ExceptionNotSupported;

    /** Called once the server's listening loop has ended. */
    void serverStopped();
}
