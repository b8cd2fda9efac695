/*
 * Keeps an IpAddress as its raw octets, writes and reads them unchanged, and prints them in dotted
 * decimal.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class representing an ASN IpAddress (tag 0x40, 4 octets).
 */
public class AsnIpAddress extends AsnObject
{
    private byte[] value;

    public AsnIpAddress()
    {
        this( new byte[4] );
    }

    public AsnIpAddress( byte[] value )
    {
        super( 0x40 );
        this.value = value;
    }

    public byte[] getIpAddressValue()
    {
        return value;
    }

    public String getStringValue()
    {
        StringBuffer text = new StringBuffer();
        for( int i = 0; i < value.length; i++ )
            text.append( i == 0 ? "" : "." ).append( value[i] & 0xFF );
        return text.toString();
    }

    public void encodeValue( DataOutputStream stream ) throws ExceptionSnmpInvalidMessage
    {
        writeBytes( stream, value );
    }

    public int getSizeOfValueField()
    {
        return value.length;
    }

    public void decodeValue( DataInputStream stream, int length ) throws ExceptionSnmpInvalidMessage
    {
        // The array takes whatever length the encoding gives, so the stored value and its printed
        // parts follow that count.
        value = readBytes( stream, length );
    }
}
