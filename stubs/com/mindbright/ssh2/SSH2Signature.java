/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2Signature (MindTerm is
 * served by no registry). Written from its caller in this project
 * (socket/HelperSSH2TransportEventAdapter), not from MindTerm's source; the
 * key blob is read with jsch's Buffer.
 */
package com.mindbright.ssh2;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.Buffer;
import com.mindbright.jca.security.PublicKey;
import com.mindbright.jca.security.interfaces.RSAPublicKey;

/**
 * The server's host-key signature of a key exchange, with its public key.
 */
public class SSH2Signature
{
    private final byte[] keyBlob;

    /**
     * @param keyBlob the host key in SSH wire form (RFC 4253 6.6), as the
     *            server sent it in the key exchange
     */
    SSH2Signature(byte[] keyBlob)
    {
        this.keyBlob = keyBlob.clone();
    }

    /**
     * The host key: an {@link RSAPublicKey} for an <code>ssh-rsa</code> key
     * (string type, mpint e, mpint n), a plain {@link PublicKey} for others.
     */
    public PublicKey getPublicKey()
    {
        Buffer buffer = new Buffer(keyBlob);
        String type = new String(buffer.getString(), StandardCharsets.US_ASCII);
        if (!type.equals("ssh-rsa"))
        {
            return new PublicKey()
            {
            };
        }
        final BigInteger exponent = new BigInteger(buffer.getMPInt());
        final BigInteger modulus = new BigInteger(buffer.getMPInt());
        return new RSAPublicKey()
        {
            public BigInteger getModulus()
            {
                return modulus;
            }

            public BigInteger getPublicExponent()
            {
                return exponent;
            }
        };
    }
}
