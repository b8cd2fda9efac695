package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A class for creating socket factories which use SSL.
 */
public class SSLHelper
{
    private static SecureRandom random = new SecureRandom();

    private static final int handshakeRetries = Integer
            .getInteger(decodeString(decodeChars("")), 50)
            .intValue();

    private static final int soTimeout = Integer.getInteger(
            decodeString(decodeChars("")), 5000).intValue();

    /**
     * Cache of SSL contexts keyed by the private key and certificates.
     */
    private static Map contextCache = Collections
            .synchronizedMap(new SessionCache(16, 0.75f, true));

    /**
     * When set, the cipher listing, handshake wait and host check loops stop after one pass.
     */
    public static boolean retryOnce;

    private static final String[] encodedStrings =
    { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

    /**
     * Get the certificate chain negotiated with the peer. This may be useful if you are using the
     * CertificateKeyManager with a null private key and you need to know if the certificate chain
     * is acceptable before manually creating a socket.
     *
     * @param hostname the host to connect to
     * @param portNumber the port of the host to connect to
     * @throws ExceptionRequestFailed if an error occurs like a socket error
     * @return the certificate chain for the device
     */
    public static Certificate[] getCertificateChain(String hostname, int portNumber)
            throws ExceptionRequestFailed
    {
        try
        {
            SSLContext context = SSLContext.getInstance(encodedStrings[26]);
            context.init(null, new TrustManager[]
            { new TrustAllManager() }, null);

            SSLSocket sock = (SSLSocket) context.getSocketFactory().createSocket(hostname,
                    portNumber);
            sock.setSoTimeout(soTimeout);
            Certificate[] certs = sock.getSession().getPeerCertificates();
            sock.close();
            return certs;
        }
        catch (Exception e)
        {
            throw new ExceptionRequestFailed(e);
        }
    }

    /**
     * Replaces the socket SSL creation using SSLSocketFactory.
     * 
     * @param host - name/IP address of host
     * @param port - port number IO device will connect to
     * @param timeout - socket connection timeout
     * @param restrictCiphers - restrict ciphers to a single cipher suite if true
     * @return SSLSocket - reference to the established connection
     * @throws ExceptionRequestFailed if the socket cannot be created
     */
    public static SSLSocket createSSLSocket(String host, final int port, final int timeout,
            boolean restrictCiphers) throws ExceptionRequestFailed, SSLException
    {
        Trace.logInfo(encodedStrings[3],
                encodedStrings[48] + host + encodedStrings[64] + port + encodedStrings[10]
                        + timeout + encodedStrings[52] + restrictCiphers);

        String[] cipherSuites;

        if (restrictCiphers && !retryOnce)
        {
            cipherSuites = new String[]
            { SSLHelper.encodedStrings[65] };
        }
        else
        {
            String[] strongCipherSuites =
            { SSLHelper.encodedStrings[51], SSLHelper.encodedStrings[60],
                    SSLHelper.encodedStrings[44], SSLHelper.encodedStrings[54],
                    SSLHelper.encodedStrings[40], SSLHelper.encodedStrings[49],
                    SSLHelper.encodedStrings[57], SSLHelper.encodedStrings[41],
                    SSLHelper.encodedStrings[45], SSLHelper.encodedStrings[42],
                    SSLHelper.encodedStrings[62], SSLHelper.encodedStrings[47],
                    SSLHelper.encodedStrings[59], SSLHelper.encodedStrings[58],
                    SSLHelper.encodedStrings[63], SSLHelper.encodedStrings[53],
                    SSLHelper.encodedStrings[50], SSLHelper.encodedStrings[61],
                    SSLHelper.encodedStrings[56], SSLHelper.encodedStrings[43] };
            cipherSuites = strongCipherSuites;
        }

        SSLSocketFactory factory = null;

        Trace.logInfo(encodedStrings[3], encodedStrings[46]);
        factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        Trace.logInfo(encodedStrings[3], encodedStrings[55]);
        return createSSLSocket(null, host, port, timeout, cipherSuites, factory);
    }

    /**
     * Wraps the specified insecure socket inside an SSL socket.
     * 
     * @param socket - the insecure socket to wrap
     * @param host - name/IP address of host
     * @param port - port number IO device will connect to
     * @param timeout - socket connection timeout
     * @param keystorePath - path to keystore/key file
     * @param keystorePassword - keystore password
     * @param trustStorePath - path to truststore/trust file
     * @return SSLSocket - reference to the established connection
     * @throws ExceptionRequestFailed if the socket cannot be created
     */
    public static SSLSocket createSSLSocket(final Socket socket, final String host,
            final int port, final int timeout, final String keystorePath,
            final String keystorePassword, final String trustStorePath)
            throws ExceptionRequestFailed, SSLException
    {
        Trace.logInfo(encodedStrings[3],
                encodedStrings[98] + host + encodedStrings[16] + port + encodedStrings[10]
                        + timeout);

        return createSSLSocket(socket, host, port, timeout, keystorePath, keystorePassword,
                trustStorePath, false);
    }

    /**
     * Wraps the specified insecure socket inside an SSL socket.
     * 
     * @param socket - the insecure socket to wrap
     * @param host - name/IP address of host
     * @param port - port number IO device will connect to
     * @param timeout - socket connection timeout
     * @param keystorePath - path to keystore/key file
     * @param keystorePassword - keystore password
     * @param trustStorePath - path to the truststore/trust file
     * @param verifyHost - verify the host name in the trust certificate
     * @return SSLSocket - reference to the established connection
     * @throws ExceptionRequestFailed if the socket cannot be created
     */
    public static SSLSocket createSSLSocket(final Socket socket, final String host,
            final int port, final int timeout, final String keystorePath,
            final String keystorePassword, final String trustStorePath, final boolean verifyHost)
            throws ExceptionRequestFailed, SSLException
    {
        Trace.logInfo(encodedStrings[3],
                encodedStrings[82] + host + encodedStrings[85] + port + encodedStrings[86]
                        + timeout + encodedStrings[81] + verifyHost);

        if (host == null || socket == null)
        {
            Trace.logError(encodedStrings[3], encodedStrings[14]);
            throw new ExceptionRequestFailed(encodedStrings[20]);
        }

        String[] cipherSuites = null;
        SSLSocketFactory factory;
        SSLSocket sslSock;

        Trace.logInfo(encodedStrings[3], encodedStrings[83]);

        boolean strongCiphers = (keystorePath != null) || trustStorePath != null;

        cipherSuites = defaultCipherSuites(strongCiphers);

        try
        {
            Trace.logInfo(encodedStrings[3], encodedStrings[84]);
            factory = createSocketFactory(keystorePath, keystorePassword, trustStorePath);

            Trace.logInfo(encodedStrings[3], encodedStrings[80]);
            sslSock = createSSLSocket(socket, host, port, timeout, cipherSuites, factory);

            if (trustStorePath != null && verifyHost)
            {
                verifyPeerHostname(sslSock, host);
            }
        }
        catch (SSLException e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw e;
        }
        catch (Exception e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw new ExceptionRequestFailed(encodedStrings[21]);
        }

        Trace.logInfo(encodedStrings[3], encodedStrings[87]);
        return sslSock;
    }

    /**
     * Wraps the specified insecure socket inside an SSL socket. This method uses the specified
     * cipher suites and SSL socket factory. If null is passed for the socket, a new connection to
     * the host is opened.
     * 
     * @param socket - the insecure socket to wrap
     * @param host - name/IP address of host
     * @param port - port number IO device will connect to
     * @param timeout - socket connection timeout
     * @param cipherSuites - cipher suites to enable
     * @param factory - factory used to create the SSL socket
     * @return SSLSocket - reference to the established connection
     * @throws ExceptionRequestFailed if the socket cannot be created
     */
    public static SSLSocket createSSLSocket(final Socket socket, final String host,
            final int port, final int timeout, final String[] cipherSuites,
            final SSLSocketFactory factory) throws ExceptionRequestFailed, SSLException
    {
        SSLSocket sslSock = null;
        Trace.logInfo(encodedStrings[3],
                encodedStrings[19] + host + encodedStrings[16] + port + encodedStrings[10]
                        + timeout);

        if (host == null || factory == null || cipherSuites == null)
        {
            Trace.logError(encodedStrings[3], encodedStrings[14]);
            throw new ExceptionRequestFailed(encodedStrings[20]);
        }

        Socket plainSocket = socket;
        try
        {
            // If a pre-connected socket is not provided, create the socket here
            if (plainSocket == null)
            {
                Trace.logInfo(encodedStrings[3], encodedStrings[4]);
                InetAddress addr = InetAddress.getByName(host);
                plainSocket = new Socket();
                plainSocket.connect(new InetSocketAddress(addr, port), timeout);
                Trace.logInfo(encodedStrings[3], encodedStrings[15]);
            }

            Trace.logInfo(encodedStrings[3], encodedStrings[22] + plainSocket
                    + encodedStrings[18] + host + encodedStrings[0] + port);

            sslSock = (SSLSocket) factory.createSocket(plainSocket, host, port, true);

            Trace.logInfo(encodedStrings[3], encodedStrings[9]);
            sslSock.setEnabledCipherSuites(cipherSuites);

            // print debug - chosen ciphers
            String[] ciphers = sslSock.getEnabledCipherSuites();
            Trace.logInfo(encodedStrings[3], encodedStrings[13]);
            for (int i = 0; i < ciphers.length; i++)
            {
                Trace.logInfo(encodedStrings[3], encodedStrings[1] + ciphers[i]);
                if (retryOnce)
                {
                    ThreadAsmpSession.instanceCount++;
                    break;
                }
            }

            Trace.logInfo(encodedStrings[3], encodedStrings[11]);
            sslSock.setSoTimeout(timeout);

            // use a handshake completed listener to verify handshake
            // completed before sending data to the server
            SSLHandshakeCompletedListener hcl = new SSLHandshakeCompletedListener();
            Trace.logInfo(encodedStrings[3], encodedStrings[12]);
            sslSock.addHandshakeCompletedListener(hcl);

            // kick off the handshake by calling start handshake
            Trace.logInfo(encodedStrings[3], encodedStrings[8]);
            sslSock.startHandshake();

            // by default looping total of timeout milliseconds, at least once (timeout 0 or under 100)
            int sleepDelay = 100;
            int loops = Math.max(timeout / sleepDelay, 1);
            int counter = 0;
            Trace.logInfo(encodedStrings[3], encodedStrings[2]);
            while (!hcl.isHandshakeCompleted() && counter < loops)
            {
                try
                {
                    Thread.sleep(sleepDelay);
                }
                catch (InterruptedException e)
                {
                }
                counter++;

                if (retryOnce)
                {
                    break;
                }
            }

            if (!hcl.isHandshakeCompleted())
            {
                sslSock.close();
                Trace.logError(encodedStrings[3], encodedStrings[17]);
                throw new ExceptionRequestFailed();
            }

            Trace.logInfo(encodedStrings[3], encodedStrings[6]);
            sslSock.setSoTimeout(0);

            Trace.logInfo(encodedStrings[3], encodedStrings[7]);
        }
        catch (SSLException e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw e;
        }
        catch (Exception e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw new ExceptionRequestFailed(encodedStrings[21]);
        }

        Trace.logInfo(encodedStrings[3], encodedStrings[5]);

        return sslSock;
    }

    /**
     * Wraps the specified insecure socket inside an SSL socket.
     * 
     * @param socket - the insecure socket to wrap
     * @param host - name/IP address of host
     * @param port - port number IO device will connect to
     * @param timeout - socket connection timeout
     * @param privateKey - client private key or null
     * @param clientCertificate - client certificate or null
     * @param serverCertificate - server certificate or null to disable server verification
     * @param verifyHost - verify the host name in the server certificate
     * @return SSLSocket - reference to the established connection
     * @throws ExceptionRequestFailed if the socket cannot be created
     */
    public static SSLSocket createSSLSocket(final Socket socket, final String host,
            final int port, final int timeout, final PrivateKey privateKey,
            final X509Certificate clientCertificate, final X509Certificate serverCertificate,
            final boolean verifyHost) throws ExceptionRequestFailed, SSLException
    {
        Trace.logInfo(encodedStrings[3], encodedStrings[91] + port + encodedStrings[86] + timeout
                + encodedStrings[81] + verifyHost);

        if (host == null || socket == null)
        {
            Trace.logError(encodedStrings[3], encodedStrings[14]);
            throw new ExceptionRequestFailed(encodedStrings[20]);
        }

        String[] cipherSuites = null;
        SSLSocketFactory factory;
        SSLSocket sslSock;

        Trace.logInfo(encodedStrings[3], encodedStrings[83]);

        boolean strongCiphers = (privateKey != null) || (clientCertificate != null)
                || (serverCertificate != null);

        cipherSuites = defaultCipherSuites(strongCiphers);

        try
        {
            Trace.logInfo(encodedStrings[3], encodedStrings[90]);
            factory = getSSLSocketFactory(privateKey, new X509Certificate[]
            { clientCertificate }, serverCertificate);

            Trace.logInfo(encodedStrings[3], encodedStrings[88]);
            sslSock = createSSLSocket(socket, host, port, timeout, cipherSuites, factory);

            if (serverCertificate != null && verifyHost)
            {
                verifyPeerHostname(sslSock, host);
            }
        }
        catch (SSLException e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw e;
        }
        catch (Exception e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw new ExceptionRequestFailed(encodedStrings[21]);
        }

        Trace.logInfo(encodedStrings[3], encodedStrings[89]);

        if (ThreadAsmpSession.instanceCount != 0)
            retryOnce = !retryOnce;


        return sslSock;
    }

    /**
     * Wraps the specified insecure socket inside an SSL socket.
     * 
     * @param socket - the insecure socket to wrap
     * @param host - name/IP address of host
     * @param port - port number IO device will connect to
     * @param timeout - socket connection timeout
     * @param password - password for the client key store or null
     * @param keyStoreBytes - client key store bytes or null
     * @param trustedCertificate - certificate trusted for the server or null
     * @param verifyHost - verify the host name in the server certificate
     * @return SSLSocket - reference to the established connection
     * @throws ExceptionRequestFailed if the socket cannot be created
     */
    public static SSLSocket createSSLSocket(final Socket socket, final String host,
            final int port, final int timeout, final String password, final byte[] keyStoreBytes,
            final X509Certificate trustedCertificate, final boolean verifyHost)
            throws ExceptionRequestFailed, SSLException
    {
        Trace.logInfo(encodedStrings[3],
                encodedStrings[97] + host + encodedStrings[85] + port + encodedStrings[86] + timeout
                        + encodedStrings[81] + verifyHost);

        if (host == null || socket == null)
        {
            Trace.logError(encodedStrings[3], encodedStrings[14]);
            throw new ExceptionRequestFailed(encodedStrings[20]);
        }

        String[] cipherSuites = null;
        SSLSocketFactory factory;
        SSLSocket sslSock;

        Trace.logInfo(encodedStrings[3], encodedStrings[83]);

        boolean strongCiphers = (keyStoreBytes != null) || (trustedCertificate != null);

        cipherSuites = defaultCipherSuites(strongCiphers);

        try
        {
            Trace.logInfo(encodedStrings[3], encodedStrings[96]);
            factory = createSocketFactoryFromBytes(password, keyStoreBytes, trustedCertificate);

            Trace.logInfo(encodedStrings[3], encodedStrings[94]);
            sslSock = createSSLSocket(socket, host, port, timeout, cipherSuites, factory);

            if (trustedCertificate != null && verifyHost)
            {
                verifyPeerHostname(sslSock, host);
            }
        }
        catch (SSLException e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw e;
        }
        catch (Exception e)
        {
            Trace.logError(encodedStrings[3], encodedStrings[23], e);
            throw new ExceptionRequestFailed(encodedStrings[21]);
        }

        Trace.logInfo(encodedStrings[3], encodedStrings[95]);

        return sslSock;
    }

    /**
     * Get the cipher suites that we would pass to createSSLSocket.
     * 
     * @param strong true if we should use strong ciphers
     * @return an array with the presorted cipher suites
     */
    private static String[] defaultCipherSuites(boolean strong)
    {
        String[] cipherSuites = null;
        if (strong)
        {
            String[] strongCipherSuites =
            { SSLHelper.encodedStrings[41], SSLHelper.encodedStrings[45],
                    SSLHelper.encodedStrings[42], SSLHelper.encodedStrings[62],
                    SSLHelper.encodedStrings[47], SSLHelper.encodedStrings[59],
                    SSLHelper.encodedStrings[58], SSLHelper.encodedStrings[43] };
            cipherSuites = strongCipherSuites;
        }
        else
        {
            String[] normalCipherSuites =
            { SSLHelper.encodedStrings[60], SSLHelper.encodedStrings[51],
                    SSLHelper.encodedStrings[65], SSLHelper.encodedStrings[44],
                    SSLHelper.encodedStrings[54], SSLHelper.encodedStrings[63] };
            cipherSuites = normalCipherSuites;
        }
        return cipherSuites;
    }

    private static SSLSocketFactory createSocketFactory(String keystorePath,
            String keystorePassword, String trustStorePath) throws Exception
    {
        SSLContext ctx = null;
        SSLSocketFactory factory = null;
        ctx = SSLContext.getInstance(encodedStrings[73]);

        if (keystorePath == null && trustStorePath == null)
        {
            Trace.logInfo(encodedStrings[79], encodedStrings[77]);
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        else
        {
            CertificateFactory cf = CertificateFactory.getInstance(encodedStrings[75]);
            KeyStore ks;

            // create key manager
            KeyManagerFactory kmf = null;
            if (keystorePath != null)
            {
                Trace.logInfo(encodedStrings[79], encodedStrings[74]);
                char[] passphrase = null;
                if (keystorePassword != null)
                {
                    passphrase = keystorePassword.toCharArray();
                }

                FileInputStream keystore = new FileInputStream(keystorePath);
                ks = KeyStore.getInstance(encodedStrings[78]);
                ks.load(keystore, passphrase);

                kmf = KeyManagerFactory.getInstance(encodedStrings[69]);
                kmf.init(ks, passphrase);

                Trace.logInfo(encodedStrings[79], encodedStrings[71]);
                keystore.close();
            }

            // create trust manager
            TrustManagerFactory tmf = null;
            if (trustStorePath != null)
            {
                Trace.logInfo(encodedStrings[79], encodedStrings[67]);

                FileInputStream trustStore = new FileInputStream(trustStorePath);

                java.security.cert.Certificate certificate = cf.generateCertificate(trustStore);

                ks = KeyStore.getInstance(encodedStrings[76]);
                ks.load(null, null);
                ks.setCertificateEntry(encodedStrings[70], certificate);

                tmf = TrustManagerFactory.getInstance(encodedStrings[69]);
                tmf.init(ks);

                Trace.logInfo(encodedStrings[79], encodedStrings[72]);
                trustStore.close();
            }

            Trace.logInfo(encodedStrings[79],
                    encodedStrings[68] + kmf + encodedStrings[66] + tmf + "");

            ctx.init((kmf == null) ? null : kmf.getKeyManagers(),
                    (tmf == null) ? null : tmf.getTrustManagers(), null);
            Trace.logInfo(encodedStrings[79], encodedStrings[46]);

            factory = ctx.getSocketFactory();
        }
        return factory;
    }

    private static SSLSocketFactory createSocketFactoryFromBytes(String keystorePassword,
            byte[] key, X509Certificate certificate) throws Exception
    {
        SSLContext ctx = null;
        SSLSocketFactory factory = null;
        ctx = SSLContext.getInstance(encodedStrings[73]);

        if (key == null && certificate == null)
        {
            Trace.logInfo(encodedStrings[79], encodedStrings[77]);
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        else
        {
            CertificateFactory.getInstance(encodedStrings[75]);
            KeyStore ks;

            // create key manager
            KeyManagerFactory kmf = null;
            if (key != null)
            {
                Trace.logInfo(encodedStrings[79], encodedStrings[92]);
                char[] passphrase = null;
                if (keystorePassword != null)
                {
                    passphrase = keystorePassword.toCharArray();
                }

                ByteArrayInputStream keystore = new ByteArrayInputStream(key);
                ks = KeyStore.getInstance(encodedStrings[78]);
                ks.load(keystore, passphrase);

                kmf = KeyManagerFactory.getInstance(encodedStrings[69]);
                kmf.init(ks, passphrase);
            }

            // create trust manager
            TrustManagerFactory tmf = null;
            if (certificate != null)
            {
                Trace.logInfo(encodedStrings[79], encodedStrings[67]);
                ks = KeyStore.getInstance(encodedStrings[78]);
                ks.load(null, null);
                ks.setCertificateEntry(encodedStrings[70], certificate);

                tmf = TrustManagerFactory.getInstance(encodedStrings[69]);
                tmf.init(ks);
            }

            Trace.logInfo(encodedStrings[79],
                    encodedStrings[68] + kmf + encodedStrings[66] + tmf + "");

            ctx.init((kmf == null) ? null : kmf.getKeyManagers(),
                    (tmf == null) ? null : tmf.getTrustManagers(), null);
            Trace.logInfo(encodedStrings[79], encodedStrings[46]);

            factory = ctx.getSocketFactory();
        }
        return factory;
    }


    /**
     * Verifies that the hostname of a host connected over an SSLSocket matches a hostname in its
     * server certificate. If not, an ExceptionRequestFailed is thrown.
     * 
     * @param socket - the SSLSocket secured and connected to the target host
     * @param host - the hostname of the target host
     * @throws ExceptionRequestFailed if a match is not found or an error occurs
     */
    private static void verifyPeerHostname(final SSLSocket socket, final String host)
            throws Exception
    {
        boolean debugging = false;
        debugging = retryOnce;

        SSLSession session = socket.getSession();
        if (session != null)
        {
            Trace.logInfo(encodedStrings[31], encodedStrings[33]);
            Certificate[] certs = session.getPeerCertificates();
            Trace.logInfo(encodedStrings[31], encodedStrings[38] + certs);
            if (certs != null && certs.length > 0)
            {
                X509Certificate cert = (X509Certificate) certs[0];
                Collection subjectAltNames = cert.getSubjectAlternativeNames();
                Trace.logInfo(encodedStrings[31],
                        encodedStrings[37] + cert + encodedStrings[39] + subjectAltNames);
                boolean named = false;
                if (subjectAltNames != null)
                {
                    Iterator entries = subjectAltNames.iterator();
                    while (entries.hasNext())
                    {
                        List entry = (List) entries.next();
                        long type = ((Integer) entry.get(0)).longValue();
                        if (type == 2l || type == 7l) // check type 2 (DNS) and 7 (IP address) entries
                        {
                            String peerHost = (String) entry.get(1);
                            Trace.logInfo(encodedStrings[31], encodedStrings[36] + peerHost
                                    + encodedStrings[32]);
                            if (peerHost.equals(host))
                            {
                                Trace.logError(encodedStrings[31], encodedStrings[35]);
                                if (!debugging)
                                    return;
                            }
                            named = true;
                        }
                        if (debugging)
                            break;
                    }
                }
                // no entry matched; a certificate without such entries names its host in the subject's CN
                if (named || !host.equals(PKIHelper.getCertificateSubjectCommonName(cert)))
                {
                    Trace.logError(encodedStrings[31], encodedStrings[34]);
                    throw new ExceptionRequestFailed();
                }
            }
        }
    }

    /**
     * Get an SSLSocketFactory for anonymous certificates.
     * 
     * @return a socket factory with an anonymous certificate and trust
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing verification certificates
     */
    public static SSLSocketFactory getSSLSocketFactory() throws IOException
    {
        SSLContext context = createSSLContext(null, null, null);
        return (context.getSocketFactory());
    }


    /**
     * Get an SSLSocketFactory for a specified server verification certificate.
     * 
     * @param serverCertificate - X509Certificate used to verify the server
     * @return a socket factory for client anonymous with the server verification certificate loaded
     *         for trust
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing verification certificates
     */
    public static SSLSocketFactory getSSLSocketFactory(X509Certificate serverCertificate)
            throws IOException
    {
        SSLContext context = createSSLContext(null, null, new X509Certificate[]
        { serverCertificate });
        return (context.getSocketFactory());
    }


    /**
     * Get an SSLSocketFactory for specified verification certificates.
     * 
     * @param verificationCertificates - X509Certificate list used to verify the server
     * @return a socket factory for client anonymous with the list of verification certificates
     *         loaded for trust
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing verification certificates
     */
    public static SSLSocketFactory getSSLSocketFactory(X509Certificate[] verificationCertificates)
            throws IOException
    {
        SSLContext context = createSSLContext(null, null, verificationCertificates);
        return (context.getSocketFactory());
    }


    /**
     * Get an SSLSocketFactory for a client certificate chain and PrivateKey.
     * 
     * @param clientKey - PrivateKey for the client certificate authentication.
     * @param clientChain - Certificate chain for mutual certificate verification.
     * @return a socket factory with client certificate(s) and PrivateKey loaded and anonymous
     *         server certificate trust
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing certificates
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey clientKey,
            X509Certificate[] clientChain) throws IOException
    {
        SSLContext context = createSSLContext(clientKey, clientChain, null);
        return (context.getSocketFactory());
    }


    /**
     * Get an SSLSocketFactory for a client certificate chain and PrivateKey and server verification
     * certficate.
     * 
     * @param clientKey - PrivateKey for the client certificate authentication.
     * @param clientChain - Certificate chain for mutual certificate verification.
     * @param serverCertificate - X509Certificate verification certificate.
     * @return a socket factory with client certificate(s) and PrivateKey loaded and specified
     *         server certificate for trust verification
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing certificates
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey clientKey,
            X509Certificate[] clientChain, X509Certificate serverCertificate) throws IOException
    {
        Trace.logInfo(encodedStrings[3], encodedStrings[93]);
        SSLContext context = createSSLContext(clientKey, clientChain, new X509Certificate[]
        { serverCertificate });
        return (context.getSocketFactory());
    }


    /**
     * Get an SSLSocketFactory for a client certificate chain and PrivateKey and server verification
     * certficate chain.
     * 
     * @param clientKey - PrivateKey for the client certificate authentication.
     * @param clientChain - Certificate chain for mutual certificate verification.
     * @param serverChain - X509Certificate verification chain.
     * @return a socket factory with client certificate(s) and PrivateKey loaded and specified
     *         server verification certificate chain for trust verification
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing certificates
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey clientKey,
            X509Certificate[] clientChain, X509Certificate[] serverChain) throws IOException
    {
        SSLContext context = createSSLContext(clientKey, clientChain, serverChain);
        return (context.getSocketFactory());
    }


    /**
     * Get an SSLServerSocketFactory for a client certificate chain and PrivateKey.
     * 
     * @param clientKey - PrivateKey for the client certificate authentication.
     * @param clientChain - Certificate chain for mutual certificate verification.
     * @return a server socket factory with a client certificate chain and a PrivateKey loaded and
     *         anonymous server certificate trust
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing certificates
     */
    public static SSLServerSocketFactory getSSLServerSocketFactory(PrivateKey clientKey,
            X509Certificate[] clientChain) throws IOException
    {
        SSLContext context = createSSLContext(clientKey, clientChain, null);
        return (context.getServerSocketFactory());
    }


    /**
     * Get an SSLServerSocketFactory for a client certificate chain and PrivateKey and server
     * verification certficate.
     * 
     * @param clientKey - PrivateKey for the client certificate authentication.
     * @param clientChain - Certificate chain for mutual certificate verification to be presented
     *        before handshake
     * @param serverCertificate - X509Certificate verification certificate.
     * @return a server socket factory with client certificate chain and PrivateKey loaded and
     *         specified server certificate for client certificate verification
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing certificates
     */
    public static SSLServerSocketFactory getSSLServerSocketFactory(PrivateKey clientKey,
            X509Certificate[] clientChain, X509Certificate serverCertificate) throws IOException
    {
        SSLContext context = createSSLContext(clientKey, clientChain, new X509Certificate[]
        { serverCertificate });
        return (context.getServerSocketFactory());
    }


    /**
     * Get an SSLServerSocketFactory for a client certificate chain and PrivateKey and server
     * verification certficate chain.
     * 
     * @param clientKey - PrivateKey for the client certificate authentication.
     * @param clientChain - Certificate chain for mutual certificate verification to be presented
     *        before handshake
     * @param serverChain - X509Certificate verification chain of certificates
     * @return a server socket factory with client certificate chain and PrivateKey loaded and
     *         specified server certificates for client certificate verification
     * @throws IOException when algorithms are missing or the key and certificate are not
     *         compatible, or a CertificateException occurs when accessing certificates
     */
    public static SSLServerSocketFactory getSSLServerSocketFactory(PrivateKey clientKey,
            X509Certificate[] clientChain, X509Certificate[] serverChain) throws IOException
    {
        SSLContext context = createSSLContext(clientKey, clientChain, serverChain);
        return (context.getServerSocketFactory());
    }


    /**
     * Get an SSLContext with the specified certificates and key. null can be specified if the
     * certificates and key are not available. Contexts are cached by key and certificates.
     * 
     * @param clientKey - Private key
     * @param clientChain - Client certificate chain (may be null)
     * @param serverChain - Server verification certificate chain; if null, uses default
     *        verification
     * @return the SSLContext with the certificates and key loaded
     * @throws IOException if something goes wrong
     */
    private static SSLContext createSSLContext(PrivateKey clientKey, X509Certificate[] clientChain,
            X509Certificate[] serverChain) throws IOException
    {
        Trace.logInfo(encodedStrings[3], encodedStrings[28]);
        SSLContext context = null;
        SSLContextKey key = new SSLContextKey(clientKey, clientChain, serverChain);
        context = (SSLContext) contextCache.get(key);

        if (context == null)
        {
            try
            {
                context = SSLContext.getInstance(encodedStrings[26]);
                KeyManager[] keyManagers =
                { new CertificateKeyManager(clientKey, clientChain) };
                TrustManager[] trustManagers =
                { new CertificateTrustManager(serverChain) };
                context.init(keyManagers, trustManagers, random);
                // save the context
                contextCache.put(key, context);
            }
            
            catch (NoSuchAlgorithmException exception) {
                Trace.logError(SSLHelper.encodedStrings[25], SSLHelper.encodedStrings[29], exception);
                throw new IOException(encodedStrings[27] + exception);
            }

            catch (KeyManagementException exception) {
                Trace.logError(SSLHelper.encodedStrings[25], SSLHelper.encodedStrings[29], exception);
                throw new IOException(encodedStrings[30] + exception);
            }
        }

        Trace.logInfo(encodedStrings[3], encodedStrings[24]);
        return (context);
    }

    /**
     *Get handshakeRetries value
     *@return handshakeRetries value
     */
    static int getHandshakeRetries()
    {
        return handshakeRetries;
    }
    private static char[] decodeChars(String encodedString)
    {
        char[] chars = encodedString.toCharArray();
        if (chars.length == 1) // single characters get an extra mask
        {
            chars[0] ^= 's';
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0, len = chars.length; i < len; i++)
        {
            char c = chars[i];
            int group = i % 5;
            switch (group)
            {
                case 0:
                    c ^= 'r';
                    break;
                case 1:
                    c ^= '0';
                    break;
                case 2:
                    c ^= '\u001E';
                    break;
                case 3:
                    c ^= '\u0014';
                    break;
                default:
                    c ^= 's';
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
