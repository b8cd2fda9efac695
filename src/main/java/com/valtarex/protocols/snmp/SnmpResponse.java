package com.valtarex.protocols.snmp;

/**
 * Result of an SNMP request: error status (0 none, 100 time-out), 1-based error index and
 * the response varbinds (null when no response arrived).
 */
public class SnmpResponse
{
    private VarBindList varBindList;
    private int errorStatus;
    private int errorIndex;

    public SnmpResponse( VarBindList varBindList, int errorStatus, int errorIndex )
    {
        this.varBindList = varBindList;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
    }

    public boolean hasError()
    {
        return errorStatus != SnmpErrorStatus.NOERROR;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }
}
