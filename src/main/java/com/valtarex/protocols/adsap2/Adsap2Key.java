/*
 * Identifies a pooled ADSAP2 connection by server address, private key, and the client and trusted
 * certificate chains. equals and hashCode compare the chains element by element, so two keys built
 * from separate arrays that hold equal certificates in the same order match and find the same pool
 * entry.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

/**
 * Key of the {@link Adsap2ConnectionPool}: the server address and the TLS material of a client.
 * Keys holding the same values are equal.
 */
public class Adsap2Key
{
    private final String address;
    private final PrivateKey privateKey;
    private final X509Certificate[] clientCertificateChain;
    private final X509Certificate[] trustedCertificateChain;

    public Adsap2Key(String address, PrivateKey privateKey, X509Certificate[] clientCertificateChain,
        X509Certificate[] trustedCertificateChain)
    {
        this.address = address;
        this.privateKey = privateKey;
        this.clientCertificateChain = clientCertificateChain;
        this.trustedCertificateChain = trustedCertificateChain;
    }

    public String getAddress()
    {
        return address;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public X509Certificate[] getClientCertificateChain()
    {
        return clientCertificateChain;
    }

    public X509Certificate[] getTrustedCertificateChain()
    {
        return trustedCertificateChain;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Adsap2Key))
            return false;
        Adsap2Key other = (Adsap2Key) obj;
        // Arrays.equals counts two null chains as equal, and order matters: a chain [A, B] differs
        // from [B, A].
        return Objects.equals(address, other.address) && Objects.equals(privateKey, other.privateKey)
            && Arrays.equals(clientCertificateChain, other.clientCertificateChain)
            && Arrays.equals(trustedCertificateChain, other.trustedCertificateChain);
    }

    @Override
    public int hashCode()
    {
        // The array hashes are content-based to agree with equals, and Objects.hash also accepts a
        // null address or key.
        return Objects.hash(address, privateKey, Arrays.hashCode(clientCertificateChain),
            Arrays.hashCode(trustedCertificateChain));
    }
}
