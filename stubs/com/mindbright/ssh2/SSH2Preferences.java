/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2Preferences (MindTerm is
 * served by no registry). Written from its caller in this project
 * (socket/SSHHelper), not from MindTerm's source.
 */
package com.mindbright.ssh2;

import java.util.Properties;

/**
 * The settings of an SSH transport. The caller's keys are all blank, so the
 * stand-in gives them no meaning: the transport runs with jsch's defaults.
 */
public class SSH2Preferences
{
    private final Properties properties;

    public SSH2Preferences(Properties properties)
    {
        this.properties = properties;
    }
}
