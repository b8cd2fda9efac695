package com.valtarex.protocols.socket;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate chain; used to read a server's chain whatever it is.
 */
class TrustAllManager implements X509TrustManager
{
    public void checkClientTrusted(X509Certificate[] certs, String authType)
    {
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType)
    {
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
