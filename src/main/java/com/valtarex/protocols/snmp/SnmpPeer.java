package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * An SNMPv1 agent: its address, the communities for reading and for writing, the time-out
 * in milliseconds and the number of resends.
 */
public class SnmpPeer
{
    private InetAddress address;
    private String readCommunity;
    private String writeCommunity;
    private int timeout;
    private int retries;

    public SnmpPeer( InetAddress address, String readCommunity, String writeCommunity, int timeout, int retries )
    {
        this.address = address;
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
        this.timeout = timeout;
        this.retries = retries;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public String getReadCommunity()
    {
        return readCommunity;
    }

    public String getWriteCommunity()
    {
        return writeCommunity;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public int getRetries()
    {
        return retries;
    }
}
