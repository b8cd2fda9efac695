package com.valtarex.protocols.snmp;

/**
 * MIB constraint: an octet string length range; a missing bound is Integer.MIN_VALUE or MAX_VALUE.
 */
public class ByteArrayLengthMibConstraint
{
    private int minLength;
    private int maxLength;

    public ByteArrayLengthMibConstraint( int minLength, int maxLength )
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
