/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2TransportEventAdapter
 * (MindTerm is served by no registry). Written from its caller in this project
 * (socket/HelperSSH2TransportEventAdapter), not from MindTerm's source.
 */
package com.mindbright.ssh2;

/**
 * Receives the events of an {@link SSH2Transport}; subclasses override the
 * ones they need.
 */
public class SSH2TransportEventAdapter
{
    public SSH2TransportEventAdapter()
    {
    }

    /**
     * Called during the key exchange with the server's host key; returning
     * <code>false</code> aborts the exchange. Accepts every host.
     */
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature)
    {
        return true;
    }
}
