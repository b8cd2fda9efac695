/*
 * Identifies pooled ASMP sessions by device address together with one of two credential forms: a
 * username and password, or a private key with client and trusted certificates. Each public
 * constructor fills one form, leaves the other form's fields null and sets certificateBased
 * through the private constructor. equals compares all seven fields, so a password key and a
 * certificate key for the same address never match. hashCode covers six of them, which still gives
 * equal keys equal hashes.
 */
package com.valtarex.protocols.asmp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * Key of the AsmpConnectionPool: a device address with either a username and
 * password or the certificates of a certificate based session. Keys with the
 * same values are equal and share the pooled sessions.
 */
public class AsmpKey
{
    private final String address;
    private final String username;
    private final String password;
    private final PrivateKey privateKey;
    private final X509Certificate clientCertificate;
    private final X509Certificate trustedCertificate;
    /**
     * True only for keys made by the certificate constructor; it tells the two forms apart even
     * when all their other fields are null.
     */
    private final boolean certificateBased;

    public AsmpKey(String address, String username, String password)
    {
        // Password form: the certificate fields are null and the flag is false.
        this(address, username, password, null, null, null, false);
    }

    public AsmpKey(String address, PrivateKey privateKey, X509Certificate clientCertificate,
            X509Certificate trustedCertificate)
    {
        // Certificate form: username and password are null and the flag is true.
        this(address, null, null, privateKey, clientCertificate, trustedCertificate, true);
    }

    private AsmpKey(String address, String username, String password, PrivateKey privateKey,
            X509Certificate clientCertificate, X509Certificate trustedCertificate, boolean certificateBased)
    {
        this.address = address;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.clientCertificate = clientCertificate;
        this.trustedCertificate = trustedCertificate;
        this.certificateBased = certificateBased;
    }

    public String getAddress()
    {
        return address;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public X509Certificate getClientCertificate()
    {
        return clientCertificate;
    }

    public X509Certificate getTrustedCertificate()
    {
        return trustedCertificate;
    }

    public boolean isCertificateBased()
    {
        return certificateBased;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A null argument fails the instanceof test and gives false.
        if (!(obj instanceof AsmpKey))
        {
            return false;
        }
        AsmpKey other = (AsmpKey) obj;
        // Objects.equals treats two nulls as equal, so two password keys with the same address and
        // username and a null password match.
        return certificateBased == other.certificateBased && Objects.equals(address, other.address)
                && Objects.equals(username, other.username) && Objects.equals(password, other.password)
                && Objects.equals(privateKey, other.privateKey)
                && Objects.equals(clientCertificate, other.clientCertificate)
                && Objects.equals(trustedCertificate, other.trustedCertificate);
    }

    @Override
    public int hashCode()
    {
        // certificateBased is left out, which still keeps equal keys on equal hashes; keys that
        // differ only in the flag simply share a hash.
        return Objects.hash(address, username, password, privateKey, clientCertificate, trustedCertificate);
    }
}
