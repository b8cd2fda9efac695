/*
 * Stand-in for MindTerm's com.mindbright.util.SecureRandomAndPad (MindTerm is
 * served by no registry). Written from its caller in this project
 * (socket/SSHHelper), not from MindTerm's source.
 */
package com.mindbright.util;

import com.mindbright.jca.security.SecureRandom;

/**
 * Randomness for an SSH transport: a generator for the protocol's random
 * values and one for packet padding, each seeded by the caller.
 */
public class SecureRandomAndPad
{
    private final SecureRandom random;
    private final java.security.SecureRandom padRandom = new java.security.SecureRandom();

    public SecureRandomAndPad(SecureRandom random)
    {
        this.random = random;
    }

    /**
     * Adds seed bytes to the generator of random values.
     */
    public void setSeed(byte[] seed)
    {
        random.setSeed(seed);
    }

    /**
     * Adds seed bytes to the generator of padding.
     */
    public void setPadSeed(byte[] seed)
    {
        padRandom.setSeed(seed);
    }
}
