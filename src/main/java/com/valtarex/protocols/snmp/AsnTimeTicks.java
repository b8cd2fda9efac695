package com.valtarex.protocols.snmp;

/**
 * Class representing an ASN TimeTicks (tag 0x43).
 */
public class AsnTimeTicks extends AsnUnsigned32
{
    public AsnTimeTicks()
    {
        super( 0x43, 0L );
    }
}
