package com.valtarex.protocols.snmp;

/**
 * MIB constraint: a single INTEGER value.
 */
public class IntMibConstraint
{
    private int value;

    public IntMibConstraint( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
