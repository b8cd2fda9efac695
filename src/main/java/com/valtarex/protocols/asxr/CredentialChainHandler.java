/*
 * Plugs into the Axis HTTP sender so that SOAP calls to a device connect through a TLS socket
 * factory built from that device's client key, certificate chain and trusted certificates. The
 * inherited sender carries out the rest of the exchange over the socket placed in the holder.
 */
package com.valtarex.protocols.asxr;

import com.valtarex.protocols.socket.SSLHelper;

import java.net.Socket;

import org.apache.axis.MessageContext;
import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.transport.http.HTTPSender;
import org.apache.axis.transport.http.SocketHolder;

/**
 * Axis transport that sends the SOAP request over a TLS socket made from a device's credentials.
 */
public class CredentialChainHandler extends HTTPSender {
    private final AsxrCredentials credentials;

    public CredentialChainHandler(AsxrCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    protected void getSocket(SocketHolder sockHolder, MessageContext msgContext, String protocol, String host,
        int port, int timeout, StringBuffer otherHeaders, BooleanHolder useFullURL) throws Exception {
        Socket socket = SSLHelper.getSSLSocketFactory(credentials.getClientKey(),
            credentials.getClientCertificateChain(), credentials.getTrustedCertificates()).createSocket(host, port);
        // A timeout of zero or less leaves the socket's default read timeout as it is.
        if (timeout > 0) {
            socket.setSoTimeout(timeout);
        }
        sockHolder.setSocket(socket);
    }
}
