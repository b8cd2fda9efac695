/*
 * Carries one request's target, community, type, timeout and retries, together with a process-wide
 * sequential id, and later holds the answer. setResponse swaps in the response varbinds and error
 * fields and marks the request answered, so the same getters serve both before and after.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * One SNMP request (160 get, 161 get-next, 163 set) and, once answered, its response.
 */
public class SnmpRequest
{
    /**
     * Shared by all requests; ids start at 1 and wrap to negative values after Integer.MAX_VALUE.
     */
    private static int lastRequestId;

    private int requestId;
    private VarBindList varBindList;
    private InetAddress address;
    private String community;
    private int requestType;
    private int timeout;
    private int retries;
    private boolean responseAvailable;
    private int errorStatus;
    private int errorIndex;

    /**
     * @param community the community, or the user name of an ASMP set
     * @param timeout milliseconds to wait for each answer
     * @param retries number of resends after the first time-out
     */
    public SnmpRequest( VarBindList varBindList, InetAddress address, String community, int requestType,
                        int timeout, int retries )
    {
        this.requestId = nextRequestId();
        this.varBindList = varBindList;
        this.address = address;
        this.community = community;
        this.requestType = requestType;
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * This is synchronized so that concurrent constructors do not read the same counter value.
     */
    private static synchronized int nextRequestId()
    {
        return ++lastRequestId;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public int getRequestType()
    {
        return requestType;
    }

    public String getCommunity()
    {
        return community;
    }

    /**
     * Returns the same string as getCommunity, for the ASMP set case where that field holds a user
     * name.
     */
    public String getUsername()
    {
        return community;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    /**
     * Widens the int milliseconds given to the constructor.
     */
    public long getTimeout()
    {
        return timeout;
    }

    public int getRetries()
    {
        return retries;
    }

    /**
     * @return the request varbinds, or the response varbinds once they arrived
     */
    public VarBindList getVarBindList()
    {
        return varBindList;
    }

    public void setNewVarBindList( VarBindList varBindList )
    {
        this.varBindList = varBindList;
    }

    public boolean isResponseAvailable()
    {
        return responseAvailable;
    }

    public void setResponse( GetResponse response )
    {
        varBindList = response.getVarBindList();
        errorStatus = response.getErrorStatus();
        errorIndex = response.getErrorIndex();
        // This flag is set last, after the varbinds and error fields, and only here; nothing
        // clears it.
        responseAvailable = true;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    /**
     * Lets the error fields be set without a response, which leaves responseAvailable false.
     */
    public void setErrorStatus( int errorStatus )
    {
        this.errorStatus = errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }

    public void setErrorIndex( int errorIndex )
    {
        this.errorIndex = errorIndex;
    }

    public String getErrorStatusMessage()
    {
        return SnmpErrorStatus.getErrorStatusMessage( errorStatus );
    }
}
