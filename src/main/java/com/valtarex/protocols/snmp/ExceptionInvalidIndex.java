package com.valtarex.protocols.snmp;

/**
 * Thrown for an index outside a VarBindList.
 */
public class ExceptionInvalidIndex extends Exception
{
    public ExceptionInvalidIndex( int index )
    {
        super( String.valueOf( index ) );
    }
}
