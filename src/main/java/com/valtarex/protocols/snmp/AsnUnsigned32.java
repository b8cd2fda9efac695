package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class representing an unsigned 32 bit ASN value (0..2^32-1) under an application tag;
 * a value with the top bit set takes a leading zero octet, so 1 to 5 octets.
 */
public class AsnUnsigned32 extends AsnObject
{
    private long value;

    public AsnUnsigned32( int syntax, long value )
    {
        super( syntax );
        this.value = value & 0xFFFFFFFFL;
    }

    public long getUnsignedValue()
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
        int size = 1;
        while( size < 5 && ( value >> ( 8 * size - 1 ) ) != 0 )
            size++;
        return size;
    }

    public void decodeValue( DataInputStream stream, int length ) throws ExceptionSnmpInvalidMessage
    {
        if( length < 1 || length > 5 )
            throw new ExceptionSnmpInvalidMessage();
        byte[] bytes = readBytes( stream, length );
        value = 0;
        for( int i = 0; i < length; i++ )
            value = ( value << 8 ) | ( bytes[i] & 0xFF );
        value &= 0xFFFFFFFFL;
    }
}
