package com.valtarex.protocols.snmp;

/**
 * Class representing an ASN Counter32 (tag 0x41).
 */
public class AsnCounter32 extends AsnUnsigned32
{
    public AsnCounter32()
    {
        super( 0x41, 0L );
    }
}
