package com.valtarex.protocols.snmp;

/**
 * MIB constraint: an INTEGER range; a missing bound is Integer.MIN_VALUE or MAX_VALUE.
 */
public class IntRangeMibConstraint
{
    private int low;
    private int high;

    public IntRangeMibConstraint( int low, int high )
    {
        this.low = low;
        this.high = high;
    }

    public int getLow()
    {
        return low;
    }

    public int getHigh()
    {
        return high;
    }
}
