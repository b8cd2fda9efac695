package com.valtarex.protocols.adsap2;

import javax.net.ssl.SSLSocketFactory;

/**
 * Values shared by the ADSAP2 client, server and message classes.
 */
public interface InterfaceAdsap2
{
    /** Cipher suites enabled on both ends of an ADSAP2 connection: the suites this JDK enables by default. */
    String[] ADSAP2_CIPHERS = ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
}
