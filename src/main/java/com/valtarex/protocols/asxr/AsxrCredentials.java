package com.valtarex.protocols.asxr;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Where a device is and the TLS material used to talk to it.
 */
public interface AsxrCredentials {
    String getHost();

    PrivateKey getClientKey();

    X509Certificate[] getClientCertificateChain();

    /** @return the device certificates this client trusts */
    X509Certificate[] getTrustedCertificates();
}
