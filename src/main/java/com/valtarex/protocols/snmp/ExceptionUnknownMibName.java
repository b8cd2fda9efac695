package com.valtarex.protocols.snmp;

/**
 * Thrown when a MIB name cannot be resolved.
 */
public class ExceptionUnknownMibName extends Exception
{
    public ExceptionUnknownMibName( String name )
    {
        super( name );
    }
}
