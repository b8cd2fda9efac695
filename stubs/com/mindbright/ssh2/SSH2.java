/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2 (MindTerm is served by no
 * registry). Written from its caller in this project (socket/SSHHelper), not
 * from MindTerm's source.
 */
package com.mindbright.ssh2;

/**
 * SSH2 package information.
 */
public final class SSH2
{
    private SSH2()
    {
    }

    /**
     * A version text: package name, major.minor and a remark.
     */
    public static String getPackageVersion(String name, int major, int minor, String remark)
    {
        return name + " " + major + "." + minor + " " + remark;
    }
}
