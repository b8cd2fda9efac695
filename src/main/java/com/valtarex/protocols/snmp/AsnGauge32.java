package com.valtarex.protocols.snmp;

/**
 * Class representing an ASN Gauge32 (tag 0x42).
 */
public class AsnGauge32 extends AsnUnsigned32
{
    public AsnGauge32()
    {
        super( 0x42, 0L );
    }
}
