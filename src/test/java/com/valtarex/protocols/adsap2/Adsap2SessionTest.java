/*
 * Runs two Adsap2Session objects across a real TLS connection on loopback. One PKCS12 store, built
 * in memory, holds a self-signed certificate both as the key entry and as a trusted entry, so a
 * single SSLContext serves both ends. The accepting side runs on a CompletableFuture thread: it
 * starts its session and serves one request with the default handler. The connecting side sends a
 * clear-certificates request and must get an IOException, while the accepting side must yield an
 * ExceptionRequestFailed within 20 seconds.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class Adsap2SessionTest
{
    // A request sent through one session reaches the peer's session over TLS on loopback,
    // which rejects the frame at the blank magic and closes; the requester then reads end of stream
    @Test
    void peerSessionRejectsTheRequestFrame() throws Exception
    {
        KeyPair pair = PKIHelper.getKeyPair();
        X509Certificate cert = PKIHelper.generateCertificate("CN=localhost", pair);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set, and loading from null creates an
        // empty one.
        store.load(null, null);
        store.setKeyEntry("key", pair.getPrivate(), "pw".toCharArray(), new X509Certificate[] { cert });
        store.setCertificateEntry("trusted", cert);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "pw".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port. The client connects before accept runs, so the connection
        // waits in the backlog of 1.
        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback);
            SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(loopback, listener.getLocalPort()))
        {
            // The task returns its exception rather than throwing it, so the test can check its
            // type; null means the request was served without error.
            CompletableFuture<Exception> served = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket accepted = (SSLSocket) listener.accept())
                {
                    Adsap2Session server = new Adsap2Session(accepted);
                    server.startSession();
                    server.processRequest(new AbstractAdsap2RequestHandler() {});
                    return null;
                }
                catch (Exception e)
                {
                    return e;
                }
            });
            Adsap2Session session = new Adsap2Session(client);
            session.startSession();
            assertThrows(IOException.class,
                () -> session.performRequest(Adsap2ClearCertificatesRequest.createClearCertificatesRequest()));
            // The timeout makes a hung server fail the test with TimeoutException instead of
            // blocking forever.
            assertInstanceOf(ExceptionRequestFailed.class, served.get(20, TimeUnit.SECONDS));
        }
    }
}
