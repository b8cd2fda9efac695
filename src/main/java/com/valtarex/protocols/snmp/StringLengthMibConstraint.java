package com.valtarex.protocols.snmp;

/**
 * MIB constraint: a text length in characters range; a missing bound is Integer.MIN_VALUE or MAX_VALUE.
 */
public class StringLengthMibConstraint
{
    private int minLength;
    private int maxLength;

    public StringLengthMibConstraint( int minLength, int maxLength )
    {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public int getMinLength()
    {
        return minLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }
}
