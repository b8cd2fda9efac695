/*
 * Stand-in for MindTerm's com.mindbright.jca.security.SecureRandom (MindTerm
 * is served by no registry). Written from its caller in this project
 * (socket/SSHHelper), not from MindTerm's source; the generator is the JDK's.
 */
package com.mindbright.jca.security;

/**
 * A strong random generator seeded with the given bytes.
 */
public class SecureRandom extends java.security.SecureRandom
{
    private static final long serialVersionUID = 1L;

    public SecureRandom(byte[] seed)
    {
        super(seed);
    }
}
