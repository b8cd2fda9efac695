/*
 * Tests SSLHelper's TLS socket factories using self-signed EC certificates made with Bouncy
 * Castle. In the main test a listener that requires client certificates serves three connections
 * in turn from an acceptor thread: it runs the handshake and writes the byte 42. The clients use
 * the caller-supplied suite and socket factory. The first wraps an already connected plain socket,
 * the second pins a foreign certificate and must fail, and the third passes a timeout of 0. The
 * other test expects each other factory to throw.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class SSLHelperTest
{
    /**
     * This is a TLS 1.3 suite. The session must report it, which shows the caller's suite list was
     * applied.
     */
    private static final String SUITE = "TLS_AES_128_GCM_SHA256";

    /**
     * Returns {PrivateKey, X509Certificate[] of one}. The certificate is self-signed: subject and
     * issuer are both CN=localhost, and it is signed with its own private key. It is valid from a
     * minute ago to an hour ahead, so small clock differences do not matter.
     */
    private static Object[] keyAndCertificate() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 3600000), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        // The private key sits at index 0 and the chain at index 1; context() casts them in that
        // order.
        return new Object[] { pair.getPrivate(), new X509Certificate[] { certificate } };
    }

    // the managers as SSLHelper joins them into a context (createSSLContext)
    private static SSLContext context(Object[] own, X509Certificate[] trusted) throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // Each side trusts only the certificates it is given. A client that is given serverChain
        // accepts the server, and one given any other leaf refuses it. The null argument selects
        // the default SecureRandom.
        context.init(new KeyManager[] { new CertificateKeyManager((PrivateKey) own[0], (X509Certificate[]) own[1]) },
            new TrustManager[] { new CertificateTrustManager(trusted) }, null);
        return context;
    }

    // The server requires the client's certificate; the client pins the server's leaf
    @Test
    void createsHandshakenSocketWithCallersSuitesAndFactory() throws Exception
    {
        Object[] server = keyAndCertificate();
        Object[] client = keyAndCertificate();
        X509Certificate[] serverChain = (X509Certificate[]) server[1];
        try (SSLServerSocket listener = (SSLServerSocket) context(server, (X509Certificate[]) client[1]).getServerSocketFactory()
            .createServerSocket(0, 2, InetAddress.getLoopbackAddress()))
        {
            // Requiring client authentication makes the handshake check the client's key manager
            // as well.
            listener.setNeedClientAuth(true);
            Thread acceptor = new Thread(() -> {
                // The three passes match the three connections below, and each accept() waits for
                // the next client. The IOException from the refused handshake is swallowed so that
                // the loop still serves the third client.
                for (int i = 0; i < 3; i++)
                {
                    try (SSLSocket accepted = (SSLSocket) listener.accept())
                    {
                        // The handshake runs before the write, so a failed handshake lands in the
                        // catch and nothing is sent.
                        accepted.startHandshake();
                        accepted.getOutputStream().write(42);
                    }
                    catch (IOException e)
                    {
                        // the second client refuses the server
                    }
                }
            });
            acceptor.start();

            // The plain socket is connected first, and createSSLSocket layers TLS over it with the
            // given suites and factory.
            try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                SSLSocket socket = SSLHelper.createSSLSocket(plain, "127.0.0.1", listener.getLocalPort(), 5000,
                    new String[] { SUITE }, context(client, serverChain).getSocketFactory()))
            {
                assertEquals(SUITE, socket.getSession().getCipherSuite());
                assertEquals(serverChain[0], socket.getSession().getPeerCertificates()[0]);
                // The read timeout makes a missing byte fail the test instead of hanging it.
                socket.setSoTimeout(5000);
                // Reading 42 shows that application data flows once the handshake is done.
                assertEquals(42, socket.getInputStream().read());
            }

            // A new, unrelated self-signed certificate is used, so the client's trust manager
            // rejects the server's leaf. With a null socket the helper connects by host and port
            // itself.
            X509Certificate[] otherLeaf = (X509Certificate[]) keyAndCertificate()[1];
            assertThrows(SSLException.class, () -> SSLHelper.createSSLSocket(null, "127.0.0.1",
                listener.getLocalPort(), 5000, new String[] { SUITE }, context(client, otherLeaf).getSocketFactory()));

            // timeout 0: the handshake listener is still waited for
            try (SSLSocket socket = SSLHelper.createSSLSocket(null, "127.0.0.1", listener.getLocalPort(), 0,
                new String[] { SUITE }, context(client, serverChain).getSocketFactory()))
            {
                socket.setSoTimeout(5000);
                assertEquals(42, socket.getInputStream().read());
            }
            // The bounded join keeps a stuck acceptor from hanging the test before the listener
            // closes.
            acceptor.join(5000);
        }
    }

    // The other socket and context factories stop at blank suite names and the blank SSLContext algorithm
    @Test
    void blankNamesStopTheOtherTlsFactories() throws Exception
    {
        // This listener never accepts or speaks TLS, and the plain socket passed below is never
        // connected. None of these calls can complete a handshake.
        try (ServerSocket listener = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            Socket plain = new Socket())
        {
            int port = listener.getLocalPort();
            assertThrows(ExceptionRequestFailed.class, () -> SSLHelper.createSSLSocket("127.0.0.1", port, 1000, false));
            assertThrows(ExceptionRequestFailed.class,
                () -> SSLHelper.createSSLSocket(plain, "127.0.0.1", port, 1000, "keystore", "password", "truststore"));
            assertThrows(ExceptionRequestFailed.class, () -> SSLHelper.createSSLSocket(plain, "127.0.0.1", port, 1000,
                (PrivateKey) null, (X509Certificate) null, (X509Certificate) null, false));
            assertThrows(ExceptionRequestFailed.class,
                () -> SSLHelper.createSSLSocket(plain, "127.0.0.1", port, 1000, (String) null, (byte[]) null, null, false));
            // getSSLSocketFactory reports its failure as an IOException, while the other methods
            // throw ExceptionRequestFailed.
            assertThrows(IOException.class, () -> SSLHelper.getSSLSocketFactory());
            assertThrows(ExceptionRequestFailed.class, () -> SSLHelper.getCertificateChain("127.0.0.1", port));
        }
    }
}
