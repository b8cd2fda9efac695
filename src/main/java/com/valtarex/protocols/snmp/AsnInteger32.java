/*
 * Holds a signed 32-bit INTEGER, writes it in the fewest two's complement octets and reads it back
 * with sign extension.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class representing an ASN INTEGER (Integer32): two's complement in 1 to 4 octets.
 */
public class AsnInteger32 extends AsnObject
{
    private int value;

    public AsnInteger32()
    {
        this( 0 );
    }

    public AsnInteger32( int value )
    {
        super( 2 );
        this.value = value;
    }

    public int getIntegerValue()
    {
        return value;
    }

    public String getStringValue()
    {
        return String.valueOf( value );
    }

    public void encodeValue( DataOutputStream stream ) throws ExceptionSnmpInvalidMessage
    {
        writeBytes( stream, toBigEndian( value, getSizeOfValueField() ) );
    }

    public int getSizeOfValueField()
    {
        // The loop grows the size while the bits from the current sign position upward are neither
        // all zero nor all one. So 127 fits in one octet, 128 needs two (00 80), and -129 needs
        // two (FF 7F).
        int size = 1;
        // the top bit of the first octet carries the sign
        while( size < 4 && ( value >> ( 8 * size - 1 ) ) != 0 && ( value >> ( 8 * size - 1 ) ) != -1 )
            size++;
        return size;
    }

    public void decodeValue( DataInputStream stream, int length ) throws ExceptionSnmpInvalidMessage
    {
        if( length < 1 || length > 4 )
            throw new ExceptionSnmpInvalidMessage();
        byte[] bytes = readBytes( stream, length );
        // The first octet is taken as a signed byte so that its sign extends through the int; each
        // later octet is masked to 0..255.
        value = bytes[0];
        for( int i = 1; i < length; i++ )
            value = ( value << 8 ) | ( bytes[i] & 0xFF );
    }
}
