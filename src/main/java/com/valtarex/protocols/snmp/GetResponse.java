/*
 * Adds the request id read from the received PDU to the varbinds, error status and error index
 * that SnmpResponse keeps.
 */
package com.valtarex.protocols.snmp;

/**
 * A received GetResponse PDU.
 */
public class GetResponse extends SnmpResponse
{
    private int requestId;

    public GetResponse( VarBindList varBindList, int requestId, int errorStatus, int errorIndex )
    {
        super( varBindList, errorStatus, errorIndex );
        this.requestId = requestId;
    }

    public int getRequestId()
    {
        return requestId;
    }
}
