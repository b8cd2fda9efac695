/*
 * Stand-in for MindTerm's com.mindbright.util.RandomSeed (MindTerm is served
 * by no registry). Written from its caller in this project (socket/SSHHelper),
 * not from MindTerm's source; the bytes come from java.security.SecureRandom.
 */
package com.mindbright.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

/**
 * A source of seed bytes for random generators.
 */
public class RandomSeed
{
    private static final String ENTROPY_AVAIL = "/proc/sys/kernel/random/entropy_avail";

    private final SecureRandom source = new SecureRandom();

    /**
     * The caller's two names (blank) say nothing about the source; the bytes
     * come from the JDK's seed source and generator whatever they are.
     */
    public RandomSeed(String name1, String name2)
    {
    }

    /**
     * Seed bytes from the JDK's seed source, which may block until the system
     * has gathered enough entropy. The caller does not show what the flag
     * chooses; the bytes are drawn the same way either way.
     */
    public byte[] getBytesBlocking(int numBytes, boolean flag)
    {
        return source.generateSeed(numBytes);
    }

    public byte[] getBytesBlocking(int numBytes)
    {
        return getBytesBlocking(numBytes, false);
    }

    /**
     * Bytes from the generator; never blocks.
     */
    public byte[] getBytes(int numBytes)
    {
        byte[] bytes = new byte[numBytes];
        source.nextBytes(bytes);
        return bytes;
    }

    /**
     * The entropy the system's pool holds, in bits, where the system reports
     * it; 0 otherwise.
     */
    public int getAvailableBits()
    {
        try
        {
            return Integer.parseInt(new String(Files.readAllBytes(Paths.get(ENTROPY_AVAIL))).trim());
        }
        catch (IOException | RuntimeException e)
        {
            return 0;
        }
    }
}
