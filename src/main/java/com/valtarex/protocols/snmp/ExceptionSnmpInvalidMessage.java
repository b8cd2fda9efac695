package com.valtarex.protocols.snmp;

/**
 * Thrown when an SNMP message cannot be encoded or decoded.
 */
public class ExceptionSnmpInvalidMessage extends Exception
{
    public ExceptionSnmpInvalidMessage()
    {
        super();
    }
}
