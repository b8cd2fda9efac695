package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.VarBindList;

/**
 * The result of an SNMP request sent over ASMP (see AsmpSnmpHelper): the
 * returned variables (null when no reply was available), the status and the
 * error index.
 */
public class AsmpSnmpResponse
{
    private final VarBindList varBindList;
    private final int errorStatus;
    private final int errorIndex;

    public AsmpSnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        this.varBindList = varBindList;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }
}
