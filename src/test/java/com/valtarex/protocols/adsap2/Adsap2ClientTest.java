/*
 * Checks that Adsap2Client, both Adsap2Server constructors, the certificate and authorize request
 * builders, Adsap2SessionFactory and Adsap2ConnectionPool each fail with a particular exception
 * type. It also checks that Adsap2Key is equal and hashes alike by value. Each test only asserts
 * the type of exception thrown, and for the pool the cause it wraps.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.PKIHelper;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Adsap2ClientTest
{
    // Client and server stop in their field initialisers (blank property key)
    @Test
    void clientAndServerStopAtBlankPropertyKey() throws Exception
    {
        KeyPair pair = PKIHelper.getKeyPair();
        // The chain is one self-signed certificate, created from the same pair whose private key
        // is passed alongside it.
        X509Certificate[] chain = { PKIHelper.generateCertificate("CN=client", pair) };
        assertThrows(IllegalArgumentException.class,
            () -> new Adsap2Client(InetAddress.getLoopbackAddress(), pair.getPrivate(), chain, null));
        InterfaceAdsap2RequestHandler handler = new AbstractAdsap2RequestHandler() {};
        assertThrows(IllegalArgumentException.class, () -> new Adsap2Server(pair.getPrivate(), chain, handler));
        // This constructor takes lists of keys and chains, here with one entry each.
        assertThrows(IllegalArgumentException.class,
            () -> new Adsap2Server(new ArrayList<PrivateKey>(List.of(pair.getPrivate())),
                new ArrayList<X509Certificate[]>(List.<X509Certificate[]>of(chain)), handler));
    }

    // The certificate and authorize request builders stop further at the blank key-format and charset names
    @Test
    void requestBuildersStopAtBlankNames() throws Exception
    {
        KeyPair pair = PKIHelper.getKeyPair();
        X509Certificate cert = PKIHelper.generateCertificate("CN=client", pair);
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2SetCertificatesRequest.createSetCertificatesRequest(cert, cert, pair.getPrivate()));
        String[] levels = { "1" };
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2AuthorizeRequest.createAuthorizeRequest("user", "secret", "mode", levels));
        // This overload takes the public key where the previous call took the password.
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2AuthorizeRequest.createAuthorizeRequest("user", pair.getPublic(), "mode", levels));
    }

    // Keys are equal by value; the factory's client stops as above; the pool's class initialiser stops
    @Test
    void poolStopsAtClassInitialiser() throws Exception
    {
        KeyPair pair = PKIHelper.getKeyPair();
        X509Certificate[] chain = { PKIHelper.generateCertificate("CN=client", pair) };
        Adsap2Key key = new Adsap2Key("127.0.0.1", pair.getPrivate(), chain, null);
        // The clone is a different array holding the same certificate, so equal keys here prove
        // the chain is compared by content. The key with "::1" differs only in its host string.
        Adsap2Key same = new Adsap2Key("127.0.0.1", pair.getPrivate(), chain.clone(), null);
        assertEquals(key, same);
        assertEquals(key.hashCode(), same.hashCode());
        assertNotEquals(key, new Adsap2Key("::1", pair.getPrivate(), chain, null));
        Adsap2SessionFactory factory = new Adsap2SessionFactory();
        assertThrows(IllegalArgumentException.class, () -> factory.createSession(key));
        // A failure in a static initializer arrives as ExceptionInInitializerError with the
        // original exception as its cause. Any later use of the class in the same JVM then throws
        // NoClassDefFoundError instead.
        Throwable e = assertThrows(ExceptionInInitializerError.class, Adsap2ConnectionPool::getInstance);
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }
}
