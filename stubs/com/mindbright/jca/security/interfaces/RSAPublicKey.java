/*
 * Stand-in for MindTerm's com.mindbright.jca.security.interfaces.RSAPublicKey
 * (MindTerm is served by no registry). Written from its callers in this
 * project (socket/SSHHelper, socket/HelperSSH2TransportEventAdapter), not from
 * MindTerm's source.
 */
package com.mindbright.jca.security.interfaces;

import java.math.BigInteger;

import com.mindbright.jca.security.PublicKey;

/**
 * An RSA public key: modulus and public exponent.
 */
public interface RSAPublicKey extends PublicKey
{
    BigInteger getModulus();

    BigInteger getPublicExponent();
}
