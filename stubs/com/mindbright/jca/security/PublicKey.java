/*
 * Stand-in for MindTerm's com.mindbright.jca.security.PublicKey (MindTerm is
 * served by no registry). Written from its callers in this project
 * (socket/HelperSSH2TransportEventAdapter), not from MindTerm's source.
 */
package com.mindbright.jca.security;

/**
 * A public key, as handed to the transport's event handler.
 */
public interface PublicKey
{
}
