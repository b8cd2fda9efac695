/*
 * A key for a map of SSL contexts that compares by value. Two keys match when their private keys
 * are equal and both certificate chains hold equal certificates in the same order, even if they
 * are different arrays.
 */
package com.valtarex.protocols.socket;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

/**
 * Key of the SSL context cache: the private key and both certificate chains,
 * compared by value.
 */
class SSLContextKey
{
    private final PrivateKey privateKey;
    private final X509Certificate[] clientChain;
    private final X509Certificate[] serverChain;

    SSLContextKey(PrivateKey privateKey, X509Certificate[] clientChain, X509Certificate[] serverChain)
    {
        this.privateKey = privateKey;
        this.clientChain = clientChain;
        this.serverChain = serverChain;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SSLContextKey))
        {
            return false;
        }
        SSLContextKey other = (SSLContextKey) obj;
        // Arrays.equals compares element by element, so two null chains match, but a null chain
        // never matches an empty one.
        return Objects.equals(privateKey, other.privateKey) && Arrays.equals(clientChain, other.clientChain)
                && Arrays.equals(serverChain, other.serverChain);
    }

    @Override
    public int hashCode()
    {
        // Uses the same three parts as equals, so keys that are equal always hash alike.
        return (Objects.hashCode(privateKey) * 31 + Arrays.hashCode(clientChain)) * 31
                + Arrays.hashCode(serverChain);
    }
}
